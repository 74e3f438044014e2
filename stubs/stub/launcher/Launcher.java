package stub.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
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
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import br.com.teltania.oletv.MainActivity;
import me.dm7.barcodescanner.core.CameraPreview;
import stub.server.StubServer;

/**
 * The launcher: stands in for the Android TV device. It starts the stand-in server, launches
 * MainActivity under Robolectric on a TV-sized landscape screen with the leanback feature, and
 * reads one command a line from standard input:
 * key NAME... (KeyEvent names without KEYCODE_), type TEXT, done (the keyboard's action key),
 * click ID, longclick ID, wait MS, screen (prints the texts shown), shot FILE.png, office METHOD
 * ARGS... (the stand-in's back office), allow (the user allows what the app asked in the
 * permission dialog), scan TEXT (the camera sees a QR code of TEXT), relaunch (the user starts the
 * app again), quit. The main looper runs in step with real time. Tests drive the app through the
 * same methods.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pt-rBR-w960dp-h540dp-land-television-xhdpi", shadows = {Launcher.DeviceToast.class, Launcher.DeviceCamera.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    public static StubServer server;
    /** The started activities, the top one last. */
    public static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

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
        stack.clear();
        stack.add(Robolectric.buildActivity(MainActivity.class, intent).setup());
        idle(1000);
        return (MainActivity) stack.get(0).get();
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
            case "click":
                View view = view(rest);
                view.requestFocus();
                view.performClick();
                idle(300);
                return "ok";
            case "longclick":
                view(rest).performLongClick();
                idle(300);
                return "ok";
            case "wait":
                idle(Long.parseLong(rest));
                return "ok";
            case "screen":
                return screen();
            case "shot":
                shot(rest);
                return "saved " + rest;
            case "office":
                return String.valueOf(office(rest.split("\\s+")));
            case "allow":
                ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[request.requestedPermissions.length]);
                idle(500);
                return "ok";
            case "scan":
                scan(rest);
                idle(500);
                return "ok";
            case "relaunch":  // the device and the stand-in keep their data
                close();
                start(new Intent());
                return "ok";
            default:
                return "unknown command";
        }
    }

    /** Presses and releases a key on the focused window. */
    public static void key(String name) {
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        long now = SystemClock.uptimeMillis();
        dispatch(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        dispatch(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
        idle(200);
    }

    static void dispatch(KeyEvent event) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        boolean shown = dialog != null && dialog.isShowing();
        boolean handled = shown ? dialog.dispatchKeyEvent(event) : top().dispatchKeyEvent(event);
        // As the window does with an arrow key nobody took: the focus moves that way.
        int direction = Arrays.asList(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DPAD_RIGHT).indexOf(event.getKeyCode());
        View focused = (shown ? dialog.getWindow() : top().getWindow()).getDecorView().findFocus();
        if (!handled && direction >= 0 && event.getAction() == KeyEvent.ACTION_DOWN && focused != null) {
            View next = focused.focusSearch(new int[] {View.FOCUS_UP, View.FOCUS_DOWN, View.FOCUS_LEFT, View.FOCUS_RIGHT}[direction]);
            if (next != null) {
                next.requestFocusFromTouch();
            }
        }
    }

    public static Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** The shown view with this id name, in a dialog or the top activity. */
    public static View view(String idName) {
        int id = top().getResources().getIdentifier(idName, "id", top().getPackageName());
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
            follow();
        } while (System.currentTimeMillis() < end);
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
            return;
        }
        if (component.getClassName().equals(MainActivity.class.getName())) {
            while (stack.size() > 1) {
                stack.remove(stack.size() - 1).pause().stop().destroy();
            }
            stack.get(0).newIntent(intent).resume();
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

    static void runService(Intent intent) {
        try {
            Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            // As on a device, the intent is handled on the service's worker thread.
            Robolectric.buildIntentService(type, intent).create().get().onStartCommand(intent, 0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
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
