/*
 * Requests status for the given office ids, sending two flags converted to GeoPoint's "1" and "0"
 * strings.
 */
package ru.raltenor.maps.services.info.request;

import java.util.List;

import ru.raltenor.base.services.request.Endpoint;
import ru.raltenor.base.services.request.Param;
import ru.raltenor.maps.services.info.InfoService;
import ru.raltenor.maps.services.responses.geopoints.GeoPoint;

@Endpoint(path = "/Info/office_status/1.0")
public class OfficeStatusRequest extends InfoService {

    @Param
    public List<String> id;

    @Param
    public String show_images;

    @Param
    public String show_rates;

    public OfficeStatusRequest(List<String> id, Boolean show_images, Boolean show_rates) {
        this.id = id;
        // Both flags are unboxed, so they must be non-null; true becomes "1" and false becomes
        // "0".
        this.show_images = show_images ? GeoPoint.TRUE_VALUE : GeoPoint.FALSE_VALUE;
        this.show_rates = show_rates ? GeoPoint.TRUE_VALUE : GeoPoint.FALSE_VALUE;
    }

}
