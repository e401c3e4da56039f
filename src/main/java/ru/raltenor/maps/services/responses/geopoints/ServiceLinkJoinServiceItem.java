/*
 * Holds a service name together with a serviceId and officeId pair; unlike ServiceItem and
 * ServiceLinkItem it carries no @Table annotation.
 */
package ru.raltenor.maps.services.responses.geopoints;

import java.io.Serializable;

import ru.raltenor.base.database.Column;

public class ServiceLinkJoinServiceItem implements Serializable {
	private static final long serialVersionUID = 1L;

	@Column
	public String name;
	@Column
	public Long serviceId;
	@Column
	public Long officeId;
}
