/*
 * Handles an image load for the end card. A usable bitmap is shown in the image view and passed to
 * access$32700, while a failed load is ignored.
 */
package com.mbridge.msdk.video.module;

import android.graphics.Bitmap;
import android.view.View;

import com.mbridge.msdk.foundation.same.image.ImageLoadListener;

final class MBridgeNativeEndCardView$11 implements ImageLoadListener {
    final MBridgeNativeEndCardView endCardView;

    MBridgeNativeEndCardView$11(MBridgeNativeEndCardView view) {
        endCardView = view;
    }

    @Override
    public final void onSuccessLoad(Bitmap bitmap, String url) {
        // A null or recycled bitmap is skipped, so the views stay unchanged.
        if (bitmap != null && !bitmap.isRecycled()) {
            try {
                if (endCardView.imageView != null) {
                    // For a dynamic template, the image view's existing background is cleared
                    // before the bitmap is set.
                    if (endCardView.isDynamicTemplate) {
                        endCardView.imageView.setBackground(null);
                    }
                    endCardView.imageView.setImageBitmap(bitmap);
                }
                // This call runs even when imageView is null, so the bitmap still reaches
                // access$32700.
                MBridgeNativeEndCardView.access$32700(endCardView, bitmap);
            } catch (Throwable th) {
                // If applying the image or starting the blur throws, the blur layer is hidden
                // instead of showing stale content.
                if (endCardView.blurBackgroundView != null) {
                    endCardView.blurBackgroundView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override
    public final void onFailedLoad(String url, String message) {
    }
}
