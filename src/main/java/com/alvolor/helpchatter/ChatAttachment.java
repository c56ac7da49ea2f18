/*
 * Models one chat image or video attachment through its upload. A factory sets the kind,
 * readMetadata fills extension and size from a content URI, and validateSize checks them against
 * the limit for that kind. openSource (images) or openStream (videos) then prepares the bytes.
 * readNextChunk hands out 4096-byte pieces, advancing chunkOffset, bytesSent, progress and
 * uploadState, and drops the source or closes the stream after the final piece. release frees both
 * at any point; chunkOffset must be -1 before the first read, which the open and message/bitmap
 * factories ensure.
 */
package com.alvolor.helpchatter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.OpenableColumns;

import app.cynetix.BitmapEncoder;
import app.util.ImageUtilities;
import app.util.Utilities2;

import java.io.InputStream;

public class ChatAttachment {
    boolean isImage;
    boolean isVideo;
    InputStream stream;
    BitmapEncoder source;
    String extension;
    /**
     * Memory estimate set by readMetadata with half again added; this class never reads it.
     */
    long encodedSize;
    /**
     * Byte length that bounds the image chunks, decides the final video chunk and divides
     * bytesSent to give progress; it comes from the cursor or from the encoder's length.
     */
    long size;
    float progress;
    /**
     * Start offset of the last chunk handed out; -1 means no chunk has been read yet, which is how
     * readNextChunk recognises the first call.
     */
    int chunkOffset;
    /**
     * For images, the end offset of the last chunk; for videos, the running total of bytes read.
     */
    int bytesSent;
    /**
     * 1 for the first chunk, 2 for a middle one, 3 once bytesSent reaches size, as set by
     * computeState.
     */
    int uploadState;

    /**
     * Leaves extension empty and size zero, so validateSize fails until readMetadata has filled
     * them in.
     */
    public static ChatAttachment forImage() {
        ChatAttachment attachment = new ChatAttachment();
        attachment.isImage = true;
        return attachment;
    }

    public static ChatAttachment forVideo() {
        ChatAttachment attachment = new ChatAttachment();
        attachment.isVideo = true;
        return attachment;
    }

    /**
     * For "data:image/png;base64,..." the split on ':', '/' and ';' gives ["data", "image", "png",
     * "base64,..."], so chunks[2] is "png".
     */
    public static ChatAttachment fromMessage(Message2 message) {
        // Takes something like: data:image/png;base64,<content>
        String imageUrl = message.getImageUrl();

        ChatAttachment attachment = new ChatAttachment();
        attachment.isImage = true;

        // Parses the extension from the message
        String[] chunks = imageUrl.split(":|/|;");
        attachment.extension = chunks[2];

        // When the cache lookup returns null, size stays 0 and readNextChunk returns null for this
        // image.
        attachment.source = BitmapEncoder.fromCache(imageUrl, attachment.extension);
        if (attachment.source != null) {
            attachment.size = attachment.source.getLength();
        }

        // Reset so the next readNextChunk treats its call as the first chunk.
        attachment.chunkOffset = -1;
        attachment.bytesSent = 0;
        attachment.progress = 0;
        return attachment;
    }

    /**
     * The extension is fixed to "png" to match the encoder's PNG format, which also makes
     * hasImageExtension pass.
     */
    public static ChatAttachment fromBitmap(Bitmap bitmap) {
        ChatAttachment attachment = new ChatAttachment();
        attachment.isImage = true;
        attachment.extension = "png";

        attachment.source = new BitmapEncoder(bitmap, Bitmap.CompressFormat.PNG);
        attachment.size = attachment.source.getLength();

        attachment.chunkOffset = -1;
        attachment.bytesSent = 0;
        attachment.progress = 0;
        return attachment;
    }

    /**
     * The empty extension keeps the equals checks free of null and makes validateSize reject the
     * attachment until a real extension is set.
     */
    private ChatAttachment() {
        this.extension = "";
        this.source = null;
        this.stream = null;
    }

    /**
     * Exact lower-case match; readMetadata lower-cases the name, so "JPG" is stored as "jpg".
     */
    private boolean hasImageExtension() {
        return this.extension.equals("jpg") ||
               this.extension.equals("jpeg") ||
               this.extension.equals("gif") ||
               this.extension.equals("png") ||
               this.extension.equals("bmp") ||
               this.extension.equals("webp");
    }

    private boolean hasVideoExtension() {
        return this.extension.equals("mp4") ||
               this.extension.equals("3gp") ||
               this.extension.equals("ogg") ||
               this.extension.equals("webm") ||
               this.extension.equals("mkv");
    }

    /**
     * The first-chunk test wins, so a piece that is both first and last (size up to 4096) is
     * reported as 1, not 3.
     */
    private int computeState(boolean first) {
        int state;

        if (first) {
            state = 1; // First chunk of data
        }
        else if (this.bytesSent == this.size) {
            state = 3; // All the data has been sent
        }
        else {
            state = 2; // One of the remaining chunks
        }

        return state;
    }

    /**
     * Each resource is nulled after it is freed, so a second call does nothing; exceptions are
     * printed and swallowed.
     */
    public void release() {
        try {
            if (this.source != null) {
                this.source.release();
                this.source = null;
            }

            if (this.stream != null) {
                this.stream.close();
                this.stream = null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops at the first failing check, shows its alert and returns false; an empty extension or
     * zero size gets the wrong-type message rather than the size one. The limits are 5 × 1024 ×
     * 1024 = 5,242,880 bytes for images and 52,428,800 for videos. An attachment that is neither
     * image nor video passes.
     */
    public boolean validateSize(Context context) {
        Utilities2 utils = Utilities2.getInstance();
        int title, message;

        if (this.isImage) {
            if (this.extension.isEmpty() || (this.size == 0) || !this.hasImageExtension()) {
                title   = R.string.hc_photo_size_alert_title;
                message = R.string.hc_photo_type_wrong_message;
                utils.alertMsg(context, title, message);
                return false;
            }
            else if (this.size > 5 * 1024 * 1024) {
                // Photo is too big
                title   = R.string.hc_photo_size_alert_title;
                message = R.string.hc_photo_size_alert_message;
                utils.alertMsg(context, title, message);
                return false;
            }
        }
        else if (this.isVideo) {
            if (this.extension.isEmpty() || (this.size == 0) || !this.hasVideoExtension()) {
                title   = R.string.hc_video_size_alert_title;
                message = R.string.hc_video_type_wrong_message;
                utils.alertMsg(context, title, message);
                return false;
            }
            else if (this.size > 50 * 1024 * 1024) {
                // Video is too big
                title   = R.string.hc_video_size_alert_title;
                message = R.string.hc_video_size_alert_message;
                utils.alertMsg(context, title, message);
                return false;
            }
        }

        return true;
    }

    /**
     * Returns true even when the cursor is null or empty; extension and size then keep their
     * earlier values. It returns false only on an exception, and the cursor is closed in every
     * case.
     */
    public boolean readMetadata(Uri uri, ContentResolver contentResolver) {
        Cursor returnCursor = contentResolver.query(uri, null, null, null, null);

        try {
            if ((returnCursor != null) && returnCursor.moveToFirst()) {
                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                returnCursor.moveToFirst();

                String filename = returnCursor.getString(nameIndex);
                // A name without a dot gives -1, so substring(0) keeps the whole name as the
                // extension.
                int dotIndex    = filename.lastIndexOf(".");
                this.extension  = filename.substring(dotIndex + 1).toLowerCase();

                // A null size column leaves the previous size in place.
                if (!returnCursor.isNull(sizeIndex)) {
                    this.size = returnCursor.getLong(sizeIndex);
                }
            }

            this.encodedSize = 0;

            if (this.isImage) {
                this.encodedSize = ImageUtilities.getInstance().estimateUriMemory(uri, contentResolver);
            }
            else if (this.isVideo) {
                // A 10,000,000-byte video gives 40,000,000 here and 60,000,000 after the headroom
                // step.
                this.encodedSize = this.size * 4; // Estimated as four times the file size
            }

            this.encodedSize = this.encodedSize + (this.encodedSize / 2); // Adds half again as headroom
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        finally {
            if (returnCursor != null) {
                returnCursor.close();
            }
        }
    }

    /**
     * size is replaced by the encoder's length, which becomes the bound for image chunks; if the
     * encoder is null, size stays as it was.
     */
    public boolean openSource(Uri uri, ContentResolver contentResolver) {
        try {
            this.source = BitmapEncoder.fromUri(uri, contentResolver, this.extension);
            if (this.source != null) {
                this.size = this.source.getLength();
            }

            this.chunkOffset = -1;
            this.bytesSent = 0;
            this.progress = 0;
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * size is left as readMetadata found it; it drives progress and the final-chunk test for the
     * stream.
     */
    public boolean openStream(Uri uri, ContentResolver contentResolver) {
        try {
            this.stream = contentResolver.openInputStream(uri);

            this.chunkOffset = -1;
            this.bytesSent = 0;
            this.progress = 0;
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Also empty once the last image chunk has been read, because readNextChunk nulls the source
     * at state 3.
     */
    public String getDataUrl() {
        if (!this.isImage || this.source == null) {
            return "";
        }

        return this.source.toDataUrl();
    }

    /**
     * Returns the next piece, or null when there is nothing left, the kind has no open data, the
     * stream ends or a read fails. A failed video read releases everything.
     */
    public byte[] readNextChunk() {
        byte[] chunk;
        boolean first = this.chunkOffset == -1;

        if (this.isImage && this.source != null && (first || this.bytesSent < this.size)) {
            // The image chunk covers [chunkOffset, chunkOffset + 4096), clamped to size; for size
            // 10000 the chunks are 0-4096, 4096-8192 and 8192-10000, and a further call gets null.
            this.chunkOffset = first ? 0 : this.chunkOffset + 4096;
            this.bytesSent = this.chunkOffset + 4096;

            if (this.bytesSent >= this.size) {
                this.bytesSent = (int)this.size;
            }

            chunk = this.source.slice(this.chunkOffset, this.bytesSent);
            // With size 10000 the second chunk gives 8192 / 10000 = 0.8192.
            this.progress = this.bytesSent / (float)this.size;
            this.uploadState = this.computeState(first);
            if (this.uploadState == 3) {
                // Encoded bytes are no longer needed
                this.source = null;
            }

            return chunk;
        }

        // The stream closes here only when bytesSent equals size exactly; hitting end of stream
        // (-1) returns null and leaves it open for release.
        if (this.isVideo && this.stream != null) {
            try {
                // A short last read is cut to the bytes read, so no padding is uploaded.
                chunk = new byte[4096];
                int bytesRead = this.stream.read(chunk);
                if (bytesRead != -1) {
                    this.chunkOffset = first ? 0 : this.chunkOffset + bytesRead;
                    this.bytesSent = this.bytesSent + bytesRead;
                    this.progress = this.bytesSent / (float)this.size;
                    this.uploadState = this.computeState(first);
                    if (this.uploadState == 3) {
                        this.stream.close();
                        this.stream = null;
                    }

                    return bytesRead < chunk.length ? java.util.Arrays.copyOf(chunk, bytesRead) : chunk;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                this.release();
            }
        }

        return null;
    }
}
