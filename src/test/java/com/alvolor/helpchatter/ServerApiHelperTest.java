package com.alvolor.helpchatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Only a known network error (e.g. a refused connection) marks the API as offline. */
@RunWith(RobolectricTestRunner.class)
public class ServerApiHelperTest extends ChatTestBase {

    String call() throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        ServerApiHelper.getInstance().getAppInfo((ok, data) -> result.set(ok + " " + data));
        waitFor("reply", () -> result.get() != null);
        return result.get();
    }

    @Test
    public void onlyKnownNetworkErrorsClearConnected() throws Exception {
        assertTrue(call().startsWith("true {"));
        assertTrue(ServerApiHelper.getInstance().isConnected());

        Helpchatter.init(app, BUNDLE, "another-key", "Ann");
        String rejected = call();
        assertTrue(rejected, rejected.startsWith("false ") && rejected.contains("Forbidden"));
        assertTrue(ServerApiHelper.getInstance().isConnected());

        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        ServerApiHelper.getInstance().setCustomServerUrl("http://127.0.0.1:" + closedPort + "/api");
        Helpchatter.init(app, BUNDLE, KEY, "Ann");
        String refused = call();
        assertTrue(refused, refused.startsWith("false ") && refused.contains("Connection refused"));
        assertFalse(ServerApiHelper.getInstance().isConnected());
        assertEquals(1, server.paths().stream().filter(p -> p.equals("deviceApp/getAppInfo")).count());
    }
}
