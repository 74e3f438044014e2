package br.com.teltania.oletv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.text.Layout;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import stub.launcher.Launcher;

/** The greeting, the partner logo and the clocks of the main screen (drawn as on the device). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GreetingTest extends AppTest {
    @Test
    public void theGreetingLogoAndClocksFollowTheAccountAndTheTime() throws Exception {
        login("ana", "ana123");
        waitFor("timeDisplay", 20000);
        run("wait 2000");
        assertEquals(0xFF1565C0, logoColour());
        Layout greeting = activity.accountNameView.getLayout();
        assertEquals("Olá, Ana Souza", greeting.getText().toString());
        // The laid-out greeting fits within the view, so nothing is cut off.
        assertTrue(greeting.getWidth() <= activity.accountNameView.getWidth() && greeting.getHeight() <= activity.accountNameView.getHeight());

        // "none" makes the account have no logo, which hides the view.
        Launcher.server.setPartnerLogo("ana", "none");
        activity.account().refresh();  // the next sync
        run("wait 3000");
        assertEquals(View.GONE, activity.partnerLogo.getVisibility());
        Launcher.server.setPartnerLogo("ana", "2E7D32");
        activity.account().refresh();
        run("wait 3000");
        assertEquals(0xFF2E7D32, logoColour());

        // The next whole minute. At 10:41:20 it is 10:42. The 62 s wait covers a full minute plus
        // a margin.
        String next = new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() / 60000 * 60000 + 60000));
        String screen = waitFor("time: " + next, 62000);
        assertTrue(screen, screen.contains("timeDisplay: " + next));
    }

    int logoColour() {
        assertEquals(View.VISIBLE, activity.partnerLogo.getVisibility());
        return ((BitmapDrawable) activity.partnerLogo.getDrawable()).getBitmap().getPixel(0, 0);
    }
}
