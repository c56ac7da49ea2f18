/*
 * Calls ServerApiHelper.getAppInfo through call(), which joins the callback's success flag and
 * data into one string and waits for it. The first test moves from a good key to a rejected key
 * and then to a closed port, checking that only the refused connection clears isConnected. The
 * second turns off the async HTTP path through a reflected field and checks that every request
 * shares one Volley CacheDispatcher thread.
 */
package com.alvolor.helpchatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.util.Utilities2;

import com.android.volley.CacheDispatcher;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Only a known network error (e.g. a refused connection) marks the API as offline. */
@RunWith(RobolectricTestRunner.class)
public class ServerApiHelperTest extends ChatTestBase {

    /**
     * The callback may run on another thread; the AtomicReference makes its result visible to the
     * waiting test thread.
     */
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

        // With a different key the server answers Forbidden, an HTTP error that leaves isConnected
        // true.
        Helpchatter.init(app, BUNDLE, "another-key", "Ann");
        String rejected = call();
        assertTrue(rejected, rejected.startsWith("false ") && rejected.contains("Forbidden"));
        assertTrue(ServerApiHelper.getInstance().isConnected());

        int closedPort;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening on it,
        // so the next call is refused.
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

    @Test
    public void withoutAsyncHttpRequestsGoThroughOneVolleyQueue() throws Exception {
        ReflectionHelpers.setField(Utilities2.getInstance(), "asyncHttpAvailable", false);
        try {
            assertTrue(call().startsWith("true {"));
            assertTrue(call().startsWith("true {"));
            AtomicReference<String> page = new AtomicReference<>();
            ServerApiHelper.getInstance().httpGet(server.httpUrl().replace("/api", "/faq/1"), null, (ok, data) -> page.set(ok + ""));
            waitFor("page", () -> page.get() != null);
            // A single CacheDispatcher thread after three requests shows they went through one
            // shared queue.
            assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof CacheDispatcher).count());
        } finally {
            // Restored in finally so that later tests use the async path again.
            ReflectionHelpers.setField(Utilities2.getInstance(), "asyncHttpAvailable", true);
        }
    }
}
