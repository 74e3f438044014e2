/*
 * Drives the device's authentication lifecycle against remote web services. A background
 * AuthenticationThread loops on the current AuthState. From INITIAL or ERROR it tries, in order,
 * an update check, a sync of the stored device id, a fresh registration and an activation request;
 * it then polls for activation or re-syncs every minute. The constructor gathers the identifiers
 * sent with these calls and keeps the device id in SharedPreferences. Callbacks from the app
 * change the state and notify authThreadRef, the monitor every thread wait uses, so the loop wakes
 * early; a separate HashPollThread polls a hash every three seconds until the server accepts or
 * rejects it.
 */
package app.channel;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import app.config.remote.RemoteConfig;
import app.epg.model.Announcement;
import app.player.AppActivity;
import br.com.teltania.iptv.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AuthManager {
  /**
   * Requests a hash once and stores it through the context. It then polls the retrieval service
   * until code 300 or code 400 ends the polling, or until stopHashThread clears polling.
   */
  public static class HashPollThread extends Thread {
    public final AuthManager owner;
    public String hash;
    /**
     * Cleared by run itself on a final answer, or by stopHashThread, which also notifies this
     * thread object to cut the 3 s wait short.
     */
    public boolean polling = true;

    public HashPollThread(AuthManager authManager) {
      owner = authManager;
    }

    @Override
    public void run() {
      // Call Hash Request Service
      int appStringId = R.string.loading_error;
      // Stays true unless a success status with code 200 yields a hash. A success with another
      // code switches the message to no_devices_available, while a null response, a non-success
      // status or malformed JSON keep loading_error.
      boolean error = true;
      JSONObject response = owner.context.getApiClient()
          .newRequest(RemoteConfig.hashRequestPath)
          .sendAndWait();
      if (null != response) {
        try {
          if ("success".equals(response.getString("status"))) {
            if (response.getInt("code") == 200) {
              hash = response.getJSONObject("data").getString("hash");
              owner.context.storeHash(hash);
              error = false;
            } else
              appStringId = R.string.no_devices_available;
          }
        } catch (JSONException e) { /* ignore */ }
      }

      // On failure the message is shown once and the thread ends without polling.
      if (error)
        owner.context.showMessage(appStringId);
      else
        while (polling) {
          try {
            synchronized (this) {
              // Waits on this thread object, the same monitor stopHashThread notifies, so a stop
              // wakes it before 3 s pass.
              wait(3000L);
            }
          } catch (InterruptedException e) { /* ignore */ }

          // Re-checked after the wait because stopHashThread may clear the flag during it; without
          // this check one more retrieval request would go out after a stop.
          if (polling) {
            // Call Hash Retrieval Service
            ApiClient.Request request = owner.context.getApiClient().newRequest(RemoteConfig.hashRetrievalPath);
            request.addParam("hash", hash);
            response = request.sendAndWait();
            if (null != response) {
              try {
                if ("success".equals(response.getString("status"))) {
                  // Any other code, a null response or bad JSON leaves polling on, so the next
                  // pass retries after another 3 s.
                  if (300 == response.getInt("code")) {
                    polling = false;
                    owner.context.onHashAccepted(hash);
                  } else if (400 == response.getInt("code")) {
                    polling = false;
                    owner.context.onHashRejected(hash);
                  }
                }
              } catch (JSONException ignore) {
              }
            }
          }
        }
    }
  }

  /**
   * Runs until stopAuthThread clears running, dispatching on owner.state on each pass. A state
   * change made inside one branch takes effect on the next pass, so the order of cases matters
   * less than what each branch sets.
   */
  public static class AuthenticationThread extends Thread {
    public boolean running = true;
    public AuthManager owner;

    public AuthenticationThread(AuthManager authManager) {
      super("AuthenticationThread");
      owner = authManager;
    }

    @Override
    public void run() {
      while (running)
        switch (owner.state) {
          case INITIAL:
          case ERROR:
            try {
              // The chain short-circuits. A reported update ends the pass, then a successful sync,
              // then a successful registration; activation is requested only when registration
              // gets a non-success status. Example: with no stored device id, syncDevice returns
              // false without a call, so registerDevice runs next.
              if (!checkForUpdate(owner))
                if (!syncDevice(owner))
                  if (!registerDevice(owner))
                    requestActivation(owner);
            } catch (AuthException e) {
              // All waits lock authThreadRef because every wake-up path (refresh, onMediaUnauthorized,
              // onMediaForbidden, onConnectionError, startAuthThread) calls notify on that same
              // object.
              synchronized (owner.authThreadRef) {
                try {
                  // Retries after 2 s on a null response or malformed JSON, or sooner if another
                  // path notifies.
                  owner.authThreadRef.wait(2000L);
                } catch (InterruptedException e2) { /* ignore */ }
              }
            }
            break;
          case WAITING:
            // The activation poll is bounded to 15 minutes (900000 ms) after the state last
            // changed. Past that, the state becomes STOPPED and the thread parks until notified.
            if (System.currentTimeMillis() - owner.stateChangedAt < 15 * 60 * 1000/*15 min*/) {
              synchronized (owner.authThreadRef) {
                try {
                  owner.authThreadRef.wait(5000L);
                } catch (InterruptedException e) { /* ignore */ }
              }
              // Checked again because stopAuthThread clears running and notifies while this wait
              // is in progress.
              if (running) {
                // Call Activation Request Retrieval Service
                JSONObject response = owner.context.getApiClient()
                    .newRequest(RemoteConfig.activationRetrievalPath)
                    .addParam("requestId", owner.requestId)
                    .sendAndWait();
                if (null != response) {
                  try {
                    if ("success".equals(response.getString("status"))) {
                      // Stays null for codes other than 200 and 401. setState ignores null, so the
                      // thread keeps polling in WAITING.
                      AuthState state = null;
                      int code;
                      if ((code = response.getInt("code")) == 200) {
                        // Code 200 means the activation went through. Local data is cleared before
                        // the new device id, logo, channel hash and message log id are applied.
                        owner.context.clearLocalData();
                        JSONObject data = response.getJSONObject("data");
                        owner.setDeviceId(data.getString("deviceId"));
                        owner.updatePartnerLogo(data.getString("partnerLogoHash"));
                        owner.context.getChannelLoader().refreshAsync(data.getString("channelsHash"));
                        owner.context.getMessageLoader().syncFromLogIdAsync(data.getInt("messageLogId"));
                        owner.hasHardwareAuth = data.getBoolean("hasHardwareAuthentication");
                        owner.setAccountName(data.getString("accountName"));
                        owner.setUsername(data.getString("username"));
                        owner.context.onAccountNameChanged(owner.accountName);
                        state = data.getBoolean("accountStatus")
                            ? AuthState.ACTIVE
                            : AuthState.INACTIVE;
                      } else if (code == 401) {
                        state = AuthState.INITIAL;
                      }
                      owner.setState(state);
                    }
                  } catch (JSONException ignore) {
                  }
                }
              }
            } else
              owner.setState(AuthState.STOPPED);
            break;
          case ACTIVE:
          case INACTIVE:
            try {
              // A successful sync waits a minute before the next one. A false result loops at
              // once, so a state change made inside syncDevice, such as the move to INITIAL, is
              // handled on the next pass.
              if (syncDevice(owner))
                synchronized (owner.authThreadRef) {
                  try {
                    owner.authThreadRef.wait(60 * 1000l);
                  } catch (InterruptedException e) { /* ignore */ }
                }
            } catch (AuthException e) {
              // A failed sync in these states backs off for a full minute, not the 2 s used in
              // INITIAL or ERROR.
              synchronized (owner.authThreadRef) {
                try {
                  owner.authThreadRef.wait(60 * 1000l);
                } catch (InterruptedException e2) { /* ignore */ }
              }
            }
            break;
          case UPDATING:
            // No service calls are made in this state; the pass ends and the loop checks the state
            // again.
            break;
          case STOPPED:
          default:
            // STOPPED waits with no timeout. Only a notify resumes it; while the state stays
            // STOPPED it parks again on the next pass.
            synchronized (owner.authThreadRef) {
              try {
                owner.authThreadRef.wait();
              } catch (InterruptedException e) { /* ignore */ }
            }
        }
    }
  }

  /**
   * An inner, non-static class, so instances are created as a.new AuthException(...). Thrown for a
   * null response or malformed JSON, it drives the thread's backoff waits.
   */
  public class AuthException extends Exception {
    public AuthException(String message) {
      super(message);
    }
  }

  /**
   * INITIAL and ERROR run the full check chain, WAITING polls the activation request, ACTIVE and
   * INACTIVE re-sync every minute, and STOPPED parks the thread.
   */
  public enum AuthState {
    INITIAL,
    UPDATING,
    ERROR,
    WAITING,
    ACTIVE,
    INACTIVE,
    STOPPED
  }

  /**
   * Serves both as the holder of the running thread, null when none runs, and as the lock and
   * wait/notify monitor for it.
   */
  public final AtomicReference<AuthenticationThread> authThreadRef = new AtomicReference<>();
  /**
   * Guarded by its own monitor, while the poll thread waits on itself, so stopping it needs both
   * locks.
   */
  public final AtomicReference<HashPollThread> hashThreadRef = new AtomicReference<>();
  public final AppActivity context;
  public final String releaseId;
  public final int versionCode;
  public final String versionName;
  public final String deviceBrand;
  public final String deviceModel;
  public final String cpuSerialNumber;
  public final String macAddress;
  public final String apkSignatureHash;
  public final SharedPreferences prefs;
  public boolean hasHardwareAuth;
  public String accountName;
  public String username;
  /**
   * Null until startAuthThread or a callback sets it. The thread's switch reads it on every pass.
   */
  public AuthState state;
  public String requestId;
  /**
   * Reset only on a real transition in setState; it bounds the 15-minute WAITING window.
   */
  public long stateChangedAt;
  /**
   * Together with errorCount, it counts bursts of connection errors in onConnectionError.
   */
  public long lastErrorTime;
  public int errorCount = 0;
  /**
   * Set by checkForUpdate or syncDevice and read by applyUpdate, which does nothing while it is
   * null.
   */
  public String updateUrl;

  public AuthManager(AppActivity context) {
    this.context = context;
    // Collect device properties
    String deviceBrand;
    String deviceModel;
    String releaseId;
    String cpuSerialNumber;
    String macAddress;
    String apkSignatureHash;
    int versionCode;
    String versionName;
    // If the package lookup fails, the release id and version name fall back to "" and the version
    // code to 0.
    PackageInfo packageInfo = null;
    try {
      packageInfo = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) { /* ignore */ }
    if (null != packageInfo) {
      // Takes the first three characters of versionName, e.g. "2.5.1" gives "2.5".
      releaseId = packageInfo.versionName.substring(0, 3);
      versionCode = packageInfo.versionCode;
      versionName = packageInfo.versionName;
    } else {
      releaseId = "";
      versionCode = 0;
      versionName = "";
    }
    deviceBrand = android.os.Build.BRAND;
    deviceModel = android.os.Build.MODEL;
    // CPU Serial Number
    Pattern p = Pattern.compile("^\\s*serial\\s*:\\s*(\\S+)\\s*$", Pattern.CASE_INSENSITIVE);
    try {
      Matcher m = null;
      // Matches a line such as "Serial : ABC123" case-insensitively and captures the token after
      // the colon. A missing file or no matching line gives "".
      Scanner s = new Scanner(new File("/proc/cpuinfo"));
      // m stays set only when a matching line was found
      while (s.hasNextLine() && !(m = p.matcher(s.nextLine())).find())
        m = null;
      s.close();
      cpuSerialNumber = null != m ? m.group(1) : "";
    } catch (FileNotFoundException e) {
      cpuSerialNumber = "";
    }

    // Get MAC Address
    byte[] macAddressByte = null;
    try {
      byte[] macEth0 = null;
      byte[] macWlan0 = null;
      // eth0 is preferred over wlan0. Neither interface, or any exception, leaves macAddress null
      // rather than "".
      for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces()))
        if (nif.getName().equalsIgnoreCase("eth0"))
          macEth0 = nif.getHardwareAddress();
        else if (nif.getName().equalsIgnoreCase("wlan0"))
          macWlan0 = nif.getHardwareAddress();
      macAddressByte = null != macEth0 ? macEth0 : macWlan0;

      if (null != macAddressByte) {
        StringBuilder res = new StringBuilder();
        // Formats each byte as two uppercase hex digits with no separators, e.g. bytes 0x0A and
        // 0x1B give "0A1B".
        for (byte b : macAddressByte)
          res.append(String.format("%02X", b));
        macAddress = res.toString();
      } else
        macAddress = null;
    } catch (Exception e) {
      macAddress = null;
    }

    try {
      PackageInfo chk = null;
      PackageManager pm = context.getPackageManager();
      // The signer digest is read only on API 28 and up, and only when exactly one signer exists.
      // The "SHA" algorithm is SHA-1, Base64-encoded with no line wrapping; every other path gives
      // "".
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        chk = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        if (chk.signingInfo.getApkContentsSigners().length == 1)
          apkSignatureHash = Base64.encodeToString(
              MessageDigest.getInstance("SHA")
                  .digest(chk.signingInfo.getApkContentsSigners()[0].toByteArray()), Base64.NO_WRAP);
        else
          apkSignatureHash = "";
      } else {
        apkSignatureHash = "";
      }
    } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException | NoSuchFieldError e) {
      apkSignatureHash = "";
    }
    this.releaseId = releaseId;
    this.versionCode = versionCode;
    this.versionName = versionName;
    this.deviceBrand = deviceBrand;
    this.deviceModel = deviceModel;
    this.cpuSerialNumber = cpuSerialNumber;
    this.macAddress = macAddress;
    this.apkSignatureHash = apkSignatureHash;
    // Mode 0 opens the "Authentication" preferences privately; the device id and the partner logo
    // hash live here.
    prefs = context.getSharedPreferences("Authentication", 0);
    // Migrates a device id from the older "auth" preferences, preferring deviceId over session_id.
    // The old file is cleared whether or not a value was found.
    if (null == getDeviceId()) {
      // Transfer deviceId from the older preferences
      SharedPreferences oldPrefs = context.getSharedPreferences("auth", 0);
      String str = oldPrefs.getString("deviceId", null);
      if (null == str)
        str = oldPrefs.getString("session_id", null);
      if (null != str)
        setDeviceId(str);
      oldPrefs.edit().clear().apply();
    }
  }

  /**
   * Returns true only when the server reports an update; updateUrl is then stored and applyUpdate
   * moves the state to UPDATING. A non-success status returns false, while a null response or a
   * missing field throws AuthException.
   */
  public static boolean checkForUpdate(AuthManager a) throws AuthException {
    boolean result = false;
    JSONObject response = a.context.getApiClient()
        .newRequest(RemoteConfig.checkUpdatePath)
        .addParam("releaseId", a.releaseId)
        .addParam("versionCode", a.versionCode)
        .addParam("deviceBrand", a.deviceBrand)
        .addParam("deviceModel", a.deviceModel)
        .addParam("apiLevel", android.os.Build.VERSION.SDK_INT)
        .sendAndWait();
    if (null != response) {
      try {
        if ("success".equals(response.getString("status")) && response.getJSONObject("data").getBoolean("update")) {
          result = true;
          a.updateUrl = response.getJSONObject("data").getString("packageURL");
          a.applyUpdate();
        }
      } catch (JSONException ex) {
        throw a.new AuthException(ex.getMessage());
      }
    } else
      throw a.new AuthException("Web service response is null");
    return result;
  }

  /**
   * Without a stored device id, returns false and makes no call. A success with code 200 applies
   * the account data and returns true. A success with any other code clears the device id and logo
   * and returns false. A non-success status also returns false, with nothing changed.
   */
  public static boolean syncDevice(AuthManager a) throws AuthException {
    // Call Device Sync Service
    boolean result = false;
    if (null != a.getDeviceId()) {
      JSONObject response = a.context.getApiClient()
          .newRequest(RemoteConfig.deviceSyncPath)
          .addParam("releaseId", a.releaseId)
          .addParam("versionCode", a.versionCode)
          .addParam("apiLevel", android.os.Build.VERSION.SDK_INT)
          .addParam("macAddress", a.macAddress)
          .addParam("cpuSerialNumber", a.cpuSerialNumber)
          .addParam("deviceBrand", a.deviceBrand)
          .addParam("deviceModel", a.deviceModel)
          .sendAndWait();
      if (null != response) {
        try {
          if ("success".equals(response.getString("status"))) {
            if (response.getInt("code") == 200) {
              JSONObject data = response.getJSONObject("data");
              if (data.getBoolean("update")) {
                a.updateUrl = data.getString("packageURL");
                // Example: an optional update while ACTIVE only shows the prompt and the sync
                // continues, while the same update in any other state installs at once.
                if (data.getBoolean("forceUpdate") || !AuthState.ACTIVE.equals(a.state)) {
                  a.applyUpdate();
                  return true;
                }
                a.context.showUpdatePrompt();
              }
              a.hasHardwareAuth = data.getBoolean("hasHardwareAuthentication");
              a.setAccountName(data.getString("accountName"));
              a.setUsername(data.getString("username"));
              a.context.onAccountNameChanged(a.accountName);
              a.updatePartnerLogo(data.getString("partnerLogoHash"));
              a.context.getChannelLoader().refreshAsync(data.getString("channelsHash"));
              a.context.getMessageLoader().syncFromLogIdAsync(data.getInt("messageLogId"));
              a.setState(data.getBoolean("accountStatus") ? AuthState.ACTIVE : AuthState.INACTIVE);
              result = true;
            } else {
              // Clear data, redirect to Registration and Authentication
              a.setDeviceId((String) null);
              a.updatePartnerLogo((String) null);
              a.setState(AuthState.INITIAL);
            }
          }
        } catch (JSONException ex) {
          throw a.new AuthException(ex.getMessage());
        }
      } else
        throw a.new AuthException("Web service response is null");
    }
    return result;
  }

  /**
   * Returns true on a success status. Any other status returns false, which lets the chain fall
   * through to requestActivation; local data is cleared before the new identity is stored.
   */
  public static boolean registerDevice(AuthManager a) throws AuthException {
    // Call Device Registration Service
    boolean result = false;
    JSONObject response = a.context.getApiClient()
        .newRequest(RemoteConfig.deviceRegistrationPath)
        .addParam("macAddress", a.macAddress)
        .addParam("cpuSerialNumber", a.cpuSerialNumber)
        .addParam("deviceBrand", a.deviceBrand)
        .addParam("deviceModel", a.deviceModel)
        .sendAndWait();
    if (null != response) {
      try {
        if ("success".equals(response.getString("status"))) {
          // Clear data, redirect to Authentication
          a.context.clearLocalData();
          JSONObject data = response.getJSONObject("data");
          a.setDeviceId(data.getString("deviceId"));
          a.updatePartnerLogo(data.getString("partnerLogoHash"));
          a.context.getChannelLoader().refreshAsync(data.getString("channelsHash"));
          a.context.getMessageLoader().syncFromLogIdAsync(data.getInt("messageLogId"));
          a.hasHardwareAuth = data.getBoolean("hasHardwareAuthentication");
          a.setAccountName(data.getString("accountName"));
          a.setUsername(data.getString("username"));
          a.context.onAccountNameChanged(a.accountName);
          a.setState(data.getBoolean("accountStatus")
              ? AuthState.ACTIVE
              : AuthState.INACTIVE);
          result = true;
        }
      } catch (JSONException ex) {
        throw a.new AuthException(ex.getMessage());
      }
    } else
      throw a.new AuthException("Web service response is null");
    return result;
  }

  /**
   * Stores requestId for the WAITING poll. The move to WAITING also stamps stateChangedAt, which
   * starts the 15-minute window.
   */
  public static void requestActivation(AuthManager a) throws AuthException {
    // Call Activation Request Service
    JSONObject response = a.context.getApiClient()
        .newRequest(RemoteConfig.activationRequestPath)
        .addParam("macAddress", a.macAddress)
        .addParam("cpuSerialNumber", a.cpuSerialNumber)
        .addParam("deviceBrand", a.deviceBrand)
        .addParam("deviceModel", a.deviceModel)
        .sendAndWait();
    if (null != response) {
      try {
        if ("success".equals(response.getString("status"))) {
          a.requestId = response.getJSONObject("data").getString("requestId");
          a.setState(AuthState.WAITING);
        }
      } catch (JSONException ex) {
        throw a.new AuthException(ex.getMessage());
      }
    } else
      throw a.new AuthException("Web service response is null");
  }

  /**
   * Clears running and notifies, so the thread leaves its wait and exits. A service call already
   * under way finishes first. Nulling the reference lets startAuthThread create a fresh thread
   * later.
   */
  public void stopAuthThread() {
    synchronized (authThreadRef) {
      if (null != authThreadRef.get()) {
        authThreadRef.get().running = false;
        authThreadRef.notify();
        authThreadRef.set(null);
      }
    }
  }

  public void stopHashThread() {
    synchronized (hashThreadRef) {
      if (null != hashThreadRef.get()) {
        hashThreadRef.get().polling = false;
        // HashPollThread waits on itself, so the notify must hold that object's monitor, not
        // hashThreadRef's.
        synchronized (hashThreadRef.get()) {
          hashThreadRef.get().notify();
        }
        hashThreadRef.set(null);
      }
    }
  }

  /**
   * Starts at most one poll thread; a call while one is running is ignored.
   */
  public void requestActivationCode() {
    synchronized (hashThreadRef) {
      if (null == hashThreadRef.get()) {
        hashThreadRef.set(new HashPollThread(this));
        hashThreadRef.get().start();
      }
    }
  }

  /**
   * Synchronized on this AuthManager. Null and unchanged states are ignored, so the timestamp and
   * onAuthStateChanged fire only on a real transition; e.g. the minute-by-minute ACTIVE sync
   * neither resets the timer nor calls the context.
   */
  public final synchronized void setState(AuthState state) {
    if (null != state && !state.equals(this.state)) {
      this.state = state;
      stateChangedAt = System.currentTimeMillis();
      context.onAuthStateChanged(state);
    }
  }

  public final void setAccountName(String accountName) {
    // Keeps the previous value when the server sends the text "null".
    if (null != accountName && !accountName.equals("null"))
      this.accountName = accountName;
  }

  public final void onChangePasswordResponse(JSONObject response) {
    // Code stays 0 for a null response, a non-success status or bad JSON, so handleResultCode is
    // called exactly once either way.
    int code = 0;
    if (null != response) {
      try {
        if ("success".equals(response.getString("status"))) {
          code = response.getInt("code");
        }
      } catch (JSONException ignore) {
      }
      context.handleResultCode(code);
    } else {
      context.handleResultCode(code);
    }
  }

  public String getDeviceId() {
    return prefs.getString("deviceId", null);
  }

  public final void setDeviceId(String str) {
    // Passing null removes the key, so getDeviceId then returns null.
    prefs.edit().putString("deviceId", str).apply();
  }

  /**
   * Applies the identity the same way as registerDevice, but reports failure through
   * showDeviceError instead of throwing.
   */
  public final void handleDeviceResponse(JSONObject response) {
    boolean ok = false;
    if (null != response) {
      try {
        if ("success".equals(response.getString("status"))) {
          // Clear data, redirect to Registration and Authentication
          context.clearLocalData();
          JSONObject data = response.getJSONObject("data");
          setDeviceId(data.getString("deviceId"));
          updatePartnerLogo(data.getString("partnerLogoHash"));
          context.getChannelLoader().refreshAsync(data.getString("channelsHash"));
          context.getMessageLoader().syncFromLogIdAsync(data.getInt("messageLogId"));
          hasHardwareAuth = data.getBoolean("hasHardwareAuthentication");
          setAccountName(data.getString("accountName"));
          setUsername(data.getString("username"));
          context.onAccountNameChanged(accountName);
          setState(data.getBoolean("accountStatus")
              ? AuthState.ACTIVE
              : AuthState.INACTIVE);
          ok = true;
        }
      } catch (JSONException ignore) {
      }
    }
    if (!ok)
      context.showDeviceError();
  }

  /**
   * Forces INACTIVE and wakes the thread, which in that state syncs at once.
   */
  public void onMediaForbidden() {
    synchronized (authThreadRef) {
      setState(AuthState.INACTIVE);
      authThreadRef.notify();
    }
  }

  public final synchronized void updatePartnerLogo(String hash) {
    String key = "partnerLogoHash";
    File image = new File(context.getFilesDir(), "partner_logo.png");
    // Downloads again when the stored hash differs, or when the hash is non-empty but the file is
    // missing. Example: stored "x", new "x", file present does nothing; stored "x", new "y"
    // deletes the file first. If the delete fails, nothing changes.
    if (!prefs.getString(key, "").equals(hash) || (hash.length() > 0 && !image.exists()))
      if (!image.exists() || image.delete()) {
        // The key is removed and the UI refreshed before the download, so a failed download leaves
        // no hash and the next call retries.
        prefs.edit().remove(key).apply();
        context.updatePartnerLogo();
        new Thread(() -> {
          try {
            // Sends the signature, device id and token headers, with a 5 s connect and a 10 s read
            // timeout. A non-200 answer stores nothing.
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(RemoteConfig.getBaseUrl() + RemoteConfig.partnerLogoPath).openConnection();
            urlConnection.setRequestProperty(RemoteConfig.signatureHeader, apkSignatureHash);
            urlConnection.setRequestProperty(RemoteConfig.deviceIdHeader, getDeviceId());
            urlConnection.setRequestProperty(RemoteConfig.tokenHeader, RemoteConfig.getToken());
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(10000);
            if (urlConnection.getResponseCode() == 200) {
              InputStream in = urlConnection.getInputStream();
              FileOutputStream fout = new FileOutputStream(image);
              byte[] buffer = new byte[8192];
              int bufferLength;
              while ((bufferLength = in.read(buffer, 0, buffer.length)) != -1)
                fout.write(buffer, 0, bufferLength);
              in.close();
              fout.flush();
              fout.close();
              // The hash is stored only after the file is fully written and closed, so a stored
              // hash implies a complete file.
              prefs.edit().putString(key, hash).apply();
              context.updatePartnerLogo();
            }
          } catch (IOException ignore) {
          }
        }, "PartnerLogoThread").start();
      }
  }

  /**
   * Acts only on a success status: it clears local data, resets to INITIAL and wakes the thread so
   * the check chain runs again.
   */
  public final void onLogoutResponse(JSONObject response) {
    try {
      if (null != response && "success".equals(response.getString("status"))) {
        // Clear data, redirect to Registration and Authentication
        context.clearLocalData();
        synchronized (authThreadRef) {
          setState(AuthState.INITIAL);
          authThreadRef.notify();
        }
      }
    } catch (JSONException ignore) {
    }
  }

  public void onMediaUnauthorized() {
    synchronized (authThreadRef) {
      // Moving to INITIAL and notifying makes the thread rerun the full check chain right away.
      setState(AuthState.INITIAL);
      authThreadRef.notify();
    }
  }

  public final void setUsername(String username) {
    if (null != username && !username.equals("null"))
      this.username = username;
  }

  /**
   * Code 200 applies the returned identity. Code 500 turns the top-level records into
   * Announcements. Other success codes pass their code to showError, while a non-success status, a
   * null response or bad JSON show error 0.
   */
  public final void handleLookupResponse(JSONObject response) {
    if (null != response) {
      try {
        if ("success".equals(response.getString("status"))) {
          int code = response.getInt("code");
          if (code == 200) {
            // Clear data, redirect to Registration and Authentication
            context.clearLocalData();
            JSONObject data = response.getJSONObject("data");
            setDeviceId(data.getString("deviceId"));
            updatePartnerLogo(data.getString("partnerLogoHash"));
            context.getChannelLoader().refreshAsync(data.getString("channelsHash"));
            context.getMessageLoader().syncFromLogIdAsync(data.getInt("messageLogId"));
            hasHardwareAuth = data.getBoolean("hasHardwareAuthentication");
            setAccountName(data.getString("accountName"));
            setUsername(data.getString("username"));
            context.onAccountNameChanged(accountName);
            setState(data.getBoolean("accountStatus")
                ? AuthState.ACTIVE
                : AuthState.INACTIVE);
          } else if (code == 500) {
            List<Announcement> announcements = new ArrayList<>();
            JSONArray array = response.getJSONArray("records");
            for (int i = 0; i < array.length(); i++) {
              JSONObject json = array.getJSONObject(i);
              announcements.add(new Announcement(
                  json.getString("id"),
                  json.getString("brand"),
                  json.getString("model"),
                  json.getString("macAddress"),
                  new Date(json.getLong("insertion")),
                  json.getBoolean("hasHardwareAuthentication")));
            }
            context.showAnnouncements(announcements);
          } else
            context.showError(code);
        } else
          context.showError(0);
      } catch (JSONException e) {
        context.showError(0);
      }
    } else
      context.showError(0);
  }

  public void onConnectionError() {
    synchronized (authThreadRef) {
      // Errors more than 5 s after the previous one reset the count. Example: errors at 0, 2, 4
      // and 6 s count 1 to 4, and the fourth sets ERROR; a further error at 12 s starts again at
      // 1.
      if (lastErrorTime + 5 * 1000 /*5 sec*/ < System.currentTimeMillis())
        errorCount = 0;
      errorCount++;
      lastErrorTime = System.currentTimeMillis();
      if (errorCount > 3) {
        setState(AuthState.ERROR);
        authThreadRef.notify();
      }
    }
  }

  public void onMediaUnavailable() {
    // The server had no stream for the item; a sync now brings any changed channel list.
    refresh();
  }

  public void startAuthThread() {
    // The state must be set before the thread first reads it, because the switch needs a non-null
    // value.
    if (null == state || AuthState.STOPPED.equals(state))
      setState(AuthState.INITIAL);
    synchronized (authThreadRef) {
      // Either starts a new thread or wakes the existing one from its current wait.
      if (null == authThreadRef.get()) {
        authThreadRef.set(new AuthenticationThread(this));
        authThreadRef.get().start();
      } else
        authThreadRef.notify();
    }
  }

  public void applyUpdate() {
    if (null != updateUrl) {
      // UPDATING makes the thread's loop skip all service calls.
      setState(AuthState.UPDATING);
      context.startUpdateDownload();
    }
  }

  /**
   * Only wakes the thread. What follows depends on the state: ACTIVE and INACTIVE sync at once,
   * WAITING polls early, and STOPPED parks again.
   */
  public void refresh() {
    synchronized (authThreadRef) {
      authThreadRef.notify();
    }
  }
}
