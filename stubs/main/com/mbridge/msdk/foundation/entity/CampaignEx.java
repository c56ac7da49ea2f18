// Stand-in for the MBridge ad SDK (not served): the ad campaign an end card shows, holding what
// the end card reports about it.
package com.mbridge.msdk.foundation.entity;

public class CampaignEx {
    private boolean ecTemplateRenderSucc;
    private int triggerClickSource;

    public void setECTemplateRenderSucc(boolean succ) {
        ecTemplateRenderSucc = succ;
    }

    public boolean isECTemplateRenderSucc() {
        return ecTemplateRenderSucc;
    }

    public void setTriggerClickSource(int source) {
        triggerClickSource = source;
    }

    public int getTriggerClickSource() {
        return triggerClickSource;
    }
}
