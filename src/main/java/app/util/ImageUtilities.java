/*
 * Singleton image helper that loads, orients, downsizes and converts images. uriToBitmap decodes a
 * content URI at a sample size from computeSampleSize, reads its EXIF orientation, and passes both
 * to rotateBitmap, whose createOrientationMatrix corrects orientation and caps the output width at
 * 512 px. density and memoryScale stay 1 until init runs, and they feed the memory estimates and
 * the thumbnail width. base64ToBitmap and httpUrlToBase64 convert between strings and bitmaps,
 * with BitmapEncoder doing the compression, and loadThumbnail keeps scaled thumbnails in
 * BitmapCache keyed by session id.
 */
package app.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageButton;

import androidx.exifinterface.media.ExifInterface;

import app.cynetix.BitmapEncoder;

import com.alvolor.helpchatter.Helpchatter;
import com.alvolor.helpchatter.Message2;

import ui.BitmapCache;

import java.io.InputStream;
import java.net.HttpURLConnection;

public class ImageUtilities {
    private static ImageUtilities instance;

    private float density = 1;
    /**
     * Set by init to the ceiling of density squared. For example, density 2.75 gives 7.5625, which
     * rounds up to 8; the pixel-based memory estimates are multiplied by it.
     */
    private int memoryScale = 1;
    private Context context;

    // Doubles the sample size until half the source width fits within 512 pixels
    private int computeSampleSize(BitmapFactory.Options options) {
        final int MAX_IMAGE_WIDTH = 512;
        int scale = 1;
        if (options.outWidth > MAX_IMAGE_WIDTH)
        {
            int sourceSize = options.outWidth / 2;
            // Example: outWidth 3000 gives sourceSize 1500, and scale goes 1, 2, 4, stopping at 4
            // because 1500 / 4 = 375, so the decode is about 750 wide. A width of 512 or less, or
            // -1 from a failed bounds read, keeps 1.
            while (sourceSize / scale >= MAX_IMAGE_WIDTH) {
                scale *= 2;
            }
        }
        return scale;
    }

    /**
     * Returns -1 when EXIF can't be read and ORIENTATION_UNDEFINED when the tag is missing; both
     * reach the default branch of createOrientationMatrix, which only scales.
     */
    private int readOrientation(InputStream stream){
        try {
            ExifInterface exif = new ExifInterface(stream);
            return  exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    private Matrix createOrientationMatrix(int orientation, int width, int height){
        float scale = 1;
        Matrix matrix = new Matrix();
        // The four orientations that make a quarter turn turn the source height into the output
        // width, so the 512 cap is tested against height. For example, a 1000x750 ROTATE_90 image
        // gets scale 512/750 ≈ 0.683 and comes out 512 wide.
        if (orientation == ExifInterface.ORIENTATION_TRANSPOSE || orientation == ExifInterface.ORIENTATION_TRANSVERSE || orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270){
            if (height > 512){
                scale = (float) 512 / (float) height;
            }
        }else{
            if (width > 512){
                scale = (float) 512 / (float) width;
            }
        }
        switch (orientation) {
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-scale, scale);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-scale, scale);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                matrix.postScale(scale, scale);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                matrix.postScale(scale, scale);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                matrix.postScale(scale, scale);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-scale, scale);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                // A half turn plus a horizontal mirror equals a vertical flip.
                matrix.setRotate(180);
                matrix.postScale(-scale, scale);
                break;
            default: matrix.setScale(scale, scale);
        }
        return matrix;
    }

    public static ImageUtilities getInstance(){
        if (instance == null){
            instance = new ImageUtilities();
        }
        return  instance;
    }

    /**
     * Approximates a full-window bitmap at 4 bytes per pixel, narrowed to 512 px wide, times
     * memoryScale, plus a 50% margin. For a 1080x2340 decor view: height = floor(2340 × 512/1080)
     * = 1109, 512 × 1109 × 4 = 2,271,232, times 8 = 18,169,856, plus half = 27,254,784. The
     * context given to init must be an Activity for the cast to succeed.
     */
    public long estimateViewMemory(){
        View view = ((Activity)context).getWindow().getDecorView();
        int width = view.getWidth();
        int height = view.getHeight();
        long memory = 0;
        if (width > 512){
            height = (int) Math.floor(height * (512 / (double) width));
            width = 512;
            memory = (long) width * height * 4;
        }else{
            memory = (long) width * height * 4;
        }

        memory *= memoryScale;
        return memory + (memory / 2);
    }

    /**
     * Reads only the bounds, so no pixels are allocated, and uses the same sample size as
     * uriToBitmap; unlike estimateViewMemory it adds no margin. For example, 3000x4000 at sample 4
     * gives 750 × 1000 × 4 = 3,000,000 bytes before memoryScale. Any failure yields 0.
     */
    public long estimateUriMemory(Uri uri, ContentResolver resolver){
        try
        {
            InputStream stream = resolver.openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);
            stream.close();
            int sampleSize = computeSampleSize(options);
            long memory = (long) (options.outWidth / sampleSize) * (options.outHeight / sampleSize) * 4;
            return memory * memoryScale;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * A null or unusable bitmap ends in the catch and yields null; the input is not recycled here.
     */
    public Bitmap rotateBitmap(Bitmap bitmap, int orientation){
        try
        {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Matrix matrix = createOrientationMatrix(orientation, width, height);
            return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * orientation is a Configuration value, not an EXIF one. When the view's current shape
     * disagrees with it, the measured sizes are swapped; otherwise the layout width and height are
     * swapped. The exact measure then uses those swapped sizes.
     */
    public Bitmap viewToBitmap(View view, int orientation){
        int x = (int) view.getX();
        int y = (int) view.getY();
        int width = view.getWidth();
        int height = view.getHeight();
        int measuredWidth = view.getMeasuredWidth();
        int measuredHeight = view.getMeasuredHeight();
        // Swap either the layout bounds or the measure sizes depending on the requested orientation
        if ((orientation == Configuration.ORIENTATION_PORTRAIT && width > height) || (orientation == Configuration.ORIENTATION_LANDSCAPE && height > width)){
            int swap = measuredHeight;
            measuredHeight = measuredWidth;
            measuredWidth = swap;
        }else{
            int swap = height;
            height = width;
            width = swap;
        }
        view.measure(View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY));
        view.layout(x, y, x + measuredWidth, y + measuredHeight);
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache(true);
        Bitmap drawingCache = view.getDrawingCache();
        Bitmap result = null;
        if (drawingCache != null){
            // Example: height 1080 and width 1920 give a 512 x floor(1920 × 512/1080) = 512 x 910
            // bitmap. Otherwise createBitmap(drawingCache) is returned at full size before the
            // cache is disabled.
            if (height > 512){
                result = Bitmap.createScaledBitmap(drawingCache, 512, (int) Math.floor(width * (512 / (double) height)), true);
            }else{
                result = Bitmap.createBitmap(drawingCache);
            }
        }else{
            result = null;
        }
        view.setDrawingCacheEnabled(false);
        return result;
    }

    public Bitmap base64ToBitmap(String base64Image){
        try
        {
            // Everything through the first comma is dropped, so both a data URL and bare base64
            // work; with no comma, indexOf gives -1 and the whole string is decoded. Bad base64 or
            // null input ends in the catch; undecodable bytes make decodeByteArray return null.
            byte[] bytes = Base64.decode(base64Image.substring(base64Image.indexOf(",") + 1), Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public String httpUrlToBase64(HttpURLConnection urlConnection, Bitmap.CompressFormat format, String header) {
        try
        {
            Bitmap bitmapImage = BitmapFactory.decodeStream(urlConnection.getInputStream());
            // ORIENTATION_UNDEFINED hits the default branch, so this step only shrinks images
            // wider than 512 px. Any failure, including a null bitmap, ends with the empty string
            // below.
            Bitmap result = rotateBitmap(bitmapImage, ExifInterface.ORIENTATION_UNDEFINED);
            if (result != null){
                BitmapEncoder encoder = new BitmapEncoder(result, format);
                result.recycle();
                return header + Base64.encodeToString(encoder.getBuffer(), 0, encoder.getLength(), Base64.DEFAULT);
            }
        }
        catch (Exception e)
        {
            Helpchatter.getInstance().logError("ImageUtilities.httpUrlToBase64: error=" + e);
        }
        return  "";
    }

    public void init(Context context){
        this.context = context;
        density = context.getResources().getDisplayMetrics().density;
        memoryScale = (int) Math.ceil(density * density);
    }

    /**
     * Each decode consumes its stream, so the URI is opened three times: a bounds-only pass for
     * computeSampleSize, the sampled decode, and the EXIF read. Any exception is logged and yields
     * null, and a failed decode also ends as null through rotateBitmap.
     */
    public Bitmap uriToBitmap(Uri uri, ContentResolver resolver) {
        try
        {
            InputStream stream = resolver.openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);
            stream.close();
            stream = resolver.openInputStream(uri);
            options.inSampleSize = computeSampleSize(options);
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
            stream.close();
            stream = resolver.openInputStream(uri);
            int orientation = readOrientation(stream);
            stream.close();
            return rotateBitmap(bitmap, orientation);
        }
        catch (Exception e)
        {
            Helpchatter.getInstance().logError("ImageUtilities.uriToBitmap: error=" + e);
            return null;
        }
    }

    /**
     * On a cache miss, the image field is decoded as base64 and, if wider than density × 220 px,
     * scaled to that width: density 3 gives 660, so 1320x990 becomes 660x495. If this throws, for
     * example when the field is a web URL and base64ToBitmap returns null, and retries remain,
     * resolveImage runs first and the method then recurses with one retry fewer, stopping at 0.
     */
    public void loadThumbnail(Context context, Message2 message, ImageButton view, int retries){
        String key = String.valueOf(message.getSessionId());
        Bitmap thumbnail =  BitmapCache.getInstance().get(key);
        if (thumbnail != null){
            view.setImageBitmap(thumbnail);
        }else{
            try {
                Bitmap bitmap = base64ToBitmap(message.getImageUrl());
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int thumbnailWidth = Math.round(density * 220.0F);
                if (width > thumbnailWidth)
                {
                    height = (int) Math.floor(height * ((double) thumbnailWidth / width));
                    Bitmap resized = Bitmap.createScaledBitmap(bitmap, thumbnailWidth, height, true);
                    bitmap.recycle();
                    bitmap = resized;
                }
                view.setImageBitmap(bitmap);
                BitmapCache.getInstance().put(key, bitmap);
            } catch (Exception e) {
                e.printStackTrace();
                if (retries > 0 && URLUtil.isValidUrl(message.getImageUrl())){
                    message.resolveImage(() -> {
                        loadThumbnail(context, message, view, (retries - 1));
                    });
                }
            }
        }
    }
}
