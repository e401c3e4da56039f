/*
 * Streams an office status JSON object and writes each entry as an update to that office's geo
 * point row in DbGeoPoints. parseStream passes the raw stream to parseStates, whose success sets
 * parsed. loadResponse then gives an empty CursorResult after a finished parse, or null otherwise.
 * hasData depends on how recent the stored office status update time is.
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
import ru.raltenor.maps.services.responses.geopoints.GeoPoint;
import ru.raltenor.maps.services.responses.geopoints.OfficeStatusItem;
import ru.raltenor.maps.services.responses.geopoints.OfficeStatusResponse;
import ru.raltenor.maps.ui.results.CursorResult;
import ru.raltenor.util.GsonUtils;
import ru.raltenor.util.Logger;
import ru.raltenor.format.DateFormats;

@ResponseClass(OfficeStatusResponse.class)
public class OfficeStatusStreamParser extends GeoPointListHandler {

    private com.google.gson.Gson gson = GsonUtils.getGson();

    /**
     * True once the object is read through the states array, or through all fields when that key
     * is absent, with no IO or parse error.
     */
    private boolean parsed = false;

    @Override
    public Object parseStream(InputStream stream) { return parseStates(stream); }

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
        return DateFormats.isRecent(MainPrefs.getOfficeStatusUpdateTime(getContext()));
    }

    public CursorResult parseStates(final InputStream input) {
        com.google.gson.stream.JsonReader jsonReader = new com.google.gson.stream.JsonReader(new InputStreamReader(input));
        try {
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String name = jsonReader.nextName();
                if (!("states".equals(name))) {
                    jsonReader.skipValue();
                    continue;
                }
                jsonReader.beginArray();
                int size = 0;
                while (jsonReader.hasNext()) {
                    // Batches hold up to 50 updates, each opened on the first entry after a flush.
                    // Example: 75 offices give a batch of 50 applied inside the loop and one of 25
                    // applied after it.
                    if (size == 0) {
                        beginBatch(GeoPoint.class);
                    }
                    OfficeStatusItem item = gson.fromJson(jsonReader, OfficeStatusItem.class);
                    GeoPoint status = new GeoPoint();
                    status.office_id = item.id;
                    status.atm_id = 0L;
                    // The key is taken after both ids are set; atm_id is 0 for every office row.
                    status._id = status.getPrimaryKey();
                    // Nested workTime, images and rates are stored as JSON strings, each left
                    // unset when missing; closeInTime and status are copied as given.
                    if (item.workTime != null) status.officeStatusWorkTime = gson.toJson(item.workTime);
                    if (item.images != null) status.officeImages = gson.toJson(item.images);
                    if (item.rates != null) status.officeRates = gson.toJson(item.rates);
                    status.officeCloseInTime = item.closeInTime;
                    status.officeStatus = item.status;
                    addUpdate(status);

                    ++size;
                    if (size >= 50) {
                        applyBatch();
                        size = 0;
                    }
                }
                // Applies the remaining partial batch, such as the 25 entries in the example.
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
                // Closing the reader closes the response stream too.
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
