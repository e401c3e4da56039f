/*
 * ATM and OFFICE point kinds; the view holder matches their names against a point's type text.
 */
package ru.raltenor.maps.ux.geopoints.list;

public enum GeoPointType {
	ATM(120.0F),
	OFFICE(30.0F);

	private String name;

	private float color;

	GeoPointType(float color) {
		this.name = name();
		this.color = color;
	}
}
