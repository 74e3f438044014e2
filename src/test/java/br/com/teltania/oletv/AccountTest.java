package br.com.teltania.oletv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.ImageView;

import java.net.NetworkInterface;
import java.util.List;

import org.junit.Test;

import app.channel.AuthManager;
import stub.launcher.Launcher;

public class AccountTest extends AppTest {
    /** Logs in as ana and opens a menu option with the MENU key in full screen. */
    private void openMenu(String button) throws Exception {
        login("ana", "ana123");
        waitFor("Olá, Ana", 20000);
        // DPAD_CENTER enlarges the video, and MENU then opens the menu over it.
        run("wait 2000", "key DPAD_CENTER", "wait 1000", "key MENU", "wait 800", "click " + button, "wait 1500");
    }

    /** Changes the password in its pane; returns the screen with the answer, back on My account. */
    private String changePassword(String current, String password, String confirmation) throws Exception {
        String screen = run("click menuButtonChangePassword", "type " + current, "click menuMyAccountNewPassword", "type " + password,
                "click menuMyAccountConfirmationPassword", "type " + confirmation, "click menuButtonChangePasswordConfirm", "wait 1500", "screen");
        // On any answer but success, the pane stays open. BACK returns to My account so the next
        // call starts from there.
        if (!screen.contains("Senha alterada")) {
            run("key BACK", "wait 300");
        }
        return screen;
    }

    @Test
    public void myAccountShowsTheDeviceChangesThePasswordAndLogsOut() throws Exception {
        openMenu("menuButtonMyAccount");
        // Uses eth0, or wlan0 if there is no eth0.
        NetworkInterface port = NetworkInterface.getByName("eth0") != null ? NetworkInterface.getByName("eth0") : NetworkInterface.getByName("wlan0");
        String mac = "";
        for (byte b : port.getHardwareAddress()) {
            mac += String.format("%02X", b);
        }
        // The 12 hex digits are grouped 4.4.4. For example, bytes 00 1A 2B 3C 4D 5E give
        // "001A.2B3C.4D5E".
        String serial = mac.substring(0, 4) + "." + mac.substring(4, 8) + "." + mac.substring(8);
        assertTrue(screen(), screen().contains("myAccountName: Ana Souza\nmyAccountUsername: ana\nmyAccountSerial: " + serial + "\nmyAccountVersion: "
                + activity.account().versionName + "\n"));

        // Each rejected attempt leaves the password as ana123. Only the last call changes it, so
        // the order matters.
        assertTrue(changePassword("ana123", "ana123", "ana123").contains("A nova senha deve ser diferente da atual."));
        assertTrue(changePassword("ana123", "ana1234", "ana1235").contains("A confirmação não confere com a nova senha."));
        assertTrue(changePassword("ana123", "ana1", "ana1").contains("A nova senha é muito curta."));
        assertTrue(changePassword("ana12", "ana1234", "ana1234").contains("Senha atual incorreta."));
        assertTrue(changePassword("ana123", "ana1234", "ana1234").contains("menuMyAccountMessage: Senha alterada com sucesso."));

        // Logout: confirmed with OK, the server forgets this device and the app its data.
        run("key DPAD_RIGHT", "wait 300", "key DPAD_CENTER", "wait 500");
        assertTrue(screen(), screen().contains("Deseja sair da conta neste aparelho?"));
        run("key DPAD_RIGHT", "wait 300", "key DPAD_RIGHT", "wait 300", "key DPAD_CENTER");
        waitFor("Entrar", 10000);
        // Only the other device of the account is left on the server.
        assertEquals(List.of("Teltania STB-100"), Launcher.server.devices("ana"));
        assertNull(activity.account().getDeviceId());
        assertTrue(activity.getMessageLoader().prefs.getAll().isEmpty());
        assertTrue(activity.account().state == AuthManager.AuthState.INITIAL || activity.account().state == AuthManager.AuthState.WAITING);
    }

    @Test
    public void aNewDeviceIsLinkedWithTheQrCodeAndRemoved() throws Exception {
        openMenu("menuButtonMyDevices");
        // Two devices in use out of at most three.
        assertTrue(screen(), screen().contains("myDevicesCount: 2 de 3 aparelhos em uso"));

        // The pane shows the code as a QR; leaving it stops the polling.
        run("click menuButtonNewDevice", "wait 1500");
        ImageView code = (ImageView) Launcher.view("deviceActivationCode");
        assertNotNull(code.getDrawable());
        assertEquals(Launcher.server.latestLinkHash(), code.getTag());
        AuthManager.HashPollThread poll = activity.account().hashThreadRef.get();
        run("key BACK", "wait 500");
        // Bounded wait. The thread must have ended once BACK left the pane.
        poll.join(2000);
        assertFalse(poll.isAlive());

        run("click menuButtonNewDevice", "wait 1500");
        Launcher.server.expireLinkHash(Launcher.server.latestLinkHash());
        // The polling must notice the server-side expiry within five seconds.
        assertTrue(waitFor("expirou", 5000), screen().contains("deviceActivationMessage: O código expirou."));

        // Another device activates with the code: the pane goes back to the list, which has it.
        run("key BACK", "wait 500", "click menuButtonNewDevice", "wait 1500");
        assertTrue(Launcher.server.activateWithHash(Launcher.server.latestLinkHash(), "Philips", "55PUS"));
        assertTrue(waitFor("3 de 3", 5000), screen().contains("myDevicesCount: 3 de 3 aparelhos em uso"));
        assertTrue(screen(), screen().contains("myDeviceBrand: Philips"));

        // Only that one can be selected; Remove asks to confirm.
        run("key DPAD_RIGHT", "wait 300", "key DPAD_DOWN", "wait 300", "key DPAD_DOWN", "wait 300", "key DPAD_CENTER", "wait 300",
                "click menuButtonRemoveDevice", "wait 500");
        assertTrue(screen(), screen().contains("Remover os dispositivos selecionados?"));
        run("key DPAD_RIGHT", "wait 300", "key DPAD_RIGHT", "wait 300", "key DPAD_CENTER", "wait 2000");
        assertTrue(screen(), screen().contains("myDevicesCount: 2 de 3 aparelhos em uso"));
        assertEquals(2, Launcher.server.devices("ana").size());
        assertFalse(Launcher.server.devices("ana").contains("Philips 55PUS"));

        // MENU pressed again while the menu slides out leaves it closed.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // Sent back to back with no wait, so the second press arrives while the menu is still
        // sliding out.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        run("wait 1000");
        assertFalse(screen(), screen().contains("menuButtonOk"));
    }
}
