/*
 * Robolectric tests for the attachment model on its own, without the chat screen. They cover the
 * size and type check, which shows an alert when it fails, and the low-memory confirmation in
 * Utilities2. They also check chunked reading, where each readNextChunk call moves uploadState and
 * progress forward. The check helper clears any earlier dialog before each case, so every
 * assertion sees only the alert its own call raised. The upload helper drains an attachment and
 * records its state after every chunk.
 */
package com.alvolor.helpchatter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;

import app.cynetix.BitmapEncoder;
import app.util.Utilities2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatAttachmentTest {
    /**
     * A fresh activity for each test instance, used only as the context the alerts are shown in.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** null when the attachment passes, else the alert's message. */
    private String check(ChatAttachment attachment, String extension, long size) {
        // Without this reset, a dialog left by an earlier failing case would make a passing case
        // look as if it had failed.
        ShadowAlertDialog.reset();
        attachment.extension = extension;
        attachment.size = size;
        boolean ok = attachment.validateSize(activity);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Ties the return value to the dialog: validateSize must return false exactly when it
        // showed an alert.
        assertEquals(ok, alert == null);
        return ok ? null : shadowOf(alert).getMessage().toString();
    }

    @Test
    public void photosAndVideosAreCheckedForTypeAndSize() {
        String photoType = "Only jpg, jpeg, png, gif, bmp and webp photos can be sent.", videoType = "Only mp4, 3gp, ogg, webm and mkv videos can be sent.";
        ChatAttachment photo = ChatAttachment.forImage(), video = ChatAttachment.forVideo();
        // The limit is inclusive: exactly 5 * 1024 * 1024 = 5,242,880 bytes passes, and one byte
        // more gets the size message.
        assertNull(check(photo, "webp", 5 * 1024 * 1024));
        assertEquals("A photo can be at most 5 MB.", check(photo, "jpg", 5 * 1024 * 1024 + 1));
        assertEquals(photoType, check(photo, "mp4", 10));
        // A zero-byte file, even with a photo extension, gets the type message rather than passing
        // or getting a size message; so does an empty extension.
        assertEquals(photoType, check(photo, "png", 0));
        assertEquals(photoType, check(photo, "", 10));
        assertNull(check(video, "mkv", 50 * 1024 * 1024));
        assertEquals("A video can be at most 50 MB.", check(video, "mp4", 50 * 1024 * 1024 + 1));
        assertEquals(videoType, check(video, "png", 10));
        // As with photos, an empty video file fails with the type message; the video limit of
        // 52,428,800 bytes is inclusive.
        assertEquals(videoType, check(video, "3gp", 0));
    }

    @Test
    public void memoryIsConfirmedOnlyWhenTheFileMayNotFit() {
        List<String> done = new ArrayList<>();
        // A 1000-byte file needs no confirmation, so the first callback runs at once and no dialog
        // opens.
        Utilities2.getInstance().checkMemoryAndConfirm(activity, 1000, () -> done.add("small"), () -> done.add("cancel"));
        assertEquals(List.of("small"), done);
        // Long.MAX_VALUE cannot fit, so a dialog opens and neither callback runs until a button is
        // pressed.
        Utilities2.getInstance().checkMemoryAndConfirm(activity, Long.MAX_VALUE, () -> done.add("confirmed"), () -> done.add("cancelled"));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(List.of("small"), done);
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Passing null as the cancel action is allowed; only the confirm button is pressed here.
        Utilities2.getInstance().checkMemoryAndConfirm(activity, Long.MAX_VALUE, () -> done.add("confirmed"), null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets anything posted to the main looper run before the callbacks are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("small", "cancelled", "confirmed"), done);
    }

    /** Reads every chunk: the chunks joined, then the upload state and progress after each. */
    private static String upload(ChatAttachment attachment, byte[] expected) {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        StringBuilder states = new StringBuilder();
        // readNextChunk returns null once the data is used up, which ends the loop.
        for (byte[] chunk; (chunk = attachment.readNextChunk()) != null; ) {
            joined.write(chunk, 0, chunk.length);
            // progress is a fraction of the size, recorded as a whole percent; for example 4096 of
            // 10000 bytes is 0.4096, which rounds to 41.
            states.append(attachment.uploadState).append('@').append(Math.round(attachment.progress * 100)).append(' ');
        }
        assertArrayEquals(expected, joined.toByteArray());
        return states.toString().trim();
    }

    private static byte[] bytes(int count) {
        byte[] data = new byte[count];
        // A fixed, non-repeating byte pattern, so chunks joined in the wrong order or with a gap
        // fail the array comparison.
        for (int i = 0; i < count; i++) data[i] = (byte) (i * 7 + 1);
        return data;
    }

    @Test
    public void photosAndVideosAreReadInChunksWithTheirStates() throws Exception {
        byte[] data = bytes(10_000);
        BitmapEncoder encoded = new BitmapEncoder(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), Bitmap.CompressFormat.PNG);
        // The encoder's buffer is emptied and refilled with the 10000 test bytes, so the
        // attachment uploads those bytes instead of the encoded bitmap.
        encoded.reset();
        encoded.write(data);
        ChatAttachment photo = ChatAttachment.fromBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        photo.source = encoded;
        photo.size = encoded.getLength();
        // Three chunks of 4096, 4096 and 1808 bytes give 41%, 82% (8192 of 10000) and 100%, with
        // states 1, 2 and 3.
        assertEquals("1@41 2@82 3@100", upload(photo, data));

        ChatAttachment small = ChatAttachment.fromBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // A 1x1 PNG is smaller than one 4096-byte chunk, so it is read in one step.
        assertTrue(small.size > 0 && small.size < 4096);
        assertEquals("a single chunk stays the first", "1@100", upload(small, small.source.toByteArray()));
        encoded.reset(); // its buffer stays 10000 bytes long
        encoded.write(bytes(3000));
        small.source = encoded;
        small.size = encoded.getLength();
        // chunkOffset is set back to -1 before the attachment is read again; the expected single
        // 1@100 shows that only the 3000 bytes from getLength are read, not the whole 10000-byte
        // buffer.
        small.chunkOffset = -1;
        assertEquals("1@100", upload(small, encoded.toByteArray()));

        ChatAttachment video = ChatAttachment.forVideo();
        // A stream-backed video goes through the same chunk steps and gives the same states and
        // percentages as the photo buffer.
        video.stream = new ByteArrayInputStream(data);
        video.size = data.length;
        video.chunkOffset = -1;
        assertEquals("1@41 2@82 3@100", upload(video, data));
        // The stream field is cleared after the last chunk has been read.
        assertNull(video.stream);
        assertFalse(video.isImage);
    }
}
