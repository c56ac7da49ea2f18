/*
 * Saves and loads one object per named file in the app's private storage using Java serialization,
 * through a lazily created shared instance. Failures are logged and returned as false or null
 * rather than thrown.
 */
package com.alvolor.hcframework.utils;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class KaObjectSerializer implements ObjectSerializer {

    private static KaObjectSerializer sharedInstance;

    public static KaObjectSerializer getSharedInstance() {
        if(sharedInstance == null) {
            sharedInstance = new KaObjectSerializer();
        }

        return sharedInstance;
    }

    @Override
    public boolean serialize(Context context, String dataName, Object dataObject) {
        // In case the file already exist, we delete it.
        context.deleteFile(dataName);
        // MODE_PRIVATE keeps the file readable only by this app. Try-with-resources closes both
        // streams even when writing fails.
        try (FileOutputStream fos = context.openFileOutput(dataName, Context.MODE_PRIVATE);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(dataObject);
            oos.flush();
        } catch (Exception ex) {
            // Any exception ends here and yields false, including NotSerializableException for an
            // object that does not implement Serializable.
            DebugLog.e("KaObjectSerializer", "Error serialize : " + ex.getMessage());
            return false;
        }

        return true;
    }

    @Override
    public Object deserialize(Context context, String dataName) {
        try (FileInputStream fis = context.openFileInput(dataName);
             ObjectInputStream ois = new ObjectInputStream(fis)) {

            return ois.readObject();
        } catch (Exception ex) {
            DebugLog.e("KaObjectSerializer", "Error deserialize : " + ex.getMessage());
            // A missing file, a changed class or corrupt data all return null, which a caller
            // cannot tell apart from a stored null.
            return null;
        }
    }
}
