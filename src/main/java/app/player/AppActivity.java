package app.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.channel.ApiClient;
import app.channel.AuthManager;
import app.channel.ChannelLoader;
import app.channel.MessageLoader;
import app.config.remote.RemoteConfig;
import app.epg.model.Announcement;
import app.player2.ParentalControl;
import app.player2.PlayerController;

import br.com.teltania.core.persistence.DatabaseHelper;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * Base for the player screens. It builds the shared helpers in onCreate, installs a crash reporter
 * and keeps the window full-screen while started. Subclasses supply the UI callbacks.
 */
public abstract class AppActivity extends AppCompatActivity {

    public DatabaseHelper databaseHelper;

    public AuthManager authManager;
    public MessageLoader messageLoader;
    public ChannelLoader channelLoader;
    public ApiClient apiClient;
    public ParentalControl parentalControl;
    public VideoFragment videoFragment;

    /**
     * Envia dados do diagnóstico remoto sobre exceção não pega pela aplicação.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler reads apiClient and authManager only when an exception arrives, so both must
        // be assigned by then.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            PackageInfo info = null;
            try {
                info = getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            final String releaseId;
            final int versionCode;
            if (info != null) {
                // Keeps only the first three characters of versionName, e.g. "2.7.1" becomes
                // "2.7".
                releaseId = info.versionName.substring(0, 3);
                versionCode = info.versionCode;
            } else {
                // An empty release id and version code 0 are sent when the package info could not
                // be read.
                releaseId = "";
                versionCode = 0;
            }
            StringBuilder content = new StringBuilder();
            content.append(e.getClass().getCanonicalName());
            content.append(' ');
            content.append(e.getMessage());
            content.append('\n');
            for (StackTraceElement line : e.getStackTrace()) {
                content.append(line.toString());
                content.append('\n');
            }

            // send report
            ApiClient.Request request = apiClient.newRequest(RemoteConfig.errorReportEndpoint);
            request.addParam("macAddress", authManager.macAddress);
            request.addParam("cpuSerialNumber", authManager.cpuSerialNumber);
            request.addParam("deviceBrand", authManager.deviceBrand);
            request.addParam("deviceModel", authManager.deviceModel);
            request.addParam("apiLevel", Build.VERSION.SDK_INT);
            request.addParam("versionCode", versionCode);
            request.addParam("content", content.toString());
            request.addParam("releaseId", releaseId);
            // Blocks until the report is sent, because the process is ended right after with exit
            // status 2.
            request.sendAndWait();
            System.exit(2);
        });
        databaseHelper = DatabaseHelper.build(this);
        apiClient = new ApiClient(this);
        authManager = new AuthManager(this);
        messageLoader = new MessageLoader(this);
        channelLoader = new ChannelLoader(this);
        parentalControl = new ParentalControl(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The default handler is process-wide and refers to this activity. Clearing it stops later
        // crashes from reporting through a destroyed activity.
        Thread.setDefaultUncaughtExceptionHandler(null);
        channelLoader.stopLoading();
        Glide.get(this).clearMemory();
        RemoteConfig.cachedConfig.set(null);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // hide all system bars
        final int uiOptions;
        // The immersive flags need API 19. Older platforms get the same set without them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE |
                    View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            uiOptions =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        // Reapplied each time the activity starts, not only once in onCreate.
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        // register HDMI receiver
        registerReceiver(hdmiReceiver, new IntentFilter("android.intent.action.HDMI_PLUGGED"));
        // register time change receiver
        final IntentFilter timeReceiverFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
        // TIME_TICK arrives only once a minute. Manual clock and time zone changes need their own
        // actions to refresh at once.
        timeReceiverFilter.addAction(Intent.ACTION_TIME_CHANGED);
        timeReceiverFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        registerReceiver(timeReceiver, timeReceiverFilter);
        // Called directly once so the shown time is current without waiting for the first tick.
        onTimeChanged();
        authManager.startAuthThread();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with the registrations in onStart. Unregistering a receiver that is not
        // registered throws, so both sides must stay in matching callbacks.
        unregisterReceiver(hdmiReceiver);
        unregisterReceiver(timeReceiver);
    }

    public abstract int launchChannelId();

    /**
     * Click handler taking the clicked View; it restarts the authentication thread.
     */
    public void continueWaiting(final View view) {
        account().startAuthThread();
    }

    public abstract void onSessionExpired();

    /**
     * Shows greeting.
     * @param name name to show
     */
    public abstract void onAccountNameChanged(String name);

    /**
     * Shows the login error message.
     *
     * @param messageId the message to show
     */
    public abstract void showError(int messageId);

    public abstract void onMessagesChanged();

    /**
     * Callback method for state updates.
     *
     * @param state the state to display
     */
    public abstract void onAuthStateChanged(AuthManager.AuthState state);

    /**
     * Callback method for the password change result.
     *
     * @param returnCode the code the server returned for the change
     */
    public abstract void handleResultCode(int returnCode);

    public abstract void showPlayerMessage(final String text);

    public abstract void showPlayerAlert(final String text);

    public abstract void showPlayerStatus(final String text);

    public abstract void setPlayerVolume(int volume);

    public abstract void showAnnouncements(List<Announcement> devices);

    public abstract void onVideoTapped();

    public abstract void updatePartnerLogo();

    public abstract void onTimeChanged();

    public abstract void exitVideo();

    /**
     * Null until a subclass calls setVideoFragment. Callers below check for null before use.
     */
    public final VideoFragment getVideoFragment() {
        return videoFragment;
    }

    public final DatabaseHelper getDatabase() {
        return databaseHelper;
    }

    public final AuthManager account() {
        return authManager;
    }

    public final MessageLoader getMessageLoader() {
        return messageLoader;
    }

    public final ChannelLoader getChannelLoader() {
        return channelLoader;
    }

    public final ApiClient getApiClient() {
        return apiClient;
    }

    public final ParentalControl parentalControl() {
        return parentalControl;
    }

    public void setVideoFragment(final VideoFragment videoFragment) {
        this.videoFragment = videoFragment;
    }

    public abstract void showUpdatePrompt();

    public abstract void startUpdateDownload();

    public abstract void clearLocalData();

    public abstract void showDeviceError();

    /**
     * Shows the device-link code as a QR code. Called from the hash thread, so the work is
     * posted to the fragment's handler; the same holds for the three callbacks below.
     *
     * @param hash the code to show
     */
    public void storeHash(final String hash) {
        final VideoFragment videoFragment = getVideoFragment();
        if (videoFragment != null) {
            videoFragment.handler.post(() -> videoFragment.showDeviceQrCode(hash));
        }
    }

    public void onHashAccepted(final String hash) {
        final VideoFragment videoFragment = getVideoFragment();
        if (videoFragment != null) {
            videoFragment.handler.post(() -> videoFragment.onDeviceLinked(hash));
        }
    }

    public void onHashRejected(final String hash) {
        final VideoFragment videoFragment = getVideoFragment();
        if (videoFragment != null) {
            videoFragment.handler.post(() -> videoFragment.onDeviceCodeExpired(hash));
        }
    }

    public void showMessage(final int stringResId) {
        final VideoFragment videoFragment = getVideoFragment();
        if (videoFragment != null) {
            videoFragment.handler.post(() -> videoFragment.showDeviceActivationError(stringResId));
        }
    }

    /**
     * Follows the HDMI plug state. A missing "state" extra reads as false, so such an intent
     * counts as unplugged.
     */
    public final BroadcastReceiver hdmiReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            final boolean connected = intent.getBooleanExtra("state", false);
            if (connected) {
                final VideoFragment videoFragment = getVideoFragment();
                if (videoFragment != null) {
                    final PlayerController player = videoFragment.playerController;
                    // Reloads the current item only when nothing is playing, so a replug does not
                    // restart playback already running.
                    if (player != null && !player.isPlaying()) {
                        player.loadCurrentItem();
                    }
                }
            } else {
                // On unplug, leaves the video and keeps the player from starting once it becomes
                // ready.
                exitVideo();
                final VideoFragment videoFragment = getVideoFragment();
                if (videoFragment != null) {
                    final PlayerController player = videoFragment.playerController;
                    if (player != null) {
                        player.setPlayWhenReady(false);
                    }
                }
            }
        }

    };

    public final BroadcastReceiver timeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Runs for every minute tick and for every clock or zone change.
            onTimeChanged();
            final VideoFragment videoFragment = getVideoFragment();
            if (videoFragment != null) {
                videoFragment.refreshClock();
            }
        }

    };

}
