/*
 * Serializable holder for one ATM's id, liveness flag and notesInfo array, set through public
 * fields.
 */
package ru.raltenor.maps.services.responses.geopoints;

import java.io.Serializable;

/**
 * One ATM of the atm_status response.
 */
public class AtmStatusItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public Long id;
    public boolean alive;
    public NotesInfo[] notesInfo;
}
