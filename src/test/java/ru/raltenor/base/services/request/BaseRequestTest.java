/*
 * Builds an OkHttp Request from an office-status request and checks the URL, the method, the
 * form-encoded body and the headers. The key-store stub is installed and the global base URL set
 * before buildRequest runs. The body is read back through the request's own bodyToString.
 */
package ru.raltenor.base.services.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import okhttp3.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.raltenor.maps.services.GeoPointSettings;
import ru.raltenor.maps.services.info.request.OfficeStatusRequest;
import ru.raltenor.stubs.AndroidKeyStoreProvider;

/** How a request reaches the bank: the form body from its Param fields, the headers from its ServiceBinding fields. */
@RunWith(RobolectricTestRunner.class)
public class BaseRequestTest {

    @Test
    public void formBodyAndHeaders() {
        AndroidKeyStoreProvider.install();
        GeoPointSettings.baseUrl = "https://bank.example/clbMobile/REST";
        // The null id between the two others must not reach the body, where the pattern expects
        // only id=201&id=202.
        OfficeStatusRequest request = new OfficeStatusRequest(Arrays.asList("201", null, "202"), true, false);
        Request http = request.buildRequest(RuntimeEnvironment.getApplication());

        assertEquals("https://bank.example/clbMobile/REST/Info/office_status/1.0", http.url().toString());
        assertEquals("POST", http.method());
        String body = request.bodyToString(http.body());
        // The true and false flags encode as 1 and 0, and the body ends with a uid of exactly
        // fifteen digits; the body is also the assert message, so a mismatch shows it.
        assertTrue(body, body.matches("id=201&id=202&show_images=1&show_rates=0&uid=\\d{15}"));
        assertEquals("application/x-www-form-urlencoded;charset=UTF-8", http.header("Content-Type"));
        // Accept-Encoding is sent with an empty value rather than left out.
        assertEquals("", http.header("Accept-Encoding"));
        // User-Agent joins the package name, an unchecked middle part, the gzip marker and
        // release, separated by double bars.
        assertTrue(http.header("User-Agent"), http.header("User-Agent").matches("ru\\.raltenor\\.transport\\.android\\|\\|.*\\|\\|\\(gzip\\)\\|\\|release"));
    }
}
