package br.com.teltania.oletv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.launcher.Launcher;

public class StartTest extends AppTest {
    @Test
    public void aNewDeviceRequestsActivationAndShowsTheLoginPane() throws Exception {
        start();
        String screen = screen();
        // The login pane also shows the clock.
        assertTrue(screen, screen.contains("login: Entrar") && screen.contains("time: "));
        // A fresh device has an activation request waiting on the server.
        assertTrue(screen, Launcher.server.pendingActivation() != null);
    }

    @Test
    public void anApprovedActivationShowsTheGreetingTheLogoAndTheVideo() throws Exception {
        start();
        // Approving the request for ana in the back office activates the device.
        run("office approveActivation " + Launcher.server.pendingActivation() + " ana");
        String screen = waitFor("Olá, Ana Souza", 15000);
        assertTrue(screen, screen.contains("accountName: Olá, Ana Souza"));
        // The result of until is not asserted here, so the asserts below give the failure message.
        until(() -> activity.partnerLogo.isShown() && !activity.getChannelLoader().getChannels().isEmpty(), 20000);
        assertTrue(activity.partnerLogo.isShown());
        assertNotNull(activity.getVideoFragment());
        assertFalse(activity.getChannelLoader().getChannels().isEmpty());
    }

    @Test
    public void aRefusedActivationStartsOver() throws Exception {
        start();
        String refused = Launcher.server.pendingActivation();
        run("office refuseActivation " + refused);
        // A refused request is replaced by a new one with a different code.
        until(() -> Launcher.server.pendingActivation() != null && !refused.equals(Launcher.server.pendingActivation()), 20000);
        assertNotNull(Launcher.server.pendingActivation());
        assertNotEquals(refused, Launcher.server.pendingActivation());
        assertTrue(waitFor("login: Entrar", 10000).contains("login: Entrar"));
    }

    @Test
    public void waitingFifteenMinutesStopsUntilTryAgain() throws Exception {
        start();
        String request = Launcher.server.pendingActivation();
        // The wait began 15 minutes ago.
        activity.account().stateChangedAt -= 15 * 60 * 1000;
        // refresh() is called at once so the shifted time is checked without waiting.
        activity.account().refresh();
        String screen = waitFor("Tentar novamente", 15000);
        assertTrue(screen, screen.contains("try_again: Tentar novamente"));
        run("click try_again");
        screen = waitFor("login: Entrar", 10000);
        assertTrue(screen, screen.contains("login: Entrar"));
        // Try again sends a new request with a new code.
        assertNotEquals(request, Launcher.server.pendingActivation());
    }

    @Test
    public void aKnownDeviceIsActiveOnTheNextStart() throws Exception {
        login("ana", "ana123");
        waitFor("Olá, Ana Souza", 15000);
        // This is the request from before the restart.
        String request = Launcher.server.pendingActivation();
        until(() -> !activity.getChannelLoader().getChannels().isEmpty(), 20000);  // the channel list is stored
        run("restart");
        activity = (MainActivity) Launcher.top();
        String screen = waitFor("Olá, Ana Souza", 15000);
        assertTrue(screen, screen.contains("accountName: Olá, Ana Souza"));
        // A known device sends no new activation request when it starts again.
        assertEquals(request, Launcher.server.pendingActivation());
    }

    @Test
    public void anInactiveAccountShowsTheInactivePane() throws Exception {
        // carla's account is inactive.
        login("carla", "carla123");
        String screen = waitFor("inativa", 15000);
        assertTrue(screen, screen.contains("Sua conta está inativa"));
    }

    @Test
    public void backTwiceExits() throws Exception {
        start();
        run("key BACK");
        // The first BACK alone does not close the app.
        assertFalse(activity.isFinishing());
        run("key BACK");
        assertTrue(activity.isFinishing());
    }
}
