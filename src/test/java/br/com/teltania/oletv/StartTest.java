package br.com.teltania.oletv;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.launcher.Launcher;

public class StartTest extends AppTest {
    @Test
    public void aNewDeviceRequestsActivationAndShowsTheLoginPane() throws Exception {
        start();
        String screen = screen();
        assertTrue(screen, screen.contains("login: Entrar"));
        assertTrue(screen, Launcher.server.pendingActivation() != null);
    }
}
