package app.config.remote;

import app.epg.model.TimeLimitedKey;

import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.spec.IvParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The operator's server: its paths, header names and crypto parameters. The base URL and the key
 * sets are settings read from remote.properties beside this class.
 */
public final class RemoteConfig {
    public static final String checkUpdatePath = "device/update";
    public static final String deviceSyncPath = "device/sync";
    public static final String deviceRegistrationPath = "device/register";
    public static final String activationRequestPath = "device/activation/request";
    public static final String activationRetrievalPath = "device/activation/retrieve";
    public static final String activationEndpoint = "device/activation/hash";
    public static final String loginEndpoint = "device/login";
    public static final String hashRequestPath = "device/hash/request";
    public static final String hashRetrievalPath = "device/hash/retrieve";
    public static final String errorReportEndpoint = "device/error";
    public static final String partnerLogoPath = "partner/logo";
    public static final String devicesEndpoint = "account/devices";
    public static final String channelsRequest = "channel/list";
    public static final String epgRequest = "channel/epg";
    public static final String channelIconsPath = "channel/icon";
    public static final String CHANNEL_STREAM = "channel/stream";
    public static final String LIST_RECORDINGS = "recording/list";
    public static final String RECORDING_STREAM = "recording/stream";
    public static final String RECORDING_POSITION = "recording/position";
    public static final String REMOVE_RECORDING = "recording/remove";
    public static final String messageLogPath = "message/log";
    public static final String messageGetPath = "message/get";
    public static final String messageReadPath = "message/read";

    public static final String signatureHeader = "X-Signature";
    public static final String deviceIdHeader = "X-Device";
    public static final String tokenHeader = "X-Token";

    /** The key set valid now; cleared to pick the next one. */
    public static final AtomicReference<TimeLimitedKey> cachedConfig = new AtomicReference<>();

    private static final Properties settings = new Properties();

    static {
        // Runs once, on first use of the class. A missing file or a failed read leaves the class
        // unusable for the rest of the process.
        try (InputStream in = RemoteConfig.class.getResourceAsStream("remote.properties")) {
            settings.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The base URL that every path is appended to. */
    public static String getBaseUrl() {
        // Null when the file has no baseUrl entry.
        return settings.getProperty("baseUrl");
    }

    /**
     * Each getter calls current() on its own, so token, key and IV read in separate calls can come
     * from different sets if a window ends between the calls. To keep them together, read the
     * fields of one current() result.
     */
    public static String getToken() {
        return current().token;
    }

    public static Key getSecretKey() {
        return current().secretKey;
    }

    public static IvParameterSpec getIv() {
        return current().iv;
    }

    /** Keeps the key set valid now in cachedConfig, taking it from the settings when needed. */
    public static TimeLimitedKey current() {
        // There is no lock. Two threads may both scan the sets, and the later store wins. Each
        // stores a set valid at the time it checked.
        TimeLimitedKey key = cachedConfig.get();
        if (key != null && key.isValidNow()) {
            return key;
        }
        try {
            // "keys" is a JSON array of arrays, one per TimeLimitedKey. The first set valid now
            // wins, so where windows overlap, the order in the file decides.
            JSONArray sets = new JSONArray(settings.getProperty("keys"));
            for (int i = 0; i < sets.length(); i++) {
                key = new TimeLimitedKey(sets.getJSONArray(i));
                if (key.isValidNow()) {
                    cachedConfig.set(key);
                    return key;
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // Reached when the array is empty or no set's window covers now.
        throw new IllegalStateException("no key set valid now");
    }
}
