// Stand-in for the MBridge ad SDK (not served): the view that the SDK's template renderer made
// from a dynamic end-card template, and whether the template rendered.
package com.mbridge.msdk.video.dynview;

import android.view.View;

public class DynamicView {
    private final View view;
    private final boolean templateRendered;

    public DynamicView(View view, boolean templateRendered) {
        this.view = view;
        this.templateRendered = templateRendered;
    }

    public View getView() {
        return view;
    }

    public boolean isTemplateRendered() {
        return templateRendered;
    }
}
