package hash;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Signs a request: the MD5 (lower-case hex) of its parameters as "key=value" pairs sorted by key
 * and joined with "&", followed by the app key. A missing value counts as empty.
 */
public class Md5Util {
    public static String signParams(Map<String, String> params, String appKey) {
        StringBuilder text = new StringBuilder();
        // The TreeMap sorts by key, so the map's own order does not matter. For example, {b=2,
        // a=1} with key "K" hashes "a=1&b=2K". A null key throws.
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (text.length() > 0) text.append('&');
            text.append(entry.getKey()).append('=').append(entry.getValue() == null ? "" : entry.getValue());
        }
        // The app key follows the last pair with no separator.
        text.append(appKey == null ? "" : appKey);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // & 0xff keeps negative bytes from sign-extending. Each byte gives two hex digits, 32
            // in all.
            for (byte b : digest) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5.
            throw new IllegalStateException(e);
        }
    }
}
