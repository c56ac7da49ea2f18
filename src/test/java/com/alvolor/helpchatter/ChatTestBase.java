package com.alvolor.helpchatter;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import host.SupportServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Starts the support-server replacement and points the library at it, then initialises it as a game would. */
public abstract class ChatTestBase {
    protected static final String BUNDLE = "com.example.game", KEY = "app-key-1", DEVICE = "device-1";
    protected SupportServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The device's ANDROID_ID is the id the server keys its messages by, which is why tests
        // call server.messages(DEVICE).
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        server = new SupportServer(KEY);
        server.start();
        server.appInfo.put("companyName", "Acme").put("appName", "Piano Game").put("appStoreLink", "market://details?id=" + BUNDLE)
                .put("supportMessage", "Hello! How can we help?").put("supportName", "Acme Support");
        // Both URLs are set before init, so even its first requests reach the local server.
        ServerApiHelper.getInstance().setCustomServerUrl(server.httpUrl());
        SocketIoHelper.getInstance().setServerUrl(server.socketUrl());
        Helpchatter.init(app, BUNDLE, KEY, "Ann");
    }

    @After
    public void stopServer() {
        // The socket is closed before the server goes, so reconnects do not leak into the next
        // test.
        SocketIoHelper.getInstance().disconnect();
        new Thread(server::stop).start(); // netty's graceful stop takes seconds; the next test has its own ports
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most 20 s. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The 20 s limit is wall-clock time, not the looper's clock.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            // Advancing the looper's clock lets delayed posts run. The sleep gives network threads
            // real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** The texts of the shown text views under a view, one a line. */
    protected static String texts(View view) {
        // A hidden view adds nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) return "";
        // A TextView ends the walk, so an EditText counts once with its text.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
