package app.player;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageInstaller.SessionParams;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.channel.AuthManager;
import br.com.teltania.iptv.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * Adds the in-app update flow: prompt, download on a worker thread, install, and progress and
 * error display posted to the main thread.
 */
public abstract class BaseActivity extends AppActivity {

    public AlertDialog updateDialog;
    public Handler handler;
    public long lastDialogShownTime = -1;

    public BaseActivity() {
        super();
        // Created in the constructor, so the handler binds to the thread that instantiates the
        // activity, the main thread.
        this.handler = new Handler();
    }

    @Override
    public final void showUpdatePrompt() {
        handler.post(() -> {
            // Shows the prompt at most once every two hours: 2 * 60 * 60 * 1000 = 7,200,000 ms. A
            // value of -1 means it was never shown.
            if (lastDialogShownTime == -1 || System.currentTimeMillis() - lastDialogShownTime > 2 * 60 * 60 * 1000) {
                lastDialogShownTime = System.currentTimeMillis();
                updateDialog = new AlertDialog.Builder(BaseActivity.this)
                        .setMessage(R.string.update_available)
                        .setPositiveButton(R.string.ok,
                                (dialog, which) -> account().applyUpdate())
                        .setNegativeButton(R.string.cancel, null)
                        .create();
                // Cleared on dismiss so beginUpdate never dismisses a stale dialog.
                updateDialog.setOnDismissListener(dialog -> updateDialog = null);
                updateDialog.show();
                // Gives OK the focus so keypad or remote input lands on it.
                updateDialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
            }
        });
    }

    @Override
    public final void startUpdateDownload() {
        final Thread thread;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            // A device owner app can install through a PackageInstaller session without the system
            // install screen. Other apps go through the user-facing installer.
            if (devicePolicyManager != null && devicePolicyManager.isDeviceOwnerApp(getPackageName())) {
                thread = new Thread(this::downloadApkViaSession);
            } else {
                thread = new Thread(this::downloadApk);
            }
        } else {
            thread = new Thread(this::downloadApk);
        }
        thread.start();
    }

    public final void downloadApk() {
        try {
            final URL url = new URL(account().updateUrl);
            final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Returns -1 when the server sends no length.
                final int contentLength = conn.getContentLength();
                final File file = getUpdateFile();
                final OutputStream outStream = new FileOutputStream(file);
                final byte[] buffer = new byte[4096];
                int len;
                int total = 0;
                final InputStream inStream = conn.getInputStream();
                // Reads until end of stream (-1). The bar is updated after each chunk.
                while ((len = inStream.read(buffer, 0, buffer.length)) >= 0) {
                    outStream.write(buffer, 0, len);
                    total += len;
                    updateProgress(total, contentLength);
                }
                outStream.close();
                // Marks the bar full once the file is written.
                updateProgress(contentLength, contentLength);
                // From API 26, installing needs this app's "unknown sources" permission. Request
                // code 200 resumes in onActivityResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                            .setData(Uri.parse(String.format("package:%s", getPackageName()))), 200);
                } else {
                    installDownloadedApk();
                }
            } else {
                showUpdateError(R.string.update_error_download);
            }
        } catch (final IOException e) {
            showUpdateError(R.string.update_error_download);
        }
    }

    public final void downloadApkViaSession() {
        try {
            final URL url = new URL(account().updateUrl);
            final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            final int contentLength = conn.getContentLength();
            final InputStream inputStream = conn.getInputStream();

            // create a session
            final PackageInstaller packageInstaller = getPackageManager().getPackageInstaller();
            final SessionParams sessionParams = new SessionParams(SessionParams.MODE_FULL_INSTALL);
            final int sessionId = packageInstaller.createSession(sessionParams);
            final PackageInstaller.Session session = packageInstaller.openSession(sessionId);

            // copy apk file using the session
            final OutputStream out = session.openWrite(UUID.randomUUID().toString() + ".apk", 0, -1);
            int total = 0;
            int count;
            byte[] buffer = new byte[65536];
            while ((count = inputStream.read(buffer, 0, buffer.length)) != -1) {
                total += count;
                updateProgress(total, contentLength);
                out.write(buffer, 0, count);
            }
            // Flushes the written bytes to storage before the session is committed.
            session.fsync(out);
            inputStream.close();
            out.close();

            // commit session
            final Intent intent = new Intent(getPackageName() + ".UPDATE");
            // Using sessionId as the request code gives each session its own PendingIntent. The
            // result is broadcast to the package name plus ".UPDATE".
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(this, sessionId, intent, 0);
            final IntentSender statusReceiver = pendingIntent.getIntentSender();
            session.commit(statusReceiver);

        } catch (final IOException e) {
            showUpdateError(R.string.update_error_download);
        }
    }

    public final void installDownloadedApk() {
        final File file = getUpdateFile();
        if (file.exists()) {
            final Intent intent;
            // From API 24, file URIs cannot be handed to other apps, so a FileProvider content URI
            // with authority package + ".provider" is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent = new Intent(Intent.ACTION_INSTALL_PACKAGE,
                        FileProvider.getUriForFile(this, getPackageName() + ".provider", file));
            } else {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // Lets the installer read the file behind the URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } else {
            showUpdateError(R.string.update_error_download);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back to the foreground while still in UPDATING is treated as a failed install.
        if (AuthManager.AuthState.UPDATING.equals(account().state)) {
            showUpdateError(R.string.update_error_fail);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Matches the request code used in downloadApk.
        if (requestCode == 200) {
            if (getPackageManager().canRequestPackageInstalls()) {
                installDownloadedApk();
            } else {
                showUpdateError(R.string.update_error_permissions);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the downloaded package so it does not stay on storage after the activity ends.
        final File file = getUpdateFile();
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Retry click handler. It does nothing unless all three views are in the current layout.
     */
    public final void updateTryAgain(final View view) {
        final TextView textError = findViewById(R.id.updateErrorMessage);
        final TextView tryAgain = findViewById(R.id.try_again);
        final ProgressBar progressBar = findViewById(R.id.updateProgressBar);
        if (textError != null && tryAgain != null && progressBar != null) {
            textError.setVisibility(View.GONE);
            tryAgain.setVisibility(View.GONE);
            progressBar.setProgress(0);
            account().applyUpdate();
        }
    }

    public final File getUpdateFile() {
        final File file;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24, the file lives in internal storage and is shared through FileProvider.
            // Older versions use the external cache so the installer can open it by file URI.
            file = new File(getFilesDir(), "update.apk");
        } else {
            file = new File(getExternalCacheDir(), "update.apk");
        }
        return file;
    }

    public final void beginUpdate() {
        handler.post(() -> {
            if (updateDialog != null) {
                updateDialog.dismiss();
            }
        });
    }

    /**
     * Posted to the main thread because downloads call it from worker threads. It is ignored when
     * the layout has no progress bar.
     */
    public final void updateProgress(final int progress, final int max) {
        handler.post(() -> {
            final ProgressBar progressBar = findViewById(R.id.updateProgressBar);
            if (progressBar != null) {
                progressBar.setMax(max);
                progressBar.setProgress(progress);
            }
        });
    }

    public final void showUpdateError(final int messageId) {
        handler.post(() -> {
            final TextView textError = findViewById(R.id.updateErrorMessage);
            final TextView tryAgain = findViewById(R.id.try_again);
            if (textError != null && tryAgain != null) {
                textError.setText(messageId);
                textError.setVisibility(View.VISIBLE);
                tryAgain.setVisibility(View.VISIBLE);
            }
        });
    }

}
