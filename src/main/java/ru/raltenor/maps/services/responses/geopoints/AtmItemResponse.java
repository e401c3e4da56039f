/*
 * Holds one ATM as it arrives in ObjectsResponse.atmList; coordinates and distance come as
 * strings, unlike GeoPoint's numeric columns, and notesInfo is an untyped List.
 */
package ru.raltenor.maps.services.responses.geopoints;

import java.io.Serializable;
import java.util.List;

public class AtmItemResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	public Long id;
	public String latitude;
	public String longitude;
	public String address;
	public String addressAddInfo;
	public Boolean cashIn;
	public String workScheduler;
	public String distanceFromMe;
	public List notesInfo;

	public String companyName;
	public FullAddress fullAddress;
	public Boolean deleted;
}
