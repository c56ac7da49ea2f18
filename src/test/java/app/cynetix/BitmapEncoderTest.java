/*
 * Robolectric tests of BitmapEncoder's byte buffer after reset and write: where slice starts and
 * stops, and the data URL built from the written bytes.
 */
package app.cynetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapEncoderTest {
    @Test
    public void sliceTakesAnEndIndexAndStopsAtTheBuffer() {
        BitmapEncoder encoder = new BitmapEncoder(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), "png");
        encoder.reset();
        encoder.write(new byte[] {1, 2, 3, 4, 5}, 0, 5);
        int end = encoder.getBuffer().length;
        assertArrayEquals(new byte[] {2, 3}, encoder.slice(1, 3));
        // An end past the buffer is cut down to the buffer's length, so this returns the bytes
        // from index 3 to the end instead of failing.
        assertArrayEquals(java.util.Arrays.copyOfRange(encoder.getBuffer(), 3, end), encoder.slice(3, end + 100));
        // A start at the buffer's length gives null, not an empty array.
        assertNull(encoder.slice(end, end + 1));
    }

    @Test
    public void dataUrlCarriesOnlyTheWrittenBytes() {
        BitmapEncoder encoder = new BitmapEncoder(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), "png");
        encoder.reset();
        encoder.write(new byte[] {1, 2, 3}, 0, 3);
        // AQID is the three written bytes 1, 2, 3 in base64, and the buffer's unused capacity is
        // left out. The expected text ends with a line break.
        assertEquals("data:image/png;base64,AQID\n", encoder.toDataUrl());
    }
}
