package br.com.teltania.oletv;

import android.content.Intent;

import com.google.android.exoplayer2.Player;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.player2.PlayerController;
import stub.launcher.Launcher;

/** Base of the app's tests: MainActivity on the TV screen against the stand-in server, driven as the launcher drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pt-rBR-w960dp-h540dp-land-television-xhdpi", shadows = {Launcher.DeviceToast.class, Launcher.DeviceCamera.class})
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
            // Each output replaces the previous one, so earlier outputs are lost.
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
        // Each turn lets the app run 200 ms. The wall clock bounds the loop, so a text that never
        // shows costs at most ms plus one turn.
        while (!screen().contains(text) && System.currentTimeMillis() < end) {
            Launcher.idle(200);
        }
        return screen();
    }

    /** Lets the app run until the condition holds, at most ms milliseconds; returns whether it held. */
    protected boolean until(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Launcher.idle(200);
        }
        // Checked once more, so a condition met on the last turn still counts.
        return condition.getAsBoolean();
    }

    /** The guide rebuilds its programme rows at each ten-minute mark; a walk through them starts after a near mark. */
    protected void pastANearTenMinuteMark() throws Exception {
        // Milliseconds to the next ten-minute mark. With 30 s left, the wait is 32 s, ending 2 s
        // past the mark. With a minute or more left, nothing waits.
        long left = 600000 - System.currentTimeMillis() % 600000;
        if (left < 60000) {
            run("wait " + (left + 2000));
        }
    }

    /** The player controller, as the video fragment made it. */
    protected PlayerController player() {
        return activity.getVideoFragment().playerController;
    }

    /** Waits until the player has prepared the live stream of the channel with this id (READY). */
    protected boolean playing(int channelId) {
        // The fragment may not exist yet. Only a READY player on that channel's /live/<id>/ path
        // counts.
        return until(() -> activity.getVideoFragment() != null && player().player.getPlaybackState() == Player.STATE_READY
                && player().player.getCurrentMediaItem().playbackProperties.uri.getPath().contains("/live/" + channelId + "/"), 30000);
    }

    /** Logs in as ana, waits until the first channel plays and turns the video to full screen. */
    protected PlayerController watch() throws Exception {
        login("ana", "ana123");
        if (!playing(101)) {
            throw new AssertionError("channel 101 does not play: " + screen());
        }
        run("key DPAD_CENTER", "wait 1000");
        return player();
    }

    @After
    public void stop() {
        Launcher.stop();
    }
}
