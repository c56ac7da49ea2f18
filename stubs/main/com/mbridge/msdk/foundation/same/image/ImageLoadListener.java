// Stand-in for the MBridge ad SDK (not served): told by the image loader how a load of a URL ended.
package com.mbridge.msdk.foundation.same.image;

import android.graphics.Bitmap;

public interface ImageLoadListener {
    void onSuccessLoad(Bitmap bitmap, String url);

    void onFailedLoad(String url, String message);
}
