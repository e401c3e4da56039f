/*
 * Serializable snapshot of an office's current state: status code, minutes until closing, work
 * time, image names and exchange rates, held in public fields.
 */
package ru.raltenor.maps.services.responses.geopoints;

import java.io.Serializable;

/**
 * One office of the office_status response. status runs from 0 (open) to 6 and closeInTime counts
 * minutes; images are file names under the office's image folder.
 */
public class OfficeStatusItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public Long id;
    public Integer status;
    public Long closeInTime;
    public WorkTime[] workTime;
    public String[] images;
    public Rate[] rates;
}
