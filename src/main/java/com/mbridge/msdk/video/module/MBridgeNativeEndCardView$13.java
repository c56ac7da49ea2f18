/*
 * The blur runs on whichever thread executes this Runnable. The result is stored on the end card
 * view and applied through blurBackgroundView.post, so the view is only touched in the posted
 * task.
 */
package com.mbridge.msdk.video.module;

import android.graphics.Bitmap;

import com.mbridge.msdk.foundation.tools.LogUtil;

// Blurs the bitmap and then shows it as the background on the view's thread.
final class MBridgeNativeEndCardView$13 implements Runnable {
    final MBridgeNativeEndCardView view;
    final Bitmap bitmap;

    MBridgeNativeEndCardView$13(MBridgeNativeEndCardView view, Bitmap bitmap) {
        this.view = view;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        view.blurredBitmap = view.blurBitmap(bitmap);
        // Nothing is posted if the blur returned null or a recycled bitmap, or if there is no
        // background view.
        if (view.blurredBitmap != null && !view.blurredBitmap.isRecycled() && view.blurBackgroundView != null) {
            view.blurBackgroundView.post(new Runnable() {
                @Override
                public final void run() {
                    // The dynamic template's background is removed so only the blurred bitmap
                    // remains visible.
                    if (view.isDynamicTemplate) {
                        view.blurBackgroundView.setBackground(null);
                    }

                    LogUtil.log("async", "执行异步加载图");
                    view.blurBackgroundView.setImageBitmap(view.blurredBitmap);
                }
            });
        }

    }
}
