/*
 * Robolectric tests of photo and video sending and viewing, run against the local support server.
 * Media files are written into the app's files folder and handed over as FileProvider content
 * Uris. A pick is simulated by answering the screen's last started-for-result intent with
 * RESULT_OK. Other tests check storage permission prompts, the size and type alerts, chunked
 * uploads with their progress states, and that uploaded bytes match. They also cover thumbnails,
 * the photo and video viewers, and recycled rows that must not show their earlier message.
 */
package com.alvolor.helpchatter;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ImageUtilities;

import ui.BitmapCache;
import ui.TextHolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaTest extends ChatTestBase {
    /**
     * Both are set by openChat, which every test that uses them calls first.
     */
    private HelpchatterActivity chat;
    private RecyclerView list;

    /**
     * Builds the chat screen and waits until some row shows the given text.
     */
    private void openChat(String shown) throws Exception {
        chat = Robolectric.buildActivity(HelpchatterActivity.class).setup().get();
        list = chat.findViewById(R.id.recycler_view_message_list);
        waitFor(shown, () -> texts(list).contains(shown));
    }

    /** A file in the app's files, as a picker hands it over: a content Uri with its name and size. */
    private Uri file(String name, byte[] data, long length) throws Exception {
        // setLength grows the file to the requested size after writing data, so length 5 * 1024 *
        // 1024 + 1 with no data makes a 5,242,881-byte file without holding those bytes in memory.
        File file = new File(app.getFilesDir(), name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.write(data);
            out.setLength(Math.max(length, data.length));
        }
        // FileProvider keeps its roots statically; each test has new folders
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        return FileProvider.getUriForFile(app, "com.alvolor.pianodreamsgp.provider", file);
    }

    /**
     * Random pixels from a fixed seed make a PNG that is the same on every run and barely
     * compresses, so 48x48 comes to more than one 4096-byte chunk.
     */
    private static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) bitmap.setPixel(x, y, random.nextInt());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Taps the photo or video button and picks the file in the picker that opens. */
    private void pick(int button, Uri uri) {
        chat.findViewById(button).performClick();
        picked(uri);
    }

    /**
     * Answers the last picker the screen started, as if the user chose this Uri.
     */
    private void picked(Uri uri) {
        ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * The bottom row of the list, which is where a newly sent message appears.
     */
    private View lastRow() {
        return list.getChildAt(list.getChildCount() - 1);
    }

    @Test
    public void picksAreAskedForCheckedAndUploadedInChunks() throws Exception {
        openChat("Hello! How can we help?");
        chat.findViewById(R.id.button_chatbox_photo).performClick();
        // The first photo tap asks for storage with request code 111; a WRITE request uses 112.
        assertEquals(111, shadowOf(chat).getLastRequestedPermission().requestCode);
        StoragePermissions.requestPermission(chat, StoragePermissions.PermissionType.WRITE);
        assertEquals(112, shadowOf(chat).getLastRequestedPermission().requestCode);
        chat.findViewById(R.id.button_chatbox_photo).performClick(); // asked before: the way to the settings
        // The positive button leads to the app settings; the started intent needs
        // FLAG_ACTIVITY_NEW_TASK because it goes through the application.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((shadowOf(app).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        String[] read = {READ_EXTERNAL_STORAGE};
        // The first denial shows one toast and a second denial another, which points to the
        // settings.
        chat.onRequestPermissionsResult(111, read, new int[] {PERMISSION_DENIED});
        assertEquals("Storage access is needed to send photos and videos.", ShadowToast.getTextOfLatestToast());
        chat.onRequestPermissionsResult(111, read, new int[] {PERMISSION_DENIED});
        assertEquals("You can allow storage access in the app's settings.", ShadowToast.getTextOfLatestToast());

        // Granting access, mounting storage and registering a gallery for both MIME types lets the
        // picker intents resolve.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String type : new String[] {"image/*", "video/*"}) {
            ResolveInfo gallery = new ResolveInfo();
            gallery.activityInfo = new ActivityInfo();
            gallery.activityInfo.packageName = "com.example.gallery";
            gallery.activityInfo.name = "Picker";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType(type), gallery);
        }
        // A granted result opens the picker straight away, so picked can answer it without another
        // tap.
        chat.onRequestPermissionsResult(111, read, new int[] {PERMISSION_GRANTED});
        // A .txt file picked from the photo picker is rejected for its type.
        picked(file("notes.txt", new byte[10], 0));
        assertEquals("Only jpg, jpeg, png, gif, bmp and webp photos can be sent.", alert());
        pick(R.id.button_chatbox_photo, file("huge.jpg", new byte[0], 5 * 1024 * 1024 + 1));
        assertEquals("A photo can be at most 5 MB.", alert());
        pick(R.id.button_chatbox_video, file("long.mp4", new byte[0], 50 * 1024 * 1024 + 1));
        assertEquals("A video can be at most 50 MB.", alert());

        pick(R.id.button_chatbox_photo, file("shot.png", png(48, 48), 0));
        // While the photo is uploading, a second pick is refused with a toast.
        chat.findViewById(R.id.button_chatbox_video).performClick();
        assertEquals("Only one file can be sent at a time.", ShadowToast.getTextOfLatestToast());
        List<String> rows = new ArrayList<>();
        // Each poll also records the last row's text, so short-lived progress text is caught; add
        // always returns true and does not affect the condition.
        waitFor("the photo stored", () -> rows.add(texts(lastRow())) && server.messages(DEVICE).size() == 1);
        waitFor("the photo shown as sent", () -> lastRow().findViewById(R.id.image_view_resend).getVisibility() == View.GONE);
        // Matches progress text such as the arrow followed by 12.3%.
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.matches("\u2196 \\d+\\.\\d%\n")));
        // Once sent, the row shows only its time.
        assertTrue(texts(lastRow()), texts(lastRow()).matches("\\d+:\\d\\d [AP]M\n"));
        assertTrue(((ImageView) lastRow().findViewById(R.id.image_message_photo)).getDrawable() instanceof BitmapDrawable);
        List<String> states = new ArrayList<>();
        // A copy is iterated because the server may still be adding requests. progressState runs
        // from 1 on the first chunk to 3 on the last, and more than two entries means there was a
        // middle chunk.
        for (Map<String, String> r : new ArrayList<>(server.received)) if (r.containsKey("progressState")) states.add(r.get("progressState"));
        assertEquals("1", states.get(0));
        assertEquals("3", states.get(states.size() - 1));
        assertTrue(states.toString(), states.size() > 2 && server.messages(DEVICE).get(0).has("image"));

        // 10,000 bytes make three chunks starting at 0, 4096 and 8192.
        byte[] clip = new byte[10_000];
        new Random(2).nextBytes(clip);
        for (int i = 0; i < clip.length; i += 4096) clip[i] |= 1; // netty-socketio misreads an upload chunk that starts with 0
        pick(R.id.button_chatbox_video, file("clip.mp4", clip, 0));
        // The sent video row shows the video as a "Link" text.
        waitFor("the video shown as sent", () -> texts(lastRow()).startsWith("Link\n"));
        String url = server.messages(DEVICE).get(1).getString("video");
        // The video URL the server stored is downloaded and must hold exactly the picked bytes.
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(clip, in.readAllBytes());
        }
    }

    /**
     * Native graphics mode, so bitmaps are really decoded and compressed and the byte comparisons
     * are meaningful.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void downloadedImagesAndRowWideThumbnailsStayWhole() throws Exception {
        byte[] photo = png(30, 20);
        // A stub connection that serves the PNG bytes without any network.
        HttpURLConnection download = new HttpURLConnection(new URL("http://a/b.png")) {
            @Override public InputStream getInputStream() { return new ByteArrayInputStream(photo); }
            @Override public void connect() { }
            @Override public void disconnect() { }
            @Override public boolean usingProxy() { return false; }
        };
        ImageUtilities images = ImageUtilities.getInstance();
        // The result is compared with the same PNG decoded and compressed again, so the string
        // holds the re-encoded bitmap, not the raw download.
        String url = images.httpUrlToBase64(download, Bitmap.CompressFormat.PNG, "");
        ByteArrayOutputStream again = new ByteArrayOutputStream();
        BitmapFactory.decodeByteArray(photo, 0, photo.length).compress(Bitmap.CompressFormat.PNG, 100, again);
        assertArrayEquals(again.toByteArray(), Base64.decode(url, Base64.DEFAULT));

        // 220 dp in pixels; a picture this wide fills the whole row, which is the case this test
        // checks.
        int wide = Math.round(app.getResources().getDisplayMetrics().density * 220);
        Message2 row = new Message2(new JSONObject().put("sid", 26).put("message", "").put("sender", "Bob").put("timestamp", 26)
                .put("source", 1).put("image", "data:image/png;base64," + Base64.encodeToString(png(wide, 10), Base64.NO_WRAP)), true);
        ImageButton thumbnail = new ImageButton(app);
        images.loadThumbnail(app, row, thumbnail, 0);
        // The bitmap the thumbnail shows must still be usable after loading.
        assertFalse(((BitmapDrawable) thumbnail.getDrawable()).getBitmap().isRecycled());
    }

    @Test
    public void photoAndVideoRowsOpenTheirViewers() throws Exception {
        byte[] photo = png(40, 30);
        String image = "data:image/png;base64," + Base64.encodeToString(photo, Base64.NO_WRAP);
        server.addMedia("photo.txt", image.getBytes()); // a link to a text that holds the photo
        // The photo at sid 0 is a link to that text, while the one at sid 1 holds the data URL
        // inline.
        server.addMessage(DEVICE, 0, "Bob", "(photo)", 1).put("image", server.httpUrl().replace("/api", "/media/photo.txt"));
        server.addMessage(DEVICE, 1, "Bob", "(photo)", 1).put("image", image);
        String clip = server.httpUrl().replace("/api", "/media/clip.mp4");
        server.addMessage(DEVICE, 2, "Bob", "Watch " + clip, 1);
        // A frame registered for the clip URL lets a thumbnail be made without a real video.
        ShadowMediaMetadataRetriever.addFrame(clip, new HashMap<>(), 0, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
        // The clip URL inside the message text is shown as "Link".
        openChat("Watch Link");

        // The second-last row is the inline photo, and the last row is the video.
        View photoRow = list.getChildAt(list.getChildCount() - 2), videoButton = lastRow().findViewById(R.id.image_message_video);
        // The first real message, the linked one, now carries the data URL that photo.txt held.
        assertEquals(image, MessageManager.getInstance().messages.stream().filter(m -> !m.isPlaceholderMessage()).findFirst().get().getImageUrl());
        photoRow.findViewById(R.id.image_message_photo).performClick();
        // The viewer is built from the intent the tap started and must show the photo at its full
        // 40x30 size.
        PhotoViewActivity photoView = Robolectric.buildActivity(PhotoViewActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) photoView.findViewById(R.id.image_view_photo)).getDrawable()).getBitmap();
        assertEquals("40x30", shown.getWidth() + "x" + shown.getHeight());

        // The thumbnail is made in the background and appears later as the button's background.
        waitFor("the video thumbnail", () -> videoButton.getBackground() instanceof BitmapDrawable);
        videoButton.performClick();
        VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        VideoView video = player.findViewById(R.id.video_view);
        assertEquals(View.VISIBLE, video.getVisibility());
        // The player plays the clip URL taken from the message text.
        assertEquals(clip, shadowOf(video).getVideoPath());

        // videoInfo is static, so the viewer can be opened without an intent. The youtu.be link
        // becomes an embed URL for id abc123, and its #t=5 part is dropped.
        VideoViewActivity.videoInfo = new Message2(new JSONObject().put("sid", 3).put("message", "See https://youtu.be/abc123#t=5")
                .put("sender", "Bob").put("timestamp", 3).put("source", 1), true);
        player = Robolectric.buildActivity(VideoViewActivity.class).setup().get();
        WebView web = player.findViewById(R.id.video_web_view);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.video_view).getVisibility());
        assertEquals("http://www.youtube.com/embed/abc123?autoplay=1&vq=auto", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void uploadsMayRunTogetherAndOneChunkGoesInOneMessage() throws Exception {
        openChat("Hello! How can we help?");
        byte[] shot = png(48, 48), clip = new byte[10_000];
        new Random(2).nextBytes(clip);
        for (int i = 0; i < clip.length; i += 4096) clip[i] |= 1;
        ChatAttachment photo = ChatAttachment.fromBitmap(BitmapFactory.decodeByteArray(shot, 0, shot.length)), video = ChatAttachment.forVideo();
        byte[] photoBytes = photo.source.toByteArray();
        Uri uri = file("clip.mp4", clip, 0);
        // photo.size above 4096 bytes makes the photo take more than one chunk; the video needs
        // both its metadata and an open stream before sending.
        assertTrue(photo.size > 4096 && video.readMetadata(uri, app.getContentResolver()) && video.openStream(uri, app.getContentResolver()));
        List<Object> acks = new CopyOnWriteArrayList<>();
        // Message ids 1, 2 and 3 index the sent array as sid - 1.
        SocketIoHelper.getInstance().sendImage(1, photo, null, acks::add);
        SocketIoHelper.getInstance().sendVideo(2, video, null, acks::add);
        waitFor("both stored", () -> acks.size() == 2);
        // The third file is exactly 4096 bytes, which is one full chunk and nothing more.
        byte[][] sent = {photoBytes, clip, Arrays.copyOf(clip, 4096)};
        ChatAttachment oneChunk = ChatAttachment.forVideo();
        uri = file("short.mp4", sent[2], 0);
        assertTrue(oneChunk.readMetadata(uri, app.getContentResolver()) && oneChunk.openStream(uri, app.getContentResolver()));
        SocketIoHelper.getInstance().sendVideo(3, oneChunk, null, acks::add);
        waitFor("a video of one chunk stored", () -> acks.size() == 3);
        for (JSONObject m : server.messages(DEVICE)) {
            // Each stored message is downloaded from its image or video URL and compared with the
            // bytes sent under its sid.
            try (InputStream in = new URL(m.optString(m.has("image") ? "image" : "video")).openStream()) {
                assertArrayEquals(sent[m.getInt("sid") - 1], in.readAllBytes());
            }
        }
        // Exactly three messages: the uploads did not mix, and the one-chunk video was not stored
        // twice.
        assertEquals(3, server.messages(DEVICE).size());
    }

    @Test
    public void aReboundSentRowShowsNothingOfItsEarlierMessage() throws Exception {
        String clip = server.httpUrl().replace("/api", "/media/clip.mp4");
        ShadowMediaMetadataRetriever.addFrame(clip, new HashMap<>(), 0, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
        openChat("Hello! How can we help?");
        String image = "data:image/png;base64," + Base64.encodeToString(png(4, 4), Base64.NO_WRAP);
        List<Message2> rows = new ArrayList<>();
        for (int sid = 0; sid < 3; sid++) {
            // Rows 0 and 1 are photos with the same data URL, and row 2 is a video at the clip
            // URL.
            rows.add(new Message2(new JSONObject().put("sid", sid).put("message", "(photo)").put("sender", "Ann").put("timestamp", 1000 + sid)
                    .put("source", 0).put(sid < 2 ? "image" : "video", sid < 2 ? image : clip), true));
        }
        // Row 3 is a client video whose attachment is still uploading, so it has no URL yet.
        rows.add(new Message2(3, "(video)", new TextHolder("Ann"), 0, Message2.MessageSource.Client, ChatAttachment.forVideo(), 0, 0));
        // A separate adapter whose holders are created and bound by hand, so one holder can be
        // reused for another row.
        MessageListAdapter adapter = new MessageListAdapter(chat, chat, rows);
        RecyclerView.ViewHolder photoRow = adapter.createViewHolder(list, adapter.getItemViewType(0));
        RecyclerView.ViewHolder videoRow = adapter.createViewHolder(list, adapter.getItemViewType(2));
        adapter.bindViewHolder(photoRow, 0);
        adapter.bindViewHolder(photoRow, 1); // recycled for the next photo
        // Refreshing row 0 must not change the holder that now shows row 1; its time stays row
        // 1's.
        adapter.refreshItem(rows.get(0), true);
        assertEquals(rows.get(1).getTimeLabel() + "\n", texts(photoRow.itemView.findViewById(R.id.text_message_time)));

        adapter.bindViewHolder(videoRow, 2);
        // Waits up to 500 × 20 ms = 10 s for the clip's thumbnail to be ready.
        for (int i = 0; i < 500 && BitmapCache.getInstance().get(clip) == null; i++) Thread.sleep(20); // made, not yet shown
        adapter.bindViewHolder(videoRow, 3); // recycled for a video still uploading
        // Gives the earlier thumbnail load time to finish and runs the looper, so any late
        // delivery to the reused holder would show.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        View videoButton = videoRow.itemView.findViewById(R.id.image_message_video);
        // The reused video row must not show the earlier video's thumbnail.
        assertFalse(videoButton.getBackground() instanceof BitmapDrawable);
        videoButton.performClick();
        // Tapping a video that is still uploading opens no player.
        assertNull(shadowOf(chat).getNextStartedActivity());
    }
}
