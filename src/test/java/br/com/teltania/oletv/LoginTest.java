package br.com.teltania.oletv;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.launcher.Launcher;

public class LoginTest extends AppTest {
    /**
     * The same error follows an empty login, a wrong password and an unknown scanned code.
     */
    static final String LOGIN_ERROR = "loginError: Não foi possível entrar";

    @Test
    public void theRightPasswordWithDoneActivates() throws Exception {
        start();
        // "done" submits from the keyboard, with no click on the login button.
        run("click username", "type ana", "click password", "type ana123", "done");
        String screen = waitFor("Olá, Ana Souza", 15000);
        assertTrue(screen, screen.contains("accountName: Olá, Ana Souza"));
    }

    @Test
    public void anEmptyOrWrongLoginShowsTheError() throws Exception {
        start();
        run("click login");
        String screen = waitFor(LOGIN_ERROR, 5000);
        assertTrue(screen, screen.contains(LOGIN_ERROR));
        // The password ana12 is one character short of the right one.
        run("click username", "type ana", "click password", "type ana12", "click login");
        screen = waitFor(LOGIN_ERROR, 5000);
        // The login button stays on screen after the error, so the user can try again.
        assertTrue(screen, screen.contains(LOGIN_ERROR) && screen.contains("login: Entrar"));
    }

    @Test
    public void theDeviceMaximumListsTheAccountsDevices() throws Exception {
        login("bruno", "bruno123");
        String screen = waitFor("Mi Box S", 5000);
        // Each device name and its id are separated by two spaces.
        assertTrue(screen, screen.contains("limite de aparelhos") && screen.contains("Samsung Smart TV  A0B1.C2D3.E4F5")
                && screen.contains("Xiaomi Mi Box S  5C6D.7E8F.9A0B"));
    }

    @Test
    public void aScannedCodeActivates() throws Exception {
        start();
        // A link hash that the server makes for ana, as a QR code would carry it.
        scan(Launcher.server.newLinkHash("ana"));
        String screen = waitFor("Olá, Ana Souza", 15000);
        assertTrue(screen, screen.contains("accountName: Olá, Ana Souza"));
    }

    @Test
    public void anUnknownScannedCodeShowsTheDeviceError() throws Exception {
        start();
        scan("ABCD1234");
        String screen = waitFor(LOGIN_ERROR, 5000);
        assertTrue(screen, screen.contains(LOGIN_ERROR));
    }

    /** Activates with the QR code button, allows the camera and shows it the code. */
    void scan(String code) throws Exception {
        // From the starting focus, two downs and a right reach the QR code button.
        run("key DPAD_DOWN DPAD_DOWN DPAD_RIGHT DPAD_CENTER", "allow");
        assertTrue(Launcher.top() instanceof ScannerActivity);
        run("scan " + code);
    }
}
