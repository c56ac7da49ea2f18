/*
 * Drives the app's Unity-facing Java code end to end on the JVM under Robolectric. A local support
 * server is started and seeded, the emulated device is given an id, a storage volume and two audio
 * devices, and then each Unity call is made in a fixed order. Before each new stage, step prints
 * the UnityPlayer log lines written since the last stage. Screens are reached by taking the intent
 * the library started from the application shadow and building that activity by hand. waitFor
 * pumps the main looper until the expected text or server state appears.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.usage.StorageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPort;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alvolor.helpchatter.Helpchatter;
import com.alvolor.helpchatter.HelpchatterActivity;
import com.alvolor.helpchatter.R;
import com.alvolor.helpchatter.ServerApiHelper;
import com.alvolor.helpchatter.SocketIoHelper;
import com.alvolor.helpchatter.faq.FaqMainActivity;
import com.alvolor.pianodreams.ump.UMPManager;
import com.alvolor.unity.CustomUnityPlayerActivity;
import com.alvolor.unityplugins.audiodeviceinfo.AudioDeviceInfoUnityInterface;
import com.alvolor.unityplugins.audiodeviceinfo.AudioDeviceListEntry;
import com.alvolor.unityplugins.helpchatter.HelpchatterPlugin;
import com.alvolor.unityplugins.screenrecording.ScreenRecording;
import com.alvolor.unityplugins.screenrecording.ScreenRecordingUnityInterface;
import com.alvolor.unityplugins.utils.PermissionHelper;
import com.unity3d.player.UnityPlayer;

import host.SupportServer;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the Unity engine's part: starts the support-server replacement on this machine, launches
 * CustomUnityPlayerActivity under Robolectric as Android would, and makes the calls a Unity script
 * makes, printing what reaches Unity and what the screens show. Robolectric runs it through its
 * JUnit runner; it is not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityScriptExample {
    /**
     * Given both to the server's constructor and to Helpchatter.init, so the two sides use one
     * key.
     */
    private static final String APP_KEY = "example-app-key";
    /**
     * Used as the primary volume's filesystem UUID and again as the key for the free and total
     * byte counts, so those counts belong to that same volume.
     */
    private static final String STORAGE_UUID = "3f1c2a4e-9b7d-4c21-8e5a-1d2f3a4b5c6d";
    /**
     * Index of the first Unity log message that step has not printed yet; it only grows, so each
     * message is printed once.
     */
    private int unityLogsShown;

    /**
     * Lets the class be started as a plain program: JUnitCore runs it, each failure's stack trace
     * is printed, and the exit status is 0 only when the whole run succeeded.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(UnityScriptExample.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void playUnitysPart() throws Exception {
        // The server is started and filled before any Helpchatter call, so later screens have
        // known text to wait for.
        SupportServer server = new SupportServer(APP_KEY);
        server.start();
        // The supportMessage set here is the welcome text that the chat stage waits for ("Ask us
        // anything").
        server.appInfo.put("companyName", "Example Studio").put("appName", "Game")
                .put("supportName", "Support").put("supportMessage", "Hi! Ask us anything about the game.");
        // The second question is the text the FAQ stage waits for, so the list must hold at least
        // these two entries.
        server.addFaq(1, "How do I unlock new songs?", "Play daily to earn keys, then spend them in the song shop.");
        server.addFaq(2, "Can I play offline?", "Yes: downloaded songs play without a connection.");

        step("Android launches the Unity activity");
        // The device state is set before the Unity activity is built, so anything that queries the
        // settings, storage or audio services afterwards sees this device.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5f2b9c0d41e8a7c3"); // the device: its id, storage, speaker and headset
        // A mounted primary volume at the data directory, tagged with STORAGE_UUID so the
        // StorageStatsManager numbers set later attach to it.
        shadowOf((StorageManager) RuntimeEnvironment.getApplication().getSystemService(Context.STORAGE_SERVICE))
                .addStorageVolume(new StorageVolumeBuilder("primary", Environment.getDataDirectory(), "Internal storage",
                        Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).setFsUuid(STORAGE_UUID).build());
        // The output list holds only the speaker (id 2, a sink) and the input list only the
        // headset (id 5, a source).
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setOutputDevices(List.of(audioDevice(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2, "Speaker", AudioPort.ROLE_SINK)));
        shadowOf(audio).setInputDevices(List.of(audioDevice(AudioDeviceInfo.TYPE_WIRED_HEADSET, 5, "Headset", AudioPort.ROLE_SOURCE)));
        // setup runs create, start, postCreate, resume and visible, so the activity ends in front,
        // as a normal launch would leave it.
        CustomUnityPlayerActivity activity = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get();

        step("Unity initialises the help-chat, pointed at the support-server replacement");
        // Both helpers are pointed at the local server before init, so the requests that init
        // starts go there.
        ServerApiHelper.getInstance().setCustomServerUrl(server.httpUrl());
        SocketIoHelper.getInstance().setServerUrl(server.socketUrl());
        // init keeps the application context; Helpchatter.getContext returns null until this call,
        // so the storage-stats line below must come after it.
        Helpchatter.init(activity, activity.getPackageName(), APP_KEY, "Player One");
        // 24 GB free out of 64 GB is the storage that StorageStatsManager reports for the volume
        // set up above.
        shadowOf((StorageStatsManager) Helpchatter.getContext().getSystemService(Context.STORAGE_STATS_SERVICE))
                .setStorageDeviceFreeAndTotalBytes(UUID.fromString(STORAGE_UUID), 24_000_000_000L, 64_000_000_000L);
        HelpchatterPlugin.tagEvent("level_complete");

        step("Unity opens the FAQ");
        // openFaq only starts an intent and Robolectric does not launch it, so the intent is taken
        // from the application shadow and the activity is built from it.
        Helpchatter.openFaq();
        FaqMainActivity faq = Robolectric.buildActivity(FaqMainActivity.class,
                shadowOf(activity.getApplication()).getNextStartedActivity()).setup().get();
        // android.R.id.content is the root of the activity's own layout, so texts reads the whole
        // FAQ screen.
        View faqScreen = faq.findViewById(android.R.id.content);
        // Stops when the second question shows or 20 seconds pass; a timeout raises no error, so a
        // missing answer shows only in the printed text.
        waitFor(() -> texts(faqScreen).contains("Can I play offline?"));
        System.out.print("FAQ screen shows:\n" + indent(texts(faqScreen)));

        step("Unity opens the chat and the player sends a message");
        // Same pattern as the FAQ: the intent that openConversation started is built into the chat
        // activity.
        Helpchatter.openConversation();
        HelpchatterActivity chat = Robolectric.buildActivity(HelpchatterActivity.class,
                shadowOf(activity.getApplication()).getNextStartedActivity()).setup().get();
        View messages = chat.findViewById(R.id.recycler_view_message_list);
        // The welcome line comes from the supportMessage in the server's app info, so seeing it
        // shows the app info has reached the chat.
        waitFor(() -> texts(messages).contains("Ask us anything"));
        ((EditText) chat.findViewById(R.id.edittext_chatbox)).setText("The metronome is out of sync.");
        // Clicking the send layout sends the typed text; the wait below ends once the server holds
        // a message for this device's UDID.
        chat.findViewById(R.id.layout_chatbox_send).performClick();
        waitFor(() -> !server.messages(Helpchatter.getUDID()).isEmpty());
        // The reply is addressed by the same UDID and package name the chat uses, and the next
        // wait ends once the message list shows it.
        server.agentReply(Helpchatter.getUDID(), activity.getPackageName(), "Sam", "Thanks! Try Settings > Audio > Latency.");
        waitFor(() -> texts(messages).contains("Latency"));
        System.out.print("Chat screen shows:\n" + indent(texts(messages)));

        step("Unity starts and stops a screen recording");
        // Robolectric does not start services by itself, so the service is created by hand and its
        // binder registered for its component; a bindService for ScreenRecording then connects to
        // this instance.
        ScreenRecording service = Robolectric.buildService(ScreenRecording.class).create().get();
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, ScreenRecording.class), service.onBind(null));
        // The looper is idled so the consent request gets started; the pending
        // startActivityForResult is then answered with RESULT_OK, as a player who allows the
        // capture would.
        ScreenRecordingUnityInterface.startRecording();
        idle();
        System.out.println("The player allows the screen capture");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        idle();
        System.out.println("isRecording: " + ScreenRecordingUnityInterface.isRecording());
        ScreenRecordingUnityInterface.stopRecording();
        idle();

        step("Unity asks for the storage permission");
        System.out.println("allowed before: " + PermissionHelper.isStoragePermissionAllowed());
        PermissionHelper.makeStoragePermissionRequest();
        System.out.println("The player grants it");
        // Both calls are needed: the grant changes what a permission check returns, and
        // Robolectric does not deliver the request's answer to the activity without the forwarded
        // result.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(PermissionHelper.REQUEST_WRITE_STORAGE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        System.out.println("allowed after: " + PermissionHelper.isStoragePermissionAllowed());

        step("Unity lists the audio devices");
        // Each listing goes through describe, which marks every entry as input, output or both
        // from its own flags.
        System.out.println("all: " + describe(AudioDeviceInfoUnityInterface.getAllDevices()));
        System.out.println("inputs: " + describe(AudioDeviceInfoUnityInterface.getAllInputDevices()));
        System.out.println("outputs: " + describe(AudioDeviceInfoUnityInterface.getAllOutputDevices()));

        step("Unity requests consent and shows the form");
        // Both calls are made before idling, so the consent dialog appears once the looper runs;
        // the latest dialog is cast to AlertDialog and its positive button is clicked.
        UMPManager.requestConsent();
        UMPManager.showConsent();
        idle();
        System.out.println("The player consents");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        System.out.println("canRequestAds: " + UMPManager.canRequestAds());

        step("Done");
        // The socket is closed before the server stops.
        SocketIoHelper.getInstance().disconnect();
        server.stop();
    }

    /** Prints the Unity messages since the last step, then the next step's title. */
    private void step(String title) {
        // ShadowLog keeps every message written with UnityPlayer's tag since the run began, so
        // unityLogsShown skips the ones already printed.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        for (; unityLogsShown < logs.size(); unityLogsShown++) {
            System.out.println("  -> Unity: " + logs.get(unityLogsShown).msg);
        }
        System.out.println("\n== " + title);
    }

    /**
     * Because the condition is already true, waitFor makes exactly one pass: 50 ms of main-looper
     * time and a 20 ms sleep.
     */
    private static void idle() throws InterruptedException {
        waitFor(() -> true);
    }

    /** Runs the main looper until the condition holds (the server answers on other threads). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Deadline 20 seconds from now; when it passes the loop just ends and the caller carries
        // on without an error.
        long end = System.currentTimeMillis() + 20_000;
        do {
            // The condition is checked only after a pass. idleFor advances the paused main
            // looper's clock by 50 ms and runs the tasks due in that time. The sleep gives other
            // threads time to work between passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        } while (!condition.getAsBoolean() && System.currentTimeMillis() < end);
    }

    /** The texts of the shown text views under a view, one a line. */
    private static String texts(View view) {
        // A view that is not VISIBLE adds nothing, and its children are skipped too, so only text
        // that is actually shown is collected.
        if (view.getVisibility() != View.VISIBLE) return "";
        // EditText and Button are TextView subclasses, so typed text and button labels are
        // collected as well.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            // Children are read in index order, so the lines follow the layout; for a RecyclerView
            // that means only the rows currently attached.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** A device's audio port: Robolectric's builder sets only the type. */
    private static AudioDeviceInfo audioDevice(int type, int id, String name, int role) {
        // The name, role and handle id are written into AudioPort's private fields by name;
        // ReflectionHelpers throws if a field with that name is not found.
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        Object port = ReflectionHelpers.getField(device, "mPort");
        ReflectionHelpers.setField(port, "mName", name);
        ReflectionHelpers.setField(port, "mRole", role);
        // The id sits on the port's handle, which is where AudioDeviceInfo.getId reads it.
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);
        return device;
    }

    private static String describe(List<AudioDeviceListEntry> devices) {
        StringBuilder out = new StringBuilder();
        for (AudioDeviceListEntry device : devices) {
            // For example, a headset with id 5, type 3, name Headset and only the input flag
            // prints as "[id 5, type 3, Headset, input] ".
            out.append(String.format("[id %d, type %d, %s,%s%s] ", device.getId(), device.getType(), device.getName(),
                    device.isInput() ? " input" : "", device.isOutput() ? " output" : ""));
        }
        return out.toString();
    }

    private static String indent(String text) {
        // (?m) makes ^ match at the start of each line. Java does not match it after a final
        // newline, so "a\nb\n" becomes "    a\n    b\n".
        return text.replaceAll("(?m)^", "    ");
    }
}
