package br.com.teltania.oletv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ProgressBar;

import org.junit.Test;

import br.com.teltania.iptv.R;
import stub.launcher.Launcher;

public class UpdateTest extends AppTest {
    @Test
    public void aForcedUpdateIsDownloadedRetriedAfterAFailureAndOfferedToTheInstaller() throws Exception {
        start();
        Launcher.server.publishUpdate(2, true);
        Launcher.server.setUpdateError(500);
        run("click username", "type ana", "click password", "type ana123", "click login");
        // The server answers the download with HTTP 500, so the app shows its error and the
        // try_again button.
        assertTrue(waitFor("try_again", 20000).contains("updateErrorMessage: Não foi possível baixar a atualização."));

        Launcher.server.setUpdateError(0);
        run("click try_again", "wait 3000");
        ProgressBar progress = activity.findViewById(R.id.updateProgressBar);
        // The bar counts bytes: its maximum is the size of the downloaded file, and a full bar
        // means the whole file arrived.
        assertEquals(activity.getUpdateFile().length(), progress.getMax());
        assertEquals(progress.getMax(), progress.getProgress());
        Intent install = Launcher.started.get(Launcher.started.size() - 1);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The package reaches the installer through the app's FileProvider authority, as a content
        // URI rather than a file path.
        assertEquals("br.com.teltania.iptv.provider", install.getData().getAuthority());
    }

    @Test
    public void anActiveUserIsOfferedAnOptionalUpdateAtMostOnceInTwoHours() throws Exception {
        start();
        Launcher.server.publishUpdate(2, false);
        run("click username", "type ana", "click password", "type ana123", "click login");
        assertTrue(waitFor("Uma nova versão está disponível", 20000).contains("button2: Cancelar"));

        run("click button2");
        activity.account().refresh();  // the next sync
        // After a refusal within two hours no dialog comes back, and the optional update leaves
        // the account ACTIVE.
        assertFalse(waitFor("Uma nova versão está disponível", 3000).contains("Uma nova versão"));
        assertEquals(app.channel.AuthManager.AuthState.ACTIVE, activity.account().state);

        // Shifting the last shown time back by 7,200,000 ms makes the two-hour limit pass at once.
        activity.lastDialogShownTime -= 2 * 60 * 60 * 1000;  // two hours later
        activity.account().refresh();
        waitFor("Uma nova versão está disponível", 5000);
        run("click button1");
        assertTrue(waitFor("Atualizando", 5000).contains("Atualizando o aplicativo"));
    }
}
