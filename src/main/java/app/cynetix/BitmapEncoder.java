/*
 * Compresses a Bitmap straight into this stream's own byte buffer, as JPEG at quality 90 when JPEG
 * is asked for and as PNG at quality 100 otherwise, then hands the bytes out raw, sliced or as a
 * base64 data URL. The factories decode their input through ImageUtilities, encode it, recycle the
 * decoded bitmap and return null on any failure. fromCache also keeps its input string, so
 * toDataUrl can return it without re-encoding until release clears it and closes the stream.
 */
package app.cynetix;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;

import app.util.ImageUtilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class BitmapEncoder extends ByteArrayOutputStream {
    private Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
    private int quality = 100;
    /**
     * Set only by fromCache; when it is non-empty, toDataUrl returns it as is.
     */
    private String sourceDataUrl;

    /**
     * Any format other than JPEG, WEBP included, falls back to PNG at quality 100.
     */
    public BitmapEncoder(Bitmap bitmap, Bitmap.CompressFormat format) {
        if (format.equals(Bitmap.CompressFormat.JPEG)) {
            this.format = Bitmap.CompressFormat.JPEG;
            this.quality = 90;
        }

        bitmap.compress(this.format, this.quality, this);
    }

    /**
     * The match is case-sensitive, so only lowercase "jpg" or "jpeg" selects JPEG; "JPG" gives
     * PNG.
     */
    public BitmapEncoder(Bitmap bitmap, String extension) {
        if (extension.equals("jpg") || extension.equals("jpeg")){
            this.format = Bitmap.CompressFormat.JPEG;
            this.quality = 90;
        }

        bitmap.compress(this.format, this.quality, this);
    }
    public static BitmapEncoder fromUri(Uri uri, ContentResolver resolver, String extension){
        if (uri == null) return null;
        Bitmap bitmap = ImageUtilities.getInstance().uriToBitmap(uri, resolver);
        if (bitmap == null) return null;
        
        try {
            BitmapEncoder encoder =  new BitmapEncoder(bitmap, extension);
            // Recycling is safe here because compress has already copied the encoded bytes into
            // buf.
            bitmap.recycle();
            return  encoder;
        } catch (Exception e) {
            e.printStackTrace();
            return  null;
        }
    }

    public static BitmapEncoder fromCache(String base64Image, String extension){
        Bitmap bitmap = ImageUtilities.getInstance().base64ToBitmap(base64Image);
        if (bitmap == null) return null;

        try {
            BitmapEncoder encoder =  new BitmapEncoder(bitmap, extension);
            bitmap.recycle();
            encoder.sourceDataUrl = base64Image;
            return  encoder;
        } catch (Exception e) {
            e.printStackTrace();
            return  null;
        }
    }

    public void release() throws IOException {
        sourceDataUrl = null;
        close();
    }

    /**
     * Bounds are checked against buf.length, the array capacity, not getLength(). An end past it
     * is clamped: with a 32-byte array, slice(10, 40) returns indices 10 to 31.
     */
    public byte[] slice(int offset, int end){
        // The third argument of copyOfRange is an end index, not a length, so end is the exclusive
        // end position.
        if (offset < buf.length){
            if (end <= buf.length){
                return Arrays.copyOfRange(buf, offset, end);
            }else{
                return Arrays.copyOfRange(buf, offset, buf.length);
            }
        }else{
            return null;
        }
    }

    /**
     * Returns the live backing array, not a copy; pair it with getLength(), as httpUrlToBase64
     * does.
     */
    public byte[] getBuffer(){
        return buf;
    }

    /**
     * The written count, not the capacity of the backing array, which can exceed it.
     */
    public int getLength(){
        return count;
    }

    public String toDataUrl(){
        if (sourceDataUrl != null && !sourceDataUrl.isEmpty()) return sourceDataUrl;

        String prefix = format.equals(Bitmap.CompressFormat.JPEG) ? "data:image/jpeg;base64," : "data:image/png;base64,";
        // Only the first count bytes are encoded, so unused capacity never reaches the URL.
        return prefix + Base64.encodeToString(buf, 0, count, Base64.DEFAULT);
    }
}
