/*
 * Stores an address split into country, region, settlement, street, number and post code as a
 * table row; _id is a private auto-increment key, while id is marked as the lookup key.
 */
package ru.raltenor.maps.services.responses.geopoints;

import java.io.Serializable;

import ru.raltenor.base.database.Column;
import ru.raltenor.base.database.Table;

@Table
public class FullAddress implements Serializable {
	private static final long serialVersionUID = 1L;

	@Column(primaryKey = true, autoIncrement = true)
	private Long _id;

	@Column(lookupKey = true)
	public Long id;

	@Column
	public String country;
	@Column
	public String region;
	@Column
	public String settlement;
	@Column
	public String street;
	@Column
	public String number;
	@Column
	public String postCode;
	@Column
	public Long mapRegionId;

}
