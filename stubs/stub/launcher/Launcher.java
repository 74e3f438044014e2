package stub.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.Permission;
import java.net.NetworkInterface;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import androidx.core.content.FileProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

import br.com.teltania.oletv.MainActivity;
import me.dm7.barcodescanner.core.CameraPreview;
import stub.server.StubServer;

/**
 * The launcher: stands in for the Android TV device. It starts the stand-in server, launches
 * MainActivity under Robolectric on a TV-sized landscape screen with the leanback feature, and
 * reads one command a line from standard input:
 * key NAME... (KeyEvent names without KEYCODE_), type TEXT, click ID, longclick [ID], wait MS,
 * screen (prints the texts shown), focus (the texts in the focused view), shot FILE.png,
 * hdmi BOOL (the HDMI cable plugged or not), restart (closes and opens the app),
 * office METHOD ARGS... (the stand-in's back office), home (the app goes to the background),
 * cards (the recommendation cards posted), open N (opens card N), crash (an uncaught exception
 * on a thread of the app), done (the keyboard's action key), allow (the user allows what the app
 * asked in the permission dialog), scan TEXT (the camera sees a QR code of TEXT), quit. The main
 * looper runs in step with real time, with display frames, and the clock ticks each minute; the
 * device's decoders are DeviceMedia's. Started foreign intents are printed and kept in started. Tests drive the app through the same methods.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pt-rBR-w960dp-h540dp-land-television-xhdpi", shadows = {Launcher.DeviceToast.class, Launcher.DeviceCamera.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    public static final String DEVICE_MAC = "02:1a:2b:3c:4d:5e";
    public static StubServer server;
    /** The started activities, the top one last. */
    public static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** The intents started for other apps (the system's installer, settings ...). */
    public static final List<Intent> started = new ArrayList<>();
    /** The status the app ended its process with, or null while it runs. */
    public static Integer exitStatus;
    static long minute;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        start(new Intent());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.println("ready");
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            try {
                System.out.println(command(line.trim()));
            } catch (Exception e) {
                System.out.println("error: " + e);
                e.printStackTrace(System.out);
            }
            if (top().isFinishing()) {
                System.out.println("the app has finished");
            }
        }
        stop();
    }

    /** Starts the stand-in server and MainActivity with the intent, and lets it run 1 s. */
    public static MainActivity start(Intent intent) throws Exception {
        if (server == null) {
            server = StubServer.start();
        }
        DeviceMedia.install();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        // A back camera, and the media volume at half.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
        // The installed package is signed, as on a device.
        PackageInfo info = shadowOf(pm).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[] {new Signature("3082016a30820113a0030201")});
        // Each start is a new process of the app: FileProvider's cache of its paths starts empty.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        // A TV has no touch screen: its windows are out of touch mode, so keys move the focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        ethernet();
        stack.clear();
        started.clear();
        exitStatus = null;
        minute = System.currentTimeMillis() / 60000;
        stack.add(Robolectric.buildActivity(MainActivity.class, intent).setup());
        idle(1000);
        return (MainActivity) stack.get(0).get();
    }

    /**
     * The device's ethernet port, whose MAC the app reads through java.net.NetworkInterface: a host
     * that has only a loopback (a network namespace of its own) gets an eth0 with DEVICE_MAC.
     */
    static void ethernet() throws Exception {
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!nif.isLoopback()) {
                return;
            }
        }
        new ProcessBuilder("sh", "-c", "ip link add eth0 type veth peer name eth1 && ip link set eth0 address " + DEVICE_MAC
                + " && ip addr add 10.1.0.2/24 dev eth0").inheritIO().start().waitFor();
    }

    public static void stop() {
        close();
        // The app's last requests are answered before the stand-in goes away.
        for (long end = System.currentTimeMillis() + 10000; server.quietMillis() < 500 && System.currentTimeMillis() < end; ) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        server.stop();
        server = null;
    }

    /** Ends the started activities. */
    static void close() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            stack.get(i).pause().stop().destroy();
        }
        stack.clear();
    }

    public static String command(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "key":
                for (String name : rest.split("\\s+")) {
                    key(name);
                }
                return "ok";
            case "type":
                ((EditText) roots().get(0).findFocus()).append(rest);
                idle(100);
                return "ok";
            case "done":  // the keyboard's action key (done, next ...) on the focused field
                TextView field = (TextView) roots().get(0).findFocus();
                field.onEditorAction(field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
                idle(300);
                return "ok";
            case "click":  // a view that takes no clicks itself is clicked through the row holding it
                View view = view(rest);
                while (!view.isClickable() && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                view.requestFocus();
                view.performClick();
                idle(300);
                return "ok";
            case "longclick":  // without ID, the focused view (OK held down)
                (rest.isEmpty() ? roots().get(0).findFocus() : view(rest)).performLongClick();
                idle(300);
                return "ok";
            case "wait":
                idle(Long.parseLong(rest));
                return "ok";
            case "screen":
                return screen();
            case "focus":
                return focus();
            case "shot":
                shot(rest);
                return "saved " + rest;
            case "restart":  // the app is closed and opened again; the device and the stand-in keep their data
                close();
                start(new Intent());
                return "ok";
            case "hdmi":  // the HDMI cable: hdmi true (plugged) or false
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", Boolean.parseBoolean(rest)));
                idle(300);
                return "ok";
            case "office":
                return String.valueOf(office(rest.split("\\s+")));
            case "home":
                stack.get(stack.size() - 1).pause().stop();
                idle(300);
                return "ok";
            case "cards":
                return cards();
            case "open":
                notifications().get(Integer.parseInt(rest)).contentIntent.send();
                idle(300);
                return "ok";
            case "crash":
                return crash();
            case "allow":
                ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                // Every requested permission is granted, since the zeros are PERMISSION_GRANTED;
                // on a device the user could deny some.
                top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[request.requestedPermissions.length]);
                idle(500);
                return "ok";
            case "scan":
                scan(rest);
                idle(500);
                return "ok";
            default:
                return "unknown command";
        }
    }

    /** Presses and releases a key on the focused window. */
    public static void key(String name) {
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        long now = SystemClock.uptimeMillis();
        // Down and up share one time, so a key is never held and no repeats are sent, unlike a key
        // held on a remote; a long press needs longclick.
        dispatch(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        dispatch(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
        idle(200);
    }

    /**
     * Delivers the key through the view root of the window in front, which gets the input focus as
     * the system gives it, so keys nothing handles move the focus.
     */
    static void dispatch(KeyEvent event) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = (dialog != null && dialog.isShowing() ? dialog.getWindow() : top().getWindow()).getDecorView();
        if (!root.hasWindowFocus()) {
            ((ShadowViewRootImpl) Shadow.extract(root.getViewRootImpl())).callWindowFocusChanged(true);
        }
        root.getViewRootImpl().dispatchKeyFromIme(event);
    }

    public static Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** The shown view with this id name (the app's, else the system's), in a dialog or the top activity. */
    public static View view(String idName) {
        int id = top().getResources().getIdentifier(idName, "id", top().getPackageName());
        if (id == 0) {
            id = top().getResources().getIdentifier(idName, "id", "android");
        }
        for (View root : roots()) {
            View view = root.findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        throw new IllegalArgumentException("no view " + idName + " shown");
    }

    static List<View> roots() {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                roots.add(dialog.getWindow().getDecorView());
            }
        }
        roots.add(top().getWindow().getDecorView());
        return roots;
    }

    /** Runs the main looper in step with real time for ms milliseconds, starting what was started. */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            long before = System.currentTimeMillis();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(System.currentTimeMillis() - before));
            for (View root : roots()) {
                frame(root);
            }
            if (System.currentTimeMillis() / 60000 != minute) {
                minute = System.currentTimeMillis() / 60000;
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
            }
            follow();
        } while (System.currentTimeMillis() < end);
    }

    /**
     * What a display frame does besides painting: drawing calls computeScroll on every shown view, so smooth scrolls
     * end, and drops the removed children, and the animations that do not fill after, that it drew to the end; here no
     * frame draws them, so they are dropped once their animation has ended, and a hidden pane is no longer drawn.
     */
    static void frame(View view) {
        if (view.getAnimation() != null && view.getAnimation().hasEnded() && !view.getAnimation().getFillAfter()) {
            view.clearAnimation();
        }
        if (view.getVisibility() == View.VISIBLE) {
            view.computeScroll();
            if (view instanceof ViewGroup) {
                List<View> removed = ReflectionHelpers.getField(view, "mDisappearingChildren");
                if (removed != null && removed.stream().allMatch(child -> child.getAnimation() == null || child.getAnimation().hasEnded())) {
                    ((ViewGroup) view).clearDisappearingChildren();
                }
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    frame(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }

    /** Does what the system does with started activities, services and finished activities. */
    static void follow() {
        Activity top = top();
        if (top.isFinishing() && stack.size() > 1) {
            stack.remove(stack.size() - 1).pause().stop().destroy();
            stack.get(stack.size() - 1).resume();
            return;
        }
        Intent intent = shadowOf(top).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent != null && intent.getComponent() != null) {
                runService(intent);
            }
            return;
        }
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(top.getPackageName())) {
            System.out.println("started " + intent);
            started.add(intent);
            if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(intent.getAction())) {
                // The user allows the app to install packages and comes back.
                shadowOf(top.getPackageManager()).setCanRequestPackageInstalls(true);
                shadowOf(top).receiveResult(intent, Activity.RESULT_CANCELED, null);
            }
            return;
        }
        if (component.getClassName().equals(MainActivity.class.getName())) {
            while (stack.size() > 1) {
                stack.remove(stack.size() - 1).pause().stop().destroy();
            }
            stack.get(0).newIntent(intent);
            if (!((LifecycleOwner) stack.get(0).get()).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                stack.get(0).restart();
            }
            stack.get(0).resume();
            return;
        }
        try {
            Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            stack.get(stack.size() - 1).pause();
            stack.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a started IntentService: its intent is handled on a worker thread, as on a device. */
    static void runService(Intent intent) {
        try {
            Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            // Unlike on a device, only onCreate runs before onHandleIntent is called directly,
            // never onStartCommand, and each intent gets its own service instance.
            IntentServiceController<? extends IntentService> service = Robolectric.buildIntentService(type, intent).create();
            // As on a device, the intent is handled on a worker thread.
            Thread worker = new Thread(() -> ReflectionHelpers.callInstanceMethod(service.get(), "onHandleIntent",
                    ReflectionHelpers.ClassParameter.from(Intent.class, intent)));
            worker.start();
            // The main thread waits here until onHandleIntent returns, so the main looper does not
            // run meanwhile, whereas on a device the app keeps running.
            worker.join();
            service.destroy();
        } catch (ClassNotFoundException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static List<Notification> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The recommendation cards posted, one a line: number, title, text, card size and the intent it opens. */
    public static String cards() {
        StringBuilder out = new StringBuilder();
        List<Notification> cards = notifications();
        for (int i = 0; i < cards.size(); i++) {
            Notification card = cards.get(i);
            Bitmap logo = card.getLargeIcon() == null ? null : card.getLargeIcon().getBitmap();
            out.append(i).append(": ").append(card.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" | ").append(card.extras.getCharSequence(Notification.EXTRA_TEXT))
                    .append(" | ").append(logo == null ? "no logo" : logo.getWidth() + "x" + logo.getHeight())
                    .append(" | ").append(shadowOf(card.contentIntent).getSavedIntent())
                    .append(" channelId=").append(shadowOf(card.contentIntent).getSavedIntent().getIntExtra("channelId", 0)).append('\n');
        }
        return out.toString().trim();
    }

    /**
     * A fault in the app: an uncaught exception on one of its threads. The app's handler may end the
     * process (System.exit); the launcher keeps running and tells the status.
     */
    public static String crash() throws Exception {
        // Unlike a device, a System.exit called with an app. frame on the stack does not end the
        // process: it is refused and its status kept. Any other exit still ends the JVM, and every
        // other permission check passes.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
                    if (frame.getClassName().startsWith("app.")) {
                        exitStatus = status;
                        throw new SecurityException("process ended");
                    }
                }
            }
        });
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("launcher crash");
        }, "Crash");
        thread.start();
        while (thread.isAlive()) {
            idle(100);
        }
        System.setSecurityManager(null);
        return "process ended: " + exitStatus;
    }

    /** The texts shown now, one a line, with the id name of their view; and the latest toast. */
    public static String screen() {
        StringBuilder out = new StringBuilder();
        for (View root : roots()) {
            texts(root, out);
        }
        if (ShadowToast.getLatestToast() != null) {
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString().trim();
    }

    /** The texts in the focused view of the top window, or its class when it shows none. */
    public static String focus() {
        View view = roots().get(0).findFocus();
        if (view == null) {
            return "no focus";
        }
        StringBuilder out = new StringBuilder();
        texts(view, out);
        return out.length() > 0 ? out.toString().trim() : view.getClass().getSimpleName();
    }

    static void texts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
            out.append(id).append(": ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    public static void shot(String file) throws Exception {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The camera sees a QR code of the text: once the scanner's preview is up, its surface is
     * ready and the camera delivers one preview frame (NV21) with the code in the middle.
     */
    public static void scan(String text) throws Exception {
        CameraPreview preview = null;
        for (long end = System.currentTimeMillis() + 5000; preview == null && System.currentTimeMillis() < end; idle(100)) {
            preview = find(top().getWindow().getDecorView(), CameraPreview.class);
        }
        preview.showCameraPreview();
        Camera.Size size = DeviceCamera.opened.getParameters().getPreviewSize();
        int side = size.height / 2;
        int left = (size.width - side) / 2;
        int top = (size.height - side) / 2;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                boolean dark = x >= left && x < left + side && y >= top && y < top + side && code.get(x - left, y - top);
                frame[y * size.width + x] = dark ? 0 : (byte) 255;
            }
        }
        shadowOf(DeviceCamera.opened).invokePreviewCallback(frame);
    }

    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The device's toasts for an app that targets API 28: a text view in a window while shown. */
    @Implements(Toast.class)
    public static class DeviceToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, int resId, int duration) {
            return makeText(context, context.getText(resId), duration);
        }

        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = ShadowToast.makeText(context, text, duration);
            TextView view = new TextView(context);
            view.setText(text);
            toast.setView(view);
            return toast;
        }

        @Implementation
        protected void show() {
            super.show();
            // On Android the system shows and hides the toast window; here the app's WindowManager
            // holds it and a delayed cancel on the main looper removes it, so the toast goes away
            // only while idle runs the looper. The 3.5 s and 2 s are the system's delays.
            getView().getContext().getSystemService(WindowManager.class).addView(getView(), new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_TOAST,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT));
            new Handler(Looper.getMainLooper()).postDelayed(this::cancel, getDuration() == Toast.LENGTH_LONG ? 3500 : 2000);
        }

        @Implementation
        protected void cancel() {
            super.cancel();
            if (getView().getParent() != null) {
                getView().getContext().getSystemService(WindowManager.class).removeView(getView());
            }
        }
    }

    /** The device's camera; the one opened is kept, to feed it frames. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        public static Camera opened;

        @Implementation
        protected static Camera open(int cameraId) {
            return opened = ShadowCamera.open(cameraId);
        }
    }

    /** Calls the stand-in's back-office method of this name, with the words as its arguments. */
    public static Object office(String... words) throws Exception {
        for (Method method : StubServer.class.getMethods()) {
            if (method.getName().equals(words[0]) && method.getParameterCount() == words.length - 1) {
                Object[] args = new Object[words.length - 1];
                Class<?>[] types = method.getParameterTypes();
                for (int i = 0; i < args.length; i++) {
                    String word = words[i + 1];
                    args[i] = types[i] == int.class ? Integer.parseInt(word)
                            : types[i] == boolean.class ? Boolean.parseBoolean(word) : word;
                }
                return method.invoke(server, args);
            }
        }
        return "no office call " + Arrays.toString(words);
    }
}
