/*
 * Runs the home screen: a header with partner logo and greeting, a date and time panel, and a
 * video container that holds either a layout pane chosen by auth state or a VideoFragment. Auth
 * state changes reach onAuthStateChanged, which takes a semaphore permit and then, on the UI
 * thread, leaves full screen before swapping the pane; the pane's setup code releases the permit.
 * Full screen is entered and left by animating the video container's percent height between 0.7
 * and 1.0. The fullScreen monitor and the animating flag keep two of these animations from
 * overlapping. Volume keys are handled here, and other keys go to the VideoFragment while in full
 * screen. Login and activation requests carry the device identifiers held by the AuthManager, and
 * their responses go back to it.
 */
package br.com.teltania.oletv;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import app.player.BaseActivity;
import app.player.VideoFragment;
import app.channel.ApiClient;
import app.channel.AuthManager;
import app.config.remote.RemoteConfig;
import app.epg.model.Announcement;
import app.input.EditorActionForwarder;

import androidx.fragment.app.FragmentTransaction;

import br.com.teltania.iptv.R;
import br.com.teltania.oletv.services.UpdateRecommendationsService;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Main activity for the application.
 */
public class MainActivity extends BaseActivity {

  /**
   * Shown only when a partner_logo.png file exists in the app's files directory; the separator
   * below always gets the same visibility as the logo.
   */
  public ImageView partnerLogo;
  public View partnerLogoSeparator;

  /**
   * Shows either the greeting built in onAccountNameChanged or the welcome text set by
   * hideLogoAndWelcome, whichever ran last.
   */
  public TextView accountNameView;

  public TextView timeView;
  public TextView dateView;

  /**
   * Loaded once in onCreate and reused by showVolumeDisplay and hideVolumeDisplay.
   */
  public Animation fadeInAnimation;
  public Animation fadeOutAnimation;
  public AudioManager audioManager;

  /**
   * Shows the music stream volume; it hides itself 2000 ms after the last volume change.
   */
  public ProgressBar volumeDisplay;

  public ConstraintLayout logoContainer;
  public ConstraintLayout dateTimeContainer;

  /**
   * Its matchConstraintPercentHeight is the value animated by enterFullScreen and exitFullScreen;
   * updateLayoutForOrientation sets it to 0.6 in portrait and 0.7 in landscape.
   */
  public ConstraintLayout videoContainer;
  /**
   * Frame around the video; its margins, padding and background switch between the framed look and
   * the black full-screen look.
   */
  public ConstraintLayout videoContainerSelector;
  /**
   * Holds either an inflated state pane or the VideoFragment, never both; each transition clears
   * the old content before adding the new one.
   */
  public FrameLayout videoFragmentContainer;

  /**
   * The two effect images are sized in updateLayoutForOrientation to fill the space left above and
   * below, or beside, a 16:9 video area.
   */
  public ConstraintLayout videoFragmentEffectsContainer;
  public ImageView videoFragmentEffect1;
  public ImageView videoFragmentEffect2;


  /**
   * Written only on the UI thread inside onAuthStateChanged; enterFullScreen and dispatchKeyEvent
   * allow full screen only while it is ACTIVE.
   */
  public AuthManager.AuthState state = AuthManager.AuthState.INITIAL;
  /**
   * True only after the enter animation has finished, and false again only after the exit
   * animation has finished. The object is also the monitor that makes the animating check and the
   * start of an animation one step.
   */
  public final AtomicBoolean fullScreen = new AtomicBoolean(false);
  /**
   * Set in the ERROR state to whether full screen was on, so that a later switch to ACTIVE enters
   * full screen again; ACTIVE reads it and then clears it, and every other state clears it.
   */
  public boolean pendingFullScreen = false;
  /**
   * Read from the "channelId" intent extra, with 0 when it is absent; onNewIntent switches channel
   * only for values above 0.
   */
  public int channelId = 0;

  /**
   * Created with the no-argument constructor, so it posts to the looper of the thread that built
   * the activity.
   */
  public Handler uiHandler = new Handler();
  /**
   * Kept as a single instance so that removeCallbacks can cancel a hide that is already pending.
   */
  public final Runnable hideVolumeRunnable = this::hideVolumeDisplay;

  /**
   * True while a full-screen enter or exit animation runs; it blocks new animations, the Enter key
   * shortcut and the back press.
   */
  public boolean animating = false;
  /**
   * The last "press again to exit" toast; a back press while it is still shown finishes the
   * activity.
   */
  public Toast toast;

  // Serializes state transitions; released once the new pane is in place.
  public Semaphore transitionLock = new Semaphore(1);

  @Override public int launchChannelId() {
    return channelId;
  }

  /**
   * Each player callback below posts its work to the fragment's own handler; when no VideoFragment
   * is attached, the call is dropped.
   */
  @Override public void onMessagesChanged() {
    VideoFragment videoFragment = getVideoFragment();

    if (videoFragment != null) {
      videoFragment.handler.post(videoFragment::refreshMessages);
    }
  }

  @Override public void showPlayerMessage(String text) {
    VideoFragment videoFragment = getVideoFragment();

    if (videoFragment != null) {
      videoFragment.handler.post(() -> videoFragment.showOverlayMessage(text));
    }
  }

  /**
   * Alerts and statuses use the same showOverlayMessage as plain messages, so on screen they look
   * the same.
   */
  @Override public void showPlayerAlert(String text) {
    VideoFragment videoFragment = getVideoFragment();

    if (videoFragment != null) {
      videoFragment.handler.post(() -> videoFragment.showOverlayMessage(text));
    }
  }

  @Override public void showPlayerStatus(String text) {
    VideoFragment videoFragment = getVideoFragment();

    if (videoFragment != null) {
      videoFragment.handler.post(() -> videoFragment.showOverlayMessage(text));
    }
  }

  /**
   * The code is passed on unchanged to showPasswordChangeResult.
   */
  @Override public void handleResultCode(final int returnCode) {
    VideoFragment videoFragment = getVideoFragment();

    if (videoFragment != null) {
      videoFragment.handler.post(() -> videoFragment.showPasswordChangeResult(returnCode));
    }
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Read before the layout is inflated, so launchChannelId already has the value when the
    // fragment later asks for it.
    channelId = getIntent().getIntExtra("channelId", 0);

    setContentView(R.layout.activity_main);

    // Shows the soft keyboard when an EditText gains focus and hides it on any other focus change;
    // both paths act only when the input method manager reports itself active.
    findViewById(R.id.mainRoot).getViewTreeObserver().addOnGlobalFocusChangeListener((oldFocus, newFocus) -> {
      if (newFocus instanceof EditText) {
        InputMethodManager inputMethodManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (inputMethodManager != null && inputMethodManager.isActive()) {
          inputMethodManager.showSoftInput(newFocus, InputMethodManager.SHOW_FORCED);
        }
      } else {
        InputMethodManager inputMethodManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (inputMethodManager != null && inputMethodManager.isActive()){
          inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
      }
    });

    fadeInAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
    fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

    // Taken from the application context; dispatchKeyEvent and showVolumeDisplay use it to read
    // and change the music stream volume.
    audioManager = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

    volumeDisplay = findViewById(R.id.volumeDisplay);
    partnerLogo = findViewById(R.id.partnerLogo);
    partnerLogoSeparator = findViewById(R.id.partnerLogoSeparator);
    logoContainer = findViewById(R.id.logoContainer);
    dateTimeContainer = findViewById(R.id.dateTimeContainer);

    videoContainer = findViewById(R.id.videoContainer);
    videoContainerSelector = findViewById(R.id.videoContainerSelector);
    videoFragmentContainer = findViewById(R.id.videoFragmentContainer);

    videoFragmentEffectsContainer = findViewById(R.id.videoFragmentEffectsContainer);
    videoFragmentEffect1 = findViewById(R.id.videoFragmentEffect1);
    videoFragmentEffect2 = findViewById(R.id.videoFragmentEffect2);

    accountNameView = findViewById(R.id.accountName);

    timeView = findViewById(R.id.time);
    dateView = findViewById(R.id.date);

    // Must come after every findViewById above, because it reads and rewrites the layout params of
    // those views.
    updateLayoutForOrientation();
  }

  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Recomputes all header, video and effect sizes for the new orientation.
    updateLayoutForOrientation();
  }

  /**
   * The fields are looked up in whatever layout is showing; if any of the three is missing, the
   * click does nothing.
   */
  public void login(View view) {
    TextView usernameView = findViewById(R.id.username);
    TextView passwordView = findViewById(R.id.password);
    TextView loginErrorView = findViewById(R.id.loginError);

    if (usernameView != null && passwordView != null && loginErrorView != null) {
      // Clears the previous error first so that an old message doesn't stay next to the new
      // attempt.
      loginErrorView.setText("");

      AuthManager authManager = account();
      String username = usernameView.getText().toString();
      String password = passwordView.getText().toString();

      // The typed credentials go together with the device's MAC address, CPU serial, brand and
      // model; the reply is handled asynchronously by handleLookupResponse.
      ApiClient.Request request = authManager.context.getApiClient().newRequest(RemoteConfig.loginEndpoint);

      request.addParam("username", username);
      request.addParam("password", password);

      request.addParam("macAddress", authManager.macAddress);
      request.addParam("cpuSerialNumber", authManager.cpuSerialNumber);
      request.addParam("deviceBrand", authManager.deviceBrand);
      request.addParam("deviceModel", authManager.deviceModel);

      request.sendAsync(response -> authManager.handleLookupResponse(response));
    }
  }

  // Clicks the given view when the keyboard's "done" action is pressed.
  public static boolean onLoginEditorAction(TextView loginView, TextView editorView, int actionId, KeyEvent keyEvent) {
    // Returns false in every case, so the editor's default handling of the action still runs.
    if (actionId == EditorInfo.IME_ACTION_DONE) {
      loginView.performClick();
    }

    return false;
  }

  /**
   * The scanner needs the camera. Without the permission, it is requested with code 200 and
   * onRequestPermissionsResult calls this again with a null view, which isn't read.
   */
  public void activate(View view) {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 200);
    } else {
      TextView loginErrorView = findViewById(R.id.loginError);

      loginErrorView.setText("");

      Intent intent = new Intent(this, ScannerActivity.class);

      startActivity(intent);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String[] permissions, int[] grantResults) {
    // Only code 200 is handled; an empty result array or a denial does nothing, so the user must
    // tap again.
    switch (requestCode) {
    case 200: {
      if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        activate(null);
      }
      return;
    }
    }
  }

  @Override public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    // Replacing the stored intent makes later getIntent calls return this one instead of the
    // launch intent.
    setIntent(intent);

    // If a fragment and its player controller exist, the player switches to the channel found by
    // id. Otherwise only channelId is stored, for launchChannelId to return.
    channelId =  intent.getIntExtra("channelId", 0);

    if (channelId > 0) {
      VideoFragment videoFragment = getVideoFragment();

      if (videoFragment != null && videoFragment.playerController != null) {
        videoFragment.playerController.setCurrentItem(getChannelLoader().findChannelById(channelId));
      }
    }

    // Handled independently of the channel extra, so one intent may carry both. The hash goes with
    // the same device identifiers as login, and the reply is handled by handleDeviceResponse.
    String hash = intent.getStringExtra("activationHash");

    if (hash != null) {
      AuthManager authManager = account();
      ApiClient.Request request = authManager.context.getApiClient().newRequest(RemoteConfig.activationEndpoint);

      request.addParam("hash", hash);

      request.addParam("macAddress", authManager.macAddress);
      request.addParam("cpuSerialNumber", authManager.cpuSerialNumber);
      request.addParam("deviceBrand", authManager.deviceBrand);
      request.addParam("deviceModel", authManager.deviceModel);

      request.sendAsync(response -> authManager.handleDeviceResponse(response));
    }
  }

  @Override public void onPause() {
    super.onPause();

    // Leaves full screen with no follow-up callback when the activity goes to the background.
    exitFullScreen(null);
  }

  @Override public void onResume() {
    super.onResume();
  }

  @Override public void onStart() {
    super.onStart();
  }

  @Override public void onStop() {
    super.onStop();

    // Stops the auth thread when the activity is no longer visible.
    account().stopAuthThread();

    PackageManager pm = getPackageManager();

    // FEATURE_LEANBACK marks TV devices; only those start the recommendations service on stop.
    if (pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
      Intent recommendationsIntent = new Intent(getApplicationContext(), UpdateRecommendationsService.class);

      startService(recommendationsIntent);
    }
  }

  @Override public void onDestroy() {
    super.onDestroy();
  }

  /**
   * Runs whenever the session's auth state changes. The permit is taken on the calling thread and
   * handed back by the new pane's setup code, so a second change waits until the previous pane is
   * fully in place. If the wait is interrupted, it goes on waiting for the permit.
   */
  @Override public void onAuthStateChanged(AuthManager.AuthState newState) {
    try {
      transitionLock.acquire();
    } catch (InterruptedException e) {
      transitionLock.acquireUninterruptibly();
    }

    // Everything below runs on the UI thread while the permit taken above is still held.
    uiHandler.post(() -> {
      state = newState;

      // Every transition marks the channel loader as not loaded, including the one to ACTIVE,
      // which starts loading again.
      getChannelLoader().loaded = false;

      Runnable run;

      // Each non-ACTIVE case prepares a run that swaps in its pane. The run is passed to
      // exitFullScreen, so the pane is replaced only after the container is back at normal size.
      switch (state) {
      case INITIAL:
        hideLogoAndWelcome();
        getChannelLoader().stopLoading();

        pendingFullScreen = false;

        run = () -> {
          clearVideoFragment();
          getLayoutInflater().inflate(R.layout.pane_initial, videoFragmentContainer, true);
          transitionLock.release();
        };
        break;

      case UPDATING:
        // UPDATING is the only state that calls beginUpdate before the header is reset.
        beginUpdate();

        hideLogoAndWelcome();
        getChannelLoader().stopLoading();

        pendingFullScreen = false;

        run = () -> {
          clearVideoFragment();
          getLayoutInflater().inflate(R.layout.pane_updating, videoFragmentContainer, true);
          transitionLock.release();
        };
        break;

      case ERROR:
        getChannelLoader().stopLoading();

        // ERROR keeps the header as it is and remembers whether full screen was on, so that a
        // return to ACTIVE can restore it.
        pendingFullScreen = fullScreen.get();

        run = () -> {
          clearVideoFragment();
          getLayoutInflater().inflate(R.layout.pane_error, videoFragmentContainer, true);
          transitionLock.release();
        };
        break;

      case WAITING:
        hideLogoAndWelcome();
        getChannelLoader().stopLoading();

        pendingFullScreen = false;

        // The login pane gets focus on the username field. The password field's done action is
        // forwarded to the login view, which clicks it and so calls login.
        run = () -> {
          clearVideoFragment();
          getLayoutInflater().inflate(R.layout.pane_login, videoFragmentContainer, true);

          TextView usernameView = findViewById(R.id.username);
          TextView passwordView = findViewById(R.id.password);
          TextView loginView = findViewById(R.id.login);

          if (usernameView != null && passwordView != null && loginView != null) {
            usernameView.requestFocus();
            passwordView.setOnEditorActionListener(new EditorActionForwarder(loginView));
          }

          transitionLock.release();
        };
        break;

      // ACTIVE skips the exit animation. It adds a fresh VideoFragment at once and releases the
      // permit before returning.
      case ACTIVE:
        updatePartnerLogo();
        getChannelLoader().startLoading();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction= fragmentManager.beginTransaction();

        videoContainerSelector.setBackgroundResource(R.drawable.background_normal_focused);

        // Removes any inflated pane first, because the fragment is added to the same container.
        videoFragmentContainer.removeAllViews();

        fragmentTransaction.add(R.id.videoFragmentContainer, fragmentManager.getFragmentFactory().instantiate(getClassLoader(), VideoFragment.class.getName()));
        fragmentTransaction.commit();

        // enterFullScreen checks for ACTIVE, which was already written to state above, so the
        // restore can take effect here.
        if (pendingFullScreen) {
          enterFullScreen();
        }

        pendingFullScreen = false;

        transitionLock.release();
        return;

      // INACTIVE still refreshes the partner logo, unlike the other non-ACTIVE states, but it
      // loads no channels.
      case INACTIVE:
        updatePartnerLogo();
        getChannelLoader().stopLoading();

        pendingFullScreen = false;

        run = () -> {
          clearVideoFragment();
          getLayoutInflater().inflate(R.layout.pane_inactive, videoFragmentContainer, true);
          transitionLock.release();
        };
        break;

      case STOPPED:
        hideLogoAndWelcome();
        getChannelLoader().stopLoading();

        pendingFullScreen = false;

        run = () -> {
          clearVideoFragment();

          getLayoutInflater().inflate(R.layout.pane_stopped, videoFragmentContainer, true);

          // Moves focus to the retry button so that a remote's D-pad can act on it at once.
          findViewById(R.id.try_again).requestFocus();

          transitionLock.release();
        };
        break;

      default:
        return;
      }

      // If full screen is off, exitFullScreen runs run immediately.
      exitFullScreen(run);
    });
  }

  @Override public void onSessionExpired() { }

  /**
   * Posted to the UI thread. For example, a hello string "Hi" and the name "Guest" give "Hi,
   * Guest".
   */
  @Override
  public void onAccountNameChanged(final String name) {
    uiHandler.post(() -> {
      String hello = getString(R.string.hello);
      accountNameView.setText(String.format("%s, %s", hello, name));
    });
  }

  @Override
  public void showAnnouncements(List<Announcement> devices) {
    // The account is at its device maximum: its devices (brand, model, MAC address, activation
    // date) are listed where the login error shows.
    StringBuilder text = new StringBuilder(getString(R.string.device_limit));

    // Each device adds one line: brand, a space, model, two spaces, MAC address, two spaces, then
    // the activation date formatted dd/MM/yyyy in the default locale.
    for (Announcement device : devices) {
      text.append('\n').append(device.brand).append(' ').append(device.model).append("  ").append(device.macAddress)
          .append("  ").append(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(device.activationDate));
    }

    // The text is built on the calling thread; only setting it is posted, and it is skipped when
    // no error view is showing.
    uiHandler.post(() -> {
      TextView loginErrorView = findViewById(R.id.loginError);

      if (loginErrorView != null) {
        loginErrorView.setText(text);
      }
    });
  }

  @Override public void clearLocalData() {
    // Empties every database table and then the five preference files below; apply writes each
    // file in the background.
    getDatabase().clearAllTables();

    getSharedPreferences("Authentication", Context.MODE_PRIVATE).edit().clear().apply();
    getSharedPreferences("ParentalControl", Context.MODE_PRIVATE).edit().clear().apply();
    getSharedPreferences("MessageLoader", Context.MODE_PRIVATE).edit().clear().apply();
    getSharedPreferences("ChannelLoader", Context.MODE_PRIVATE).edit().clear().apply();
    getSharedPreferences("Setup", Context.MODE_PRIVATE).edit().clear().apply();
  }

  @Override public void onTimeChanged() {
    // The date pattern puts the weekday on its own line above "d de MMMM de yyyy".
    DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    DateFormat dateFormat = new SimpleDateFormat("EEEE\nd 'de' MMMM 'de' yyyy", Locale.getDefault());

    Date now = new Date();

    String dateStr = dateFormat.format(now);

    // Capitalises only the first character, for example turning "segunda-feira" into
    // "Segunda-feira"; this assumes the formatted date is not empty.
    dateStr = dateStr.substring(0, 1).toUpperCase() + dateStr.substring(1);

    // The views are set directly rather than posted, so this must be called on the UI thread.
    timeView.setText(timeFormat.format(now));
    dateView.setText(dateStr);
  }

  @Override public void updatePartnerLogo() {
    uiHandler.post(() -> {
      // The file is checked on every call, so adding or removing it takes effect on the next state
      // change.
      File logoFile = new File(this.getFilesDir(), "partner_logo.png");

      int visibility;

      if (logoFile.exists()) {
        Bitmap logoBitmap = BitmapFactory.decodeFile(logoFile.getAbsolutePath());
        partnerLogo.setImageBitmap(logoBitmap);
        visibility = View.VISIBLE;
      } else {
        visibility = View.GONE;
      }

      partnerLogo.setVisibility(visibility);
      partnerLogoSeparator.setVisibility(visibility);
    });
  }

  @Override public void exitVideo() {
    exitFullScreen(null);
  }

  @Override public void onVideoTapped() {
    enterFullScreen();
  }

  /**
   * Animates the video container back from full screen, with the scale going from 1.0 to 0.7 over
   * 500 ms. The callback runs after the animation ends. If full screen is off, or another
   * animation is running, the callback runs at once instead. Callers such as onAuthStateChanged
   * depend on it always running, because it releases the transition permit.
   */
  public final void exitFullScreen(final Runnable run) {
    synchronized (fullScreen) {
      // When this guard fails, the else branch below runs the callback at once.
      if (!animating && fullScreen.get()) {
        animating = true;

        VideoFragment fragment = getVideoFragment();

        if (fragment != null) {
          // Overlays stay off in the windowed view; only the end of enterFullScreen turns them
          // back on.
          fragment.overlaysEnabled = false;

          // Only a recording has progress updates to stop and a position to save.
          if (fragment.playerController.isRecording()) {
            fragment.playerController.stopUpdates();
          }

          fragment.hideChannelPager(true, true);
          fragment.hideButtonsPane();
          fragment.hideRecordingList(false);
          fragment.hideChannelGrid(false);
          fragment.hideSynopsisPane(false);
          fragment.hideBitratePane();
          fragment.closeMenu();
          fragment.hideInfoMessage();
        }

        // Before shrinking, the container's black background is dropped, it is no longer pinned to
        // the parent's top, and the selector gets its margins back. Padding and the focus
        // background come back only when the animation ends.
        videoContainer.setBackgroundColor(Color.TRANSPARENT);

        ConstraintLayout.LayoutParams videoParams = (ConstraintLayout.LayoutParams)videoContainer.getLayoutParams();

        videoParams.topToTop = ConstraintLayout.LayoutParams.UNSET;

        videoContainer.requestLayout();

        int margin = getResources().getDimensionPixelOffset(R.dimen.mainActivityVideoContainerSelectorMargin);

        ConstraintLayout.LayoutParams selectorParams = (ConstraintLayout.LayoutParams)videoContainerSelector.getLayoutParams();

        selectorParams.setMargins(margin,margin,margin,margin);

        videoContainerSelector.requestLayout();

        // Each frame writes the animated value as the container's percent height. For example,
        // 0.85 halfway through means 85 percent of the parent's height.
        ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 0.7f).setDuration(500);

        animator.addUpdateListener(animation -> {
          ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)videoContainer.getLayoutParams();

          params.matchConstraintPercentHeight = (float)animation.getAnimatedValue();

          videoContainer.requestLayout();
        });

        animator.addListener(new AnimatorListenerAdapter() {
          @Override public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);

            int padding = getResources().getDimensionPixelOffset(R.dimen.mainActivityVideoContainerSelectorPadding);

            videoContainerSelector.setPadding(padding, padding, padding, padding);

            videoContainerSelector.setBackgroundResource(R.drawable.background_normal_focused);

            // Cleared only at the end, together with unlocking rotation back to full sensor, so
            // fullScreen stays true while the animation runs.
            fullScreen.set(false);

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

            // Cleared before run, so a callback that starts another animation is not blocked.
            animating = false;

            if (run != null) {
              run.run();
            }
          }
        });

        animator.start();
      } else {
        if (run != null) {
          run.run();
        }
      }
    }
  }

  /**
   * Only works in ACTIVE and only when no animation runs and full screen is off. Rotation is
   * locked to landscape before the container grows from 0.7 to 1.0 over 500 ms.
   */
  public final void enterFullScreen() {
    if (state.equals(AuthManager.AuthState.ACTIVE)) {
      synchronized (fullScreen) {
        if (!animating && !fullScreen.get()) {
          animating = true;


          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

          // Turns the selector black with no padding at the start, so the growing video has no
          // visible frame.
          videoContainerSelector.setBackgroundColor(Color.BLACK);
          videoContainerSelector.setPadding(0, 0, 0, 0);

          ValueAnimator animator = ValueAnimator.ofFloat(0.7f, 1f).setDuration(500);

          animator.addUpdateListener(animation -> {
            ConstraintLayout.LayoutParams videoParams = (ConstraintLayout.LayoutParams)videoContainer.getLayoutParams();

            videoParams.matchConstraintPercentHeight = (float) animation.getAnimatedValue();

            videoContainer.requestLayout();
          });

          animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
              super.onAnimationEnd(animation);

              // Once grown, the container is pinned to the parent's top with no selector margins,
              // which is the layout that exitFullScreen takes apart.
              videoContainer.setBackgroundColor(Color.BLACK);

              ConstraintLayout.LayoutParams videoParams = (ConstraintLayout.LayoutParams)videoContainer.getLayoutParams();

              videoParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;

              videoContainer.requestLayout();

              ConstraintLayout.LayoutParams selectorParams = (ConstraintLayout.LayoutParams)videoContainerSelector.getLayoutParams();

              selectorParams.setMargins(0, 0, 0, 0);

              videoContainerSelector.requestLayout();

              fullScreen.set(true);

              animating = false;

              VideoFragment fragment = getVideoFragment();

              if (fragment != null) {
                fragment.overlaysEnabled = true;

                // Controls are shown when nothing is playing, or when a live channel is buffering;
                // a playing channel that isn't buffering keeps them hidden.
                if (!fragment.playerController.isPlaying()) {
                  fragment.showPlaybackControls(true);
                } else if (fragment.playerController.isLiveChannel() && fragment.playerController.isBuffering()) {
                  fragment.showPlaybackControls(true);
                }

                // Only a recording has progress to update.
                if (fragment.playerController.isRecording()) {
                  fragment.playerController.startUpdates();
                }
              }
            }
          });

          animator.start();
        }
      }
    }
  }

  /**
   * Removes the VideoFragment if one is attached, skipping one already being removed. It also clears
   * any inflated pane from the container and commits the transaction.
   */
  public final void clearVideoFragment() {
    // Committed even when nothing is removed, so one call always clears the container and detaches
    // any live fragment.
    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
    VideoFragment videoFragment = (VideoFragment)getSupportFragmentManager().findFragmentById(R.id.videoFragmentContainer);

    // The pane layouts have no video, so the selector's focus frame is removed.
    videoContainerSelector.setBackgroundColor(Color.TRANSPARENT);

    if (videoFragment != null && !videoFragment.isRemoving()) {
      fragmentTransaction.remove(videoFragment);
    }

    videoFragmentContainer.removeAllViews();

    fragmentTransaction.commit();
  }

  public void showVolumeDisplay() {
    // Max and progress are read on each call so that the bar matches the stream's current range
    // and level.
    volumeDisplay.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    volumeDisplay.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

    if (volumeDisplay.getVisibility() != View.VISIBLE) {
      volumeDisplay.startAnimation(fadeInAnimation);
      volumeDisplay.setVisibility(View.VISIBLE);
    }

    // Cancels any pending hide and schedules a new one 2000 ms ahead, so repeated key presses keep
    // the bar visible.
    uiHandler.removeCallbacks(hideVolumeRunnable);
    uiHandler.postDelayed(hideVolumeRunnable, 2000);
  }

  @Override public void setPlayerVolume(int volume) {
    VideoFragment videoFragment = getVideoFragment();

    if (videoFragment != null) {
      // Sets the player's own volume on the fragment's handler; the system stream volume is not
      // changed.
      videoFragment.handler.post(() -> videoFragment.playerController.player.setVolume(volume));
    }
  }

  public void hideLogoAndWelcome() {
    // The welcome string takes the app name as its argument.
    accountNameView.setText(getString(R.string.welcome, getString(R.string.app_name)));
    partnerLogo.setVisibility(View.GONE);
    partnerLogoSeparator.setVisibility(View.GONE);
  }

  public void hideVolumeDisplay() {
    volumeDisplay.startAnimation(fadeOutAnimation);
    volumeDisplay.setVisibility(View.GONE);

    // Removes a pending hide so that a direct call is not followed by a second fade-out.
    uiHandler.removeCallbacks(hideVolumeRunnable);
  }

  @Override public boolean dispatchKeyEvent(KeyEvent event) {
    int keyCode = event.getKeyCode();

    switch (keyCode) {
    case KeyEvent.KEYCODE_DPAD_CENTER:
    case KeyEvent.KEYCODE_ENTER:
      // The key's action is not checked. A down event starts the animation, and the matching up
      // event finds animating set, so it falls through to default handling.
      if (!fullScreen.get() && !animating) {
        if (state.equals(AuthManager.AuthState.ACTIVE)) {
          enterFullScreen();

          return true;
        }
      }
      break;

    // Volume keys are always consumed, so they never reach the fragment or the system. Only
    // ACTION_DOWN changes the level, and flag 0 shows no system volume panel.
    case KeyEvent.KEYCODE_VOLUME_UP:
      if (event.getAction() == KeyEvent.ACTION_DOWN) {
        if (audioManager != null) {
          audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);

          showVolumeDisplay();
        }
      }

      return true;

    case KeyEvent.KEYCODE_VOLUME_DOWN:
      if (event.getAction() == KeyEvent.ACTION_DOWN) {
        if (audioManager != null) {
          audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);

          showVolumeDisplay();
        }
      }

      return true;

    case KeyEvent.KEYCODE_VOLUME_MUTE:
      if (event.getAction() == KeyEvent.ACTION_DOWN) {
        if (audioManager != null) {
          // Mute toggling needs API 23; on older versions the key is still consumed but nothing
          // changes.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_TOGGLE_MUTE, 0);

            showVolumeDisplay();
          }
        }
      }

      return true;
    }

    // In full screen the fragment sees the key first, and default handling runs only when the
    // fragment doesn't consume it.
    synchronized (fullScreen) {
      if (fullScreen.get()) {
        VideoFragment fragment = getVideoFragment();

        if (fragment != null) {
          return fragment.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
        }
      }
    }

    return super.dispatchKeyEvent(event);
  }

  /**
   * errorType is not read; every error shows the same login error text, and nothing is shown if no
   * error view is in the layout.
   */
  @Override public void showError(int errorType) {
    uiHandler.post(() -> {
      TextView loginErrorView = findViewById(R.id.loginError);

      if (loginErrorView != null) {
        loginErrorView.setText(R.string.login_error);
      }
    });
  }

  // A scanned activation code that the server refused shows the same error as a failed login.
  @Override public void showDeviceError() {
    showError(0);
  }

  @Override public void onBackPressed() {
    // Ignored during full screen or animation; the default back handling is never called, so
    // leaving needs two presses while the toast is visible.
    if (!fullScreen.get() && !animating) {
      if (toast != null && toast.getView().isShown()) {
        toast.cancel();

        finish();
      } else {
        toast = Toast.makeText(this, R.string.press_again_to_exit, Toast.LENGTH_SHORT);

        toast.show();
      }
    }
  }

  public final void updateLayoutForOrientation() {
    DisplayMetrics metrics = new DisplayMetrics();

    // On API 17 and later, real metrics include the system bars, so sizes are based on the full
    // panel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
    } else {
      getWindowManager().getDefaultDisplay().getMetrics(metrics);
    }

    ConstraintLayout.LayoutParams dateTimeParams;
    ConstraintLayout.LayoutParams videoParams;

    ConstraintLayout.LayoutParams logoParams;
    ConstraintLayout.LayoutParams selectorParams;
    ConstraintLayout.LayoutParams effectsParams;

    logoParams = (ConstraintLayout.LayoutParams)logoContainer.getLayoutParams();
    dateTimeParams = (ConstraintLayout.LayoutParams)dateTimeContainer.getLayoutParams();
    videoParams = (ConstraintLayout.LayoutParams)videoContainer.getLayoutParams();
    selectorParams = (ConstraintLayout.LayoutParams)videoContainerSelector.getLayoutParams();
    effectsParams = (ConstraintLayout.LayoutParams)videoFragmentEffectsContainer.getLayoutParams();

    ConstraintLayout.LayoutParams effect1Params;
    ConstraintLayout.LayoutParams effect2Params;

    effect1Params = (ConstraintLayout.LayoutParams)videoFragmentEffect1.getLayoutParams();
    effect2Params = (ConstraintLayout.LayoutParams)videoFragmentEffect2.getLayoutParams();

    // Portrait stacks the header: the logo takes 20 percent of the height, date and time sit below
    // it at 20 percent, and the video takes 60 percent.
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
      logoParams.width = ConstraintLayout.LayoutParams.MATCH_PARENT;

      logoParams.matchConstraintPercentHeight = 0.2f;
      logoParams.matchConstraintPercentWidth = 1f;

      dateTimeParams.width = ConstraintLayout.LayoutParams.MATCH_PARENT;

      dateTimeParams.matchConstraintPercentHeight = 0.2f;
      dateTimeParams.matchConstraintPercentWidth = 1f;
      dateTimeParams.topToBottom = R.id.logoContainer;
      dateTimeParams.rightToRight = ConstraintLayout.LayoutParams.UNSET;
      dateTimeParams.topToTop = ConstraintLayout.LayoutParams.UNSET;

      videoParams.matchConstraintPercentHeight = 0.6f;

      selectorParams.width = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT;
      selectorParams.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;

      selectorParams.matchConstraintDefaultWidth = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT_SPREAD;
      selectorParams.matchConstraintDefaultHeight = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT_WRAP;

      effectsParams.matchConstraintPercentHeight = 0.6f;

      int margin = getResources().getDimensionPixelOffset(R.dimen.mainActivityVideoContainerSelectorMargin);
      int padding = getResources().getDimensionPixelOffset(R.dimen.mainActivityVideoContainerSelectorPadding);
      // Example: width 1080, margin 16 and padding 8 give menuWidth 1080 - 32 - 16 = 1032 and
      // menuHeight 1032 * 9 / 16 = 580. With height 1920, availHeight is 1152.0 and effectHeight
      // is (1152 - 580) / 2 - 8 = 278.
      int menuWidth = metrics.widthPixels - margin * 2 - padding * 2;
      int menuHeight = menuWidth * 9 / 16;

      double availHeight = metrics.heightPixels * 0.6;

      int effectHeight = ((int)(availHeight - menuHeight)) / 2 - padding;

      effect1Params.width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
      effect1Params.height = effectHeight;
      effect1Params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
      effect1Params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
      effect1Params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
      effect1Params.rightToLeft = ConstraintLayout.LayoutParams.UNSET;
      effect1Params.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
      effect1Params.rightToRight = ConstraintLayout.LayoutParams.UNSET;

      effect2Params.width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
      effect2Params.height = effectHeight;
      effect2Params.topToTop = ConstraintLayout.LayoutParams.UNSET;
      effect2Params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
      effect2Params.leftToRight = ConstraintLayout.LayoutParams.UNSET;
      effect2Params.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
      effect2Params.topToBottom = ConstraintLayout.LayoutParams.UNSET;
      effect2Params.leftToLeft = ConstraintLayout.LayoutParams.UNSET;
    } else {
      logoParams.width = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT;

      logoParams.matchConstraintPercentHeight = 0.3f;
      logoParams.matchConstraintPercentWidth = 0.5f;

      dateTimeParams.width = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT;

      dateTimeParams.matchConstraintPercentHeight = 0.3f;
      dateTimeParams.matchConstraintPercentWidth = 0.5f;
      dateTimeParams.topToBottom = ConstraintLayout.LayoutParams.UNSET;
      dateTimeParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
      dateTimeParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;

      videoParams.matchConstraintPercentHeight = 0.7f;

      selectorParams.width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
      selectorParams.height = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT;

      selectorParams.matchConstraintDefaultWidth = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT_WRAP;
      selectorParams.matchConstraintDefaultHeight = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT_SPREAD;

      effectsParams.matchConstraintPercentHeight = 0.7f;

      // Example: height 1080, margin 16 and padding 8 give menuHeight 756 - 32 - 16 = 708.
      // menuWidth is 708 / 9 * 16 = 1248, since dividing first rounds down to a multiple of 16.
      // With width 1920, effectWidth is (1920 - 1248) / 2 - 8 = 328.
      double menuHeight = metrics.heightPixels * 0.7 - getResources().getDimensionPixelOffset(R.dimen.mainActivityVideoContainerSelectorMargin) * 2 -
          getResources().getDimensionPixelOffset(R.dimen.mainActivityVideoContainerSelectorPadding) * 2;
      int menuWidth = ((int)menuHeight) / 9 * 16;
      int effectWidth = (metrics.widthPixels - menuWidth) / 2 - getResources().getDimensionPixelOffset(R.dimen.mainActivityVideoContainerSelectorPadding);

      effect1Params.width = effectWidth;
      effect1Params.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
      effect1Params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
      effect1Params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
      effect1Params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
      effect1Params.rightToLeft = ConstraintLayout.LayoutParams.UNSET;
      effect1Params.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
      effect1Params.rightToRight = ConstraintLayout.LayoutParams.UNSET;

      effect2Params.width = effectWidth;
      effect2Params.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
      effect2Params.topToTop = ConstraintLayout.LayoutParams.UNSET;
      effect2Params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
      effect2Params.leftToRight = ConstraintLayout.LayoutParams.UNSET;
      effect2Params.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
      effect2Params.topToBottom = ConstraintLayout.LayoutParams.UNSET;
      effect2Params.leftToLeft = ConstraintLayout.LayoutParams.UNSET;
    }

    // Setting the params again on each view makes it lay out with the changed values.
    logoContainer.setLayoutParams(logoParams);
    dateTimeContainer.setLayoutParams(dateTimeParams);
    videoContainer.setLayoutParams(videoParams);
    videoContainerSelector.setLayoutParams(selectorParams);
    videoFragmentEffectsContainer.setLayoutParams(effectsParams);
    videoFragmentEffect1.setLayoutParams(effect1Params);
    videoFragmentEffect2.setLayoutParams(effect2Params);
  }
}
