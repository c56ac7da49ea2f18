/*
 * Turns a shake gesture into a click on the end card, passing the given strength and interval to
 * ShakeListener.
 */
package com.mbridge.msdk.video.module;

import com.mbridge.msdk.region.ChinaShakeCheck;
import com.mbridge.msdk.shake.ShakeListener;

final class MBridgeNativeEndCardView$6 extends ShakeListener {
    final MBridgeNativeEndCardView endCardView;

    MBridgeNativeEndCardView$6(MBridgeNativeEndCardView view, int strength, int interval) {
        super(strength, interval);
        endCardView = view;
    }

    @Override
    public final void onShake() {
        // A shake counts only when the ChinaShakeCheck state does not block it, clicks are not
        // blocked, and shaking is enabled.
        if ((!ChinaShakeCheck.isRequired() || !endCardView.checkChinaShakeState()) && !endCardView.isClickBlocked && endCardView.isShakeEnabled) {
            // Click coordinates are zeroed because a shake has no touch position.
            endCardView.clickX = 0.0f;
            endCardView.clickY = 0.0f;
            endCardView.campaign.setTriggerClickSource(5);
            MBridgeNativeEndCardView.access$32800(endCardView, 4);
        }
    }
}
