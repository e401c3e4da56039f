/*
 * Streams an ATM status JSON object and writes each entry as an update of the matching geo point
 * row in DbGeoPoints. parseStream passes the raw stream to parseStates, which records whether
 * parsing finished. loadResponse then returns an empty CursorResult after a finished parse, or
 * null otherwise. hasData depends on how recent the stored ATM status update time is.
 */
package ru.raltenor.maps.services.handlers.geopoints;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import ru.raltenor.base.services.handlers.ResponseClass;
import ru.raltenor.maps.prefs.MainPrefs;
import ru.raltenor.maps.providers.DbGeoPoints;
import ru.raltenor.maps.services.handlers.GeoPointListHandler;
import ru.raltenor.maps.services.responses.geopoints.AtmStatusItem;
import ru.raltenor.maps.services.responses.geopoints.AtmStatusResponse;
import ru.raltenor.maps.services.responses.geopoints.GeoPoint;
import ru.raltenor.maps.ui.results.CursorResult;
import ru.raltenor.util.GsonUtils;
import ru.raltenor.util.Logger;
import ru.raltenor.format.DateFormats;

@ResponseClass(AtmStatusResponse.class)
public class AtmStatusStreamParser extends GeoPointListHandler {

    protected com.google.gson.Gson gson = GsonUtils.getGson();

    /**
     * True only after the object is read, with no IO or parse error, through the states array, or
     * through all fields when that key is absent.
     */
    private boolean parsed = false;

    @Override
    public Object parseStream(InputStream stream) {
        return parseStates(stream);
    }

    @Override
    protected Object loadResponse() {
        return buildResult();
    }

    @Override
    protected String getAuthority() {
        return DbGeoPoints.authority;
    }

    @Override
    public boolean hasData () {
        return DateFormats.isRecent(MainPrefs.getAtmStatusUpdateTime(getContext()));
    }

    public CursorResult parseStates(final InputStream input) {
        com.google.gson.stream.JsonReader jsonReader = new com.google.gson.stream.JsonReader(new InputStreamReader(input));
        try {
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String name = jsonReader.nextName();
                // Fields other than "states" are skipped whole; if the key is missing, no rows are
                // written but parsing still counts as finished.
                if (!("states".equals(name))) {
                    jsonReader.skipValue();
                    continue;
                }
                jsonReader.beginArray();
                int size = 0;
                while (jsonReader.hasNext()) {
                    // Rows go out in batches of at most 50, each opened before its first row.
                    // Example: 120 entries give batches of 50, 50 and 20; an empty array opens
                    // none.
                    if (size == 0) {
                        beginBatch(GeoPoint.class);
                    }
                    AtmStatusItem item = gson.fromJson(jsonReader, AtmStatusItem.class);
                    GeoPoint status = new GeoPoint();
                    status.atm_id = item.id;
                    status.office_id = 0L;
                    // The key is taken only after both ids are assigned; office_id is 0 for every
                    // ATM status row.
                    status._id = status.getPrimaryKey();
                    status.alive = (item.alive) ? GeoPoint.TRUE_VALUE : GeoPoint.FALSE_VALUE;
                    // A null or empty notesInfo leaves the column unset instead of storing an
                    // empty JSON array.
                    if (item.notesInfo != null && item.notesInfo.length > 0) {
                        status.notesInfo = gson.toJson(item.notesInfo);
                    }
                    addUpdate(status);
                    ++size;
                    if (size >= 50) {
                        applyBatch();
                        size = 0;
                    }
                }
                // Flushes the last partial batch, such as the trailing 20 entries in the example
                // above.
                if (size > 0) {
                    applyBatch();
                }
                jsonReader.endArray();
                // only the "states" array is read
                break;
            }
            parsed = true;
        } catch (IOException e) {
            Logger.reportException(e);
        } catch (JsonParseException e) {
            Logger.reportException(e);
        } finally {
            try {
                // Closing the JsonReader also closes the wrapped reader and the response stream.
                jsonReader.close();
            } catch (IOException e) {
                Logger.reportException(e);
            }
        }
        return (CursorResult) getResult();
    }

    @Override
    public void setResult(Object result) {

    }

    protected CursorResult buildResult() {
        if (parsed) {
            return new CursorResult();
        }
        return null;
    }
}
