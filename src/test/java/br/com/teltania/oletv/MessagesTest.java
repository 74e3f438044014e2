package br.com.teltania.oletv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;

import app.config.remote.RemoteConfig;
import br.com.teltania.iptv.R;
import stub.launcher.Launcher;

public class MessagesTest extends AppTest {
    /** Rows of the Message table as "title read?", newest first. */
    private String messageRows() {
        StringBuilder rows = new StringBuilder();
        try (Cursor c = activity.getDatabase().getOpenHelper().getWritableDatabase().query("SELECT title, read FROM Message ORDER BY sent DESC")) {
            while (c.moveToNext()) {
                // The read column is a number, and any value above zero counts as read.
                rows.append(c.getString(0)).append(c.getLong(1) > 0 ? " read" : " new").append('\n');
            }
        }
        return rows.toString();
    }

    @Test
    public void theMessageLogIsAppliedStoredAndCountedOnTheBadge() throws Exception {
        login("ana", "ana123");
        waitFor("Olá, Ana", 20000);
        // OK shows the banner that carries the unread count.
        run("wait 3000", "key DPAD_CENTER");
        waitFor("1 nova mensagem", 5000);
        // Of the two logged messages, only the newer one is unread.
        assertEquals("Novo canal new\nBem-vinda! read\n", messageRows());

        // A message deleted in the back office goes on the next sync (closing the menu syncs).
        String id;
        try (Cursor c = activity.getDatabase().getOpenHelper().getWritableDatabase().query("SELECT id FROM Message WHERE title = 'Novo canal'")) {
            // The first row is taken because the log holds one message with this title.
            c.moveToFirst();
            id = c.getString(0);
        }
        Launcher.server.deleteMessage("ana", id);
        // The menu is opened and closed to sync, and 3 s lets the sync finish.
        run("key MENU", "wait 800", "key MENU", "wait 3000");
        assertEquals("Bem-vinda! read\n", messageRows());
        // The deleted message was the only unread one, so the count falls to 0.
        assertEquals(0, activity.getMessageLoader().unreadCount);

        // A message whose body can't be fetched comes on a later sync.
        Launcher.server.setCallError(RemoteConfig.messageGetPath, 500);
        // While the body fetch answers 500, the new message is not stored at all.
        run("office addMessage ana Promo Novidades", "key MENU", "wait 800", "key MENU", "wait 3000");
        assertEquals("Bem-vinda! read\n", messageRows());
        // A code of 0 clears the error for later calls.
        Launcher.server.setCallError(RemoteConfig.messageGetPath, 0);
        run("key MENU", "wait 800", "key MENU", "wait 3000");
        assertEquals("Promo new\nBem-vinda! read\n", messageRows());
    }

    @Test
    public void aNewMessageArrivesIsListedOpenedAndMarkedRead() throws Exception {
        login("ana", "ana123");
        waitFor("Olá, Ana", 20000);
        run("wait 3000", "key DPAD_CENTER", "office addMessage ana Promo Novidades", "key MENU", "wait 800", "key MENU", "wait 3000");
        // There are two unread: "Novo canal" from the log and the added "Promo".
        assertTrue(run("key DPAD_CENTER", "wait 1000", "screen").contains("newMessageCount: 2 novas mensagens"));

        run("key MENU", "wait 800", "click menuButtonMessages");
        String screen = screen();
        // There are three messages in all, and the newest, Promo, is listed first.
        assertTrue(screen, screen.contains("messagesCount: Mensagens: 3\nmessageTitle: Promo\nmessageSent: "));
        GridView list = (GridView) Launcher.view("messagesGrid");
        // The icon marks unread messages: it is shown on Promo and hidden on the third, already
        // read.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.messageIcon).getVisibility());
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.messageIcon).getVisibility());

        run("key DPAD_RIGHT", "wait 300", "key DPAD_CENTER", "wait 500");
        assertTrue(screen(), screen().contains("messageContent: Novidades"));
        // After 6 s open, the message counts as read, which leaves one unread.
        run("wait 6000");
        assertEquals(1, activity.getMessageLoader().unreadCount);
        run("key BACK", "wait 500");
        // The grid row loses its unread icon once the reader is closed.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.messageIcon).getVisibility());

        run("key BACK", "wait 1500", "key DPAD_CENTER", "wait 1000");
        assertTrue(screen(), screen().contains("newMessageCount: 1 nova mensagem"));
    }
}
