/*
 * Stores one service as a table row with a name and local, synced and deleted flags; _id is a
 * private auto-increment key, and Table.SERVICE_ID names the id column, not _id.
 */
package ru.raltenor.maps.services.responses.geopoints;

import java.io.Serializable;

import ru.raltenor.base.database.Column;
import ru.raltenor.base.database.Table;

@Table
public class ServiceItem implements Serializable {
    private static final long serialVersionUID = 1L;

    @Column(primaryKey = true, autoIncrement = true)
    private Long _id;

    @Column(lookupKey = true)
    public Long id;

    @Column
    public String name;

    @Column
    public Boolean local; // признак локальаного объекта офиса
    @Column
    public Boolean synced; // признак синхронизации
    @Column
    public Boolean deleted;

    public static class Table {
        public static final String SERVICE_ID = "id";
    }
}
