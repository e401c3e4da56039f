/*
 * Serializable record of one office: id, string coordinates, address texts, type, time shift, work
 * time, full address and a deleted flag, all public fields of reference type that may be null.
 */
package ru.raltenor.maps.services.responses.geopoints;

import java.io.Serializable;

public class OfficeItemResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	public Long id;
	/**
	 * Coordinates come as strings, like those of AtmItemResponse.
	 */
	public String latitude;
	public String longitude;
	public String address;
	public String description;
	public String label;
	public Integer timeShiftInHour;
	public Integer typeId;
	public String typeName;
	public WorkTime[] workTime;
	public FullAddress fullAddress;
	public Boolean deleted;
}
