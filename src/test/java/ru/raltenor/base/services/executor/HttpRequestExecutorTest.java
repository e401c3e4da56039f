/*
 * Points the geo-point base URL at a path the bank server does not serve, and runs an
 * office-status request through HttpRequestExecutor with a fresh OkHttpClient. The call must throw
 * a ReasonException whose status is 404. Afterwards every connection in that client's pool must be
 * idle, so the failed answer did not keep its connection leased.
 */
package ru.raltenor.base.services.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.raltenor.TestHost;
import ru.raltenor.base.services.ReasonException;
import ru.raltenor.core.CoreConfig;
import ru.raltenor.maps.services.GeoPointSettings;
import ru.raltenor.maps.services.handlers.geopoints.OfficeStatusStreamParser;
import ru.raltenor.maps.services.info.request.OfficeStatusRequest;

/** What an answer that is not 2xx leaves behind: the error, and the connection free for the next call. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestExecutorTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestHost.startBank();
    }

    @Test
    public void anErrorAnswerReleasesItsConnection() throws Exception {
        TestHost.reset();
        // The global base URL is saved so that the finally block restores it for later tests,
        // whatever the outcome.
        String baseUrl = GeoPointSettings.baseUrl;
        GeoPointSettings.baseUrl = CoreConfig.bankUrl("https://bank.example/clbMobile/REST/unknown");
        OfficeStatusRequest request = new OfficeStatusRequest(Arrays.asList("201"), true, false);
        OfficeStatusStreamParser handler = new OfficeStatusStreamParser();
        // The parser is given the request before execution, as the executor hands it the response.
        handler.setRequest(request);
        // A client of its own, so the pool counts below include only this call's connections.
        OkHttpClient client = new OkHttpClient();
        try {
            new HttpRequestExecutor(client, RuntimeEnvironment.getApplication()).execute(request, handler);
            // Reaching this line means the non-2xx answer produced no error.
            fail();
        } catch (ReasonException e) {
            assertEquals(404, e.status);
        } finally {
            GeoPointSettings.baseUrl = baseUrl;
        }
        ConnectionPool pool = client.connectionPool();
        // Equal counts mean no connection is still leased; a pool with no connections at all also
        // passes.
        assertEquals(pool.connectionCount(), pool.idleConnectionCount());
    }
}
