package com.alvolor.hcframework.utils;

import android.content.Context;

/**
 * Stores objects under a name and reads them back.
 */
public interface ObjectSerializer {
    /**
     * deserialize reads back under the same dataName serialize stored under.
     */
    boolean serialize(Context context, String dataName, Object dataObject);

    Object deserialize(Context context, String dataName);
}
