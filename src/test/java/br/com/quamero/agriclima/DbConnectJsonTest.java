/*
 * Checks two DbConnectJson behaviours under Robolectric: with no active network it reports no
 * connection, and getJSONfromURL gives null instead of throwing when the body is a JSON object,
 * when the body is cut off, or when nothing listens.
 */
package br.com.quamero.agriclima;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbConnectJsonTest {

    @Test
    public void noActiveNetworkIsNotConnected() {
        Context context = RuntimeEnvironment.getApplication();
        // A null active network info is how the shadowed ConnectivityManager reports a device with
        // no network.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        assertFalse(new DbConnectJson().isConnectedInternet(context));
    }

    @Test
    public void fetchGivesNullForAnObjectAMalformedBodyOrNoServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Only the path /object gets a complete object; every other path gets a truncated
            // array.
            byte[] body = (exchange.getRequestURI().getPath().equals("/object") ? "{\"a\":\"1\"}" : "[{\"a\":")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort();

        assertNull(DbConnectJson.getJSONfromURL(url + "/object"));
        assertNull(DbConnectJson.getJSONfromURL(url + "/malformed"));
        // Stopping first makes the last call meet a closed port, the no-server case.
        server.stop(0);
        assertNull(DbConnectJson.getJSONfromURL(url + "/object"));
    }
}
