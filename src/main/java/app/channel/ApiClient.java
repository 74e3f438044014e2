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

public class ApiClient {
    public final AppActivity app;
    public final ExecutorService executorService = Executors.newFixedThreadPool(10);
    public interface ResponseListener {
        void onResponse(JSONObject response);
    }

    public ApiClient(AppActivity app) {
        this.app = app;
    }

    public Request newRequest(String str) {
        return new Request(str);
    }

    public final class Request {
        public final TreeMap<String, String> params = new TreeMap();
        public JSONObject response = null;
        public final String path;

        private Request(String str) {
            this.path = str;
        }

        public void send() {
            sendAsync(null);
        }

        public void sendAsync(ResponseListener responseListener) {
            ApiClient.this.executorService.execute(new RequestTask(responseListener));
        }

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

        public Request addParam(String str, int i) {
            addParam(str, Integer.toString(i));
            return this;
        }

        public Request addParam(String str, long j) {
            addParam(str, Long.toString(j));
            return this;
        }

        public Request addParam(String str, String str2) {
            if (str != null) {
                try {
                    if (str2 == null) {
                        str2 = "";
                    }
                    this.params.put(str, URLEncoder.encode(str2, "UTF-8"));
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
                try {
                    Request.this.response = fetchJson(builder.toString());

                } catch (Exception e) {

                }
                ResponseListener responseListener = this.listener;
                if (responseListener != null) {
                    responseListener.onResponse(Request.this.response);
                }
            }

            public final JSONObject fetchJson(String str) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                InputStream inputStream = null;
                try {
                    HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(str).openConnection();
                    if (ApiClient.this.app.account().apkSignatureHash != null) {
                        httpURLConnection.setRequestProperty(RemoteConfig.apiSignatureHeader, ApiClient.this.app.account().apkSignatureHash);
                    }
                    if (ApiClient.this.app.account().getDeviceId() != null) {
                        httpURLConnection.setRequestProperty(RemoteConfig.apiDeviceHeader, ApiClient.this.app.account().getDeviceId());
                    }
                    httpURLConnection.setRequestProperty(RemoteConfig.apiTokenHeader, RemoteConfig.getToken());
                    httpURLConnection.setConnectTimeout(5000);
                    httpURLConnection.setReadTimeout(10000);
                    httpURLConnection.connect();
                    if (httpURLConnection.getResponseCode() == 200) {
                        inputStream = httpURLConnection.getInputStream();
                        byte[] bArr = new byte[8192];
                        while (true) {
                            int read = inputStream.read(bArr);
                            if (read == -1) {
                                break;
                            }
                            byteArrayOutputStream.write(bArr, 0, read);
                        }
                        inputStream.close();
                    }
                } catch (IOException e) {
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
                byte[] toByteArray = byteArrayOutputStream.toByteArray();
                if (toByteArray.length == 0) {
                    return null;
                }
                // the response body is AES-encrypted JSON
                Key secretKey = RemoteConfig.getSecretKey();
                IvParameterSpec iv = RemoteConfig.getIv();
                Cipher instance = Cipher.getInstance("AES/CBC/PKCS5Padding");
                instance.init(2, secretKey, iv);
                return new JSONObject(new String(instance.doFinal(toByteArray)));
            }
        }
    }
}
