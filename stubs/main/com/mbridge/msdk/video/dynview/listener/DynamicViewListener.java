// Stand-in for the MBridge ad SDK (not served): told by the template renderer how a render ended.
package com.mbridge.msdk.video.dynview.listener;

import com.mbridge.msdk.video.dynview.DynamicView;
import com.mbridge.msdk.video.dynview.error.DynamicViewError;

public interface DynamicViewListener {
    void onSuccess(DynamicView dynamicView);

    void onFailed(DynamicViewError dynamicViewError);
}
