// Stand-in for the MBridge ad SDK (not served): whether China's rules for shake-to-click ads
// apply, which this stand-in takes from the device's region.
package com.mbridge.msdk.region;

import java.util.Locale;

public class ChinaShakeCheck {
    public static boolean isRequired() {
        return "CN".equals(Locale.getDefault().getCountry());
    }
}
