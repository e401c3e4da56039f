/*
 * Stores one day's working and lunch hours for an office as a table row; office_id is declared
 * non-null, and both times are plain strings.
 */
package ru.raltenor.maps.services.responses.geopoints;

import java.io.Serializable;

import ru.raltenor.base.database.Column;
import ru.raltenor.base.database.Table;

@Table
public class WorkTime implements Serializable {
    private static final long serialVersionUID = 1L;

    @Column(primaryKey = true, autoIncrement = true)
    private Long _id;

    @Column(lookupKey = true)
    public Long id;

    @Column(nullable = false)
    public Long office_id;

    @Column
    public Long day;

    @Column
    public String workTime;

    @Column
    public String lunchTime;
}
