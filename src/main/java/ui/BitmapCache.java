package ui;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Thumbnails by key (a message's session id or a video URL), kept within an eighth of the heap.
 * Nothing is kept before init or after clear.
 */
public class BitmapCache {
    private static BitmapCache instance;

    private LruCache<String, Bitmap> cache;

    public static synchronized BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }
        return instance;
    }

    public synchronized void init() {
        if (cache == null) {
            // The budget is in KB. A 256 MB heap gives 262144 KB / 8 = 32768 KB.
            int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
            cache = new LruCache<String, Bitmap>(maxKb) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Sized in KB to match the budget. The minimum of 1 makes even tiny bitmaps
                    // count against it.
                    return Math.max(1, bitmap.getByteCount() / 1024);
                }
            };
        }
    }

    public synchronized void clear() {
        if (cache != null) {
            cache.evictAll();
            // Dropped, so get returns null and put does nothing until init runs again.
            cache = null;
        }
    }

    public synchronized Bitmap get(String key) {
        // A null key answers null here instead of reaching LruCache, which rejects null keys.
        return (cache == null || key == null) ? null : cache.get(key);
    }

    public synchronized void put(String key, Bitmap bitmap) {
        if (cache != null && key != null && bitmap != null) {
            cache.put(key, bitmap);
        }
    }
}
