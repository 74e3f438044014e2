package br.com.teltania.oletv;

import android.content.Intent;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stub.launcher.Launcher;

/** Base of the app's tests: MainActivity on the TV screen against the stand-in server, driven as the launcher drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pt-rBR-w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    protected MainActivity activity;

    /** Starts MainActivity and waits until the login pane shows. */
    protected MainActivity start() throws Exception {
        activity = Launcher.start(new Intent());
        waitFor("login", 20000);
        return activity;
    }

    /** Starts and logs in as a user of the stand-in, until the fragment shows. */
    protected MainActivity login(String user, String password) throws Exception {
        start();
        run("click username", "type " + user, "click password", "type " + password, "click login");
        return activity;
    }

    /** Runs launcher commands; returns the output of the last. */
    protected String run(String... commands) throws Exception {
        String out = "";
        for (String command : commands) {
            out = Launcher.command(command);
        }
        return out;
    }

    protected String screen() {
        return Launcher.screen();
    }

    /** Lets the app run until the screen shows the text, at most ms milliseconds; returns the screen. */
    protected String waitFor(String text, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!screen().contains(text) && System.currentTimeMillis() < end) {
            Launcher.idle(200);
        }
        return screen();
    }

    @After
    public void stop() {
        Launcher.stop();
    }
}
