/*
 * Groups offices, ATMs, services and office-to-service links from one response, with updateTime
 * kept as a plain string.
 */
package ru.raltenor.maps.services.responses.geopoints;

import java.util.Collection;

import ru.raltenor.base.services.ServiceResponse;

public class ObjectsResponse extends ServiceResponse {
	private static final long serialVersionUID = 1L;
	
	public Collection<OfficeItemResponse> offices;
	public Collection<AtmItemResponse> atmList;
	public Collection<ServiceItem> services;
	public String updateTime;
	public Collection<ServiceLinkItem> serviceLinks;


}
