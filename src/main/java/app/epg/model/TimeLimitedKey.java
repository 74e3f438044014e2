/*
 * Reads a JSON array into a token, a validity window, a payload, an IV and an AES key; index 1 is
 * not read. isValidNow checks the current time against the window.
 */
package app.epg.model;

import android.util.Base64;

import java.security.Key;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;

public class TimeLimitedKey {
    public final String token;
    public final long startTime;
    public final long endTime;
    public final String payload;
    public final IvParameterSpec iv;
    public final Key secretKey;

    public TimeLimitedKey(JSONArray cryptoParams) throws JSONException {
        // getString and getLong throw JSONException when an index is absent or cannot be
        // converted, so a short array fails construction.
        token = cryptoParams.getString(0);
        startTime = cryptoParams.getLong(2);
        endTime = cryptoParams.getLong(3);
        payload = cryptoParams.getString(4);
        // Flag 0 is Base64.DEFAULT; the decoded bytes become the IV.
        iv = new IvParameterSpec(Base64.decode(cryptoParams.getString(5), 0));
        secretKey = new SecretKeySpec(Base64.decode(cryptoParams.getString(6), 0), "AES");
    }

    // Start and end times are compared in epoch seconds.
    public boolean isValidNow() {
        long now = System.currentTimeMillis() / 1000;
        // Both ends are inclusive, so a key is still valid during its end second.
        return startTime <= now && endTime >= now;
    }
}
