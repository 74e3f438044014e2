package app.channel;

import app.config.remote.RemoteConfig;
import app.player.AppActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds GET requests against the remote base URL, sends device headers, and decrypts the JSON
 * reply. Asynchronous sends share a pool of 10 threads.
 */
public class ApiClient {
    public final AppActivity app;
    public final ExecutorService executorService = Executors.newFixedThreadPool(10);
    public interface ResponseListener {
        void onResponse(JSONObject response);
    }

    public ApiClient(AppActivity app) {
        this.app = app;
    }

    public Request newRequest(String path) {
        return new Request(path);
    }

    public final class Request {
        /**
         * The TreeMap keeps parameters sorted by name, so the query string comes out in key order
         * whatever the insertion order. Adding a name twice keeps only the last value.
         */
        public final TreeMap<String, String> params = new TreeMap();
        public JSONObject response = null;
        public final String path;

        private Request(String path) {
            this.path = path;
        }

        /**
         * Fire and forget: the result is only stored in response, and no one is notified.
         */
        public void send() {
            sendAsync(null);
        }

        public void sendAsync(ResponseListener responseListener) {
            ApiClient.this.executorService.execute(new RequestTask(responseListener));
        }

        /**
         * Runs on a fresh thread rather than the pool and blocks the caller until it ends. If the
         * caller is interrupted, the flag is restored and response is returned as it stands, which
         * may still be null.
         */
        public JSONObject sendAndWait() {
            Thread thread = new Thread(new RequestTask(null));
            thread.start();

            try {
                thread.join();
            } catch (InterruptedException interruptedException) {
                Thread.currentThread().interrupt();

            }

            return this.response;
        }

        public Request addParam(String name, int value) {
            addParam(name, Integer.toString(value));
            return this;
        }

        public Request addParam(String name, long value) {
            addParam(name, Long.toString(value));
            return this;
        }

        /**
         * A null name is ignored and a null value is sent as an empty string. Values are
         * URL-encoded as UTF-8 here, so params holds encoded text and must not be encoded again.
         * Names are not encoded.
         */
        public Request addParam(String name, String value) {
            if (name != null) {
                try {
                    if (value == null) {
                        value = "";
                    }
                    this.params.put(name, URLEncoder.encode(value, "UTF-8"));
                } catch (UnsupportedEncodingException unused) {

                }
            }
            return this;
        }

        public class RequestTask implements Runnable {
            public ResponseListener listener;

            public RequestTask(ResponseListener responseListener) {
                this.listener = responseListener;
            }

            @Override
            public void run() {
                StringBuilder builder = new StringBuilder(RemoteConfig.getBaseUrl());
                builder.append(Request.this.path);
                // The '?' is appended even with no parameters, so such a URL ends in "?".
                builder.append('?');
                Iterator<Map.Entry<String, String>> it = Request.this.params.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> entry = it.next();
                    builder.append(entry.getKey());
                    builder.append('=');
                    builder.append(entry.getValue());
                    if (it.hasNext()) {
                        builder.append('&');
                    }
                }
                // On any failure response keeps its previous value, which is null for a new
                // request. The listener below still runs.
                try {
                    Request.this.response = fetchJson(builder.toString());

                } catch (Exception e) {

                }
                // The listener runs on the worker thread, not the caller's thread.
                if (this.listener != null) {
                    this.listener.onResponse(Request.this.response);
                }
            }

            /**
             * Returns null when the status is not 200 or the body is empty. Throws on network,
             * decryption or JSON errors.
             */
            public final JSONObject fetchJson(String url) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                InputStream inputStream = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // The signature and device id headers are sent only when present. The token
                    // header is always sent.
                    if (ApiClient.this.app.account().apkSignatureHash != null) {
                        connection.setRequestProperty(RemoteConfig.signatureHeader, ApiClient.this.app.account().apkSignatureHash);
                    }
                    if (ApiClient.this.app.account().getDeviceId() != null) {
                        connection.setRequestProperty(RemoteConfig.deviceIdHeader, ApiClient.this.app.account().getDeviceId());
                    }
                    connection.setRequestProperty(RemoteConfig.tokenHeader, RemoteConfig.getToken());
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(10000);
                    connection.connect();
                    // Any other status leaves the buffer empty, so the method returns null without
                    // decrypting.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        inputStream = connection.getInputStream();
                        byte[] buffer = new byte[8192];
                        while (true) {
                            int read = inputStream.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            byteArrayOutputStream.write(buffer, 0, read);
                        }
                        inputStream.close();
                    }
                } catch (IOException e) {
                    // Only I/O failures are reported to the account as connection errors. Other
                    // throwables just close the stream and propagate.
                    ApiClient.this.app.account().onConnectionError();
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException iOException) {
                        }
                    }
                    throw e;
                } catch (Throwable th) {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException iOException) {
                        }
                    }
                    throw th;
                }
                byte[] body = byteArrayOutputStream.toByteArray();
                if (body.length == 0) {
                    return null;
                }
                // the response body is AES-encrypted JSON
                Key secretKey = RemoteConfig.getSecretKey();
                IvParameterSpec iv = RemoteConfig.getIv();
                // For AES/CBC the body must be a multiple of 16 bytes, or doFinal throws
                // IllegalBlockSizeException. doFinal also strips the PKCS5 padding.
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
                // The plaintext is decoded with the platform default charset.
                return new JSONObject(new String(cipher.doFinal(body)));
            }
        }
    }
}
