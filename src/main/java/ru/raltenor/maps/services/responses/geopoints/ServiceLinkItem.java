/*
 * Links one office to one service as a table row, with both officeId and serviceId marked as
 * lookup keys and a private auto-increment _id. Table names those two columns, and the flags
 * mirror ServiceItem's local, synced and deleted.
 */
package ru.raltenor.maps.services.responses.geopoints;

import java.io.Serializable;

import ru.raltenor.base.database.Column;
import ru.raltenor.base.database.Table;

@Table
public class ServiceLinkItem implements Serializable {
    private static final long serialVersionUID = 1L;

    @Column(primaryKey = true, autoIncrement = true)
    private Long _id;

    @Column(lookupKey = true)
    public Long officeId;
    @Column(lookupKey = true)
    public Long serviceId;
    @Column
    public Boolean local; // признак локальаного объекта получения услуги
    @Column
    public Boolean synced; // признак синхронизации
    @Column
    public Boolean deleted;

    public ServiceLinkItem() { }

    public static class Table {
        public static final String OFFICE_ID = "officeId";
        public static final String SERVICE_ID = "serviceId";
    }

}
