/*
 * Listens for the result of building a dynamic end-card view. On success it adds the built view to
 * the end card and records whether its template rendered. It then sets up either the template
 * layout or the default layout, depending on whether a call-to-action view can be taken from it. A
 * failure only logs the error message.
 */
package com.mbridge.msdk.video.module;

import com.mbridge.msdk.foundation.tools.LogUtil;
import com.mbridge.msdk.video.dynview.DynamicView;
import com.mbridge.msdk.video.dynview.error.DynamicViewError;
import com.mbridge.msdk.video.dynview.listener.DynamicViewListener;

final class MBridgeNativeEndCardView$10 implements DynamicViewListener {
    final MBridgeNativeEndCardView endCardView;

    MBridgeNativeEndCardView$10(MBridgeNativeEndCardView view) {
        endCardView = view;
    }

    @Override
    public final void onSuccess(DynamicView dynamicView) {
        if (dynamicView != null) {
            endCardView.addView(dynamicView.getView());
            endCardView.templateRenderSucc = dynamicView.isTemplateRendered();
            // The template setup runs only when ctaViewCanGet accepts the built view with the
            // current render flag.
            if (endCardView.ctaViewCanGet(dynamicView.getView(), endCardView.templateRenderSucc)) {
                endCardView.ctaView = MBridgeNativeEndCardView.access$30600(endCardView, dynamicView.getView());
                endCardView.setupTemplateView();
            } else {
                // Both flags are cleared on fallback, so the image callback's isDynamicTemplate
                // check treats the card as the default layout.
                endCardView.templateRenderSucc = false;
                endCardView.isDynamicTemplate = false;
                endCardView.setupDefaultView();
            }
            // The campaign receives the final flag, so a fallback reports false even when the
            // template itself rendered.
            if (endCardView.campaign != null) {
                endCardView.campaign.setECTemplateRenderSucc(endCardView.templateRenderSucc);
            }
        }
    }

    @Override
    public final void onFailed(DynamicViewError dynamicViewError) {
        LogUtil.log("MBridgeBaseView", "errorMsg:" + dynamicViewError.getErrorMessage());
    }
}
