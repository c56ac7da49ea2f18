// Stand-in for the MBridge ad SDK (not served): told by the SDK's shake sensor when the device is
// shaken at least as hard as the strength given, no sooner than the interval given (ms) apart.
package com.mbridge.msdk.shake;

public abstract class ShakeListener {
    protected final int strength;
    protected final int interval;

    public ShakeListener(int strength, int interval) {
        this.strength = strength;
        this.interval = interval;
    }

    public abstract void onShake();
}
