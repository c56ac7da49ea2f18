// Stand-in for the MBridge ad SDK (not served): why a dynamic end-card template failed to render.
package com.mbridge.msdk.video.dynview.error;

public class DynamicViewError {
    private final String errorMessage;

    public DynamicViewError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
