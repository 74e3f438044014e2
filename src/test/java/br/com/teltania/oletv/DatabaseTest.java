package br.com.teltania.oletv;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.sqlite.db.SupportSQLiteDatabase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stub.launcher.Launcher;

public class DatabaseTest extends AppTest {
    private String rows(String sql) {
        StringBuilder rows = new StringBuilder();
        SupportSQLiteDatabase db = activity.getDatabase().getOpenHelper().getWritableDatabase();
        // The try closes the cursor, even when a row fails to read.
        try (Cursor c = db.query(sql)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // A NULL column is read as null and appended as the text "null".
                    rows.append(i > 0 ? " " : "").append(c.getString(i));
                }
                rows.append('\n');
            }
        }
        return rows.toString();
    }

    @Test
    public void aVersion1DatabaseIsMigratedTo4KeepingItsChannels() throws Exception {
        // The tables as version 1 had them: Channel without watchingTime, no Reminder.
        SQLiteDatabase v1 = RuntimeEnvironment.getApplication().openOrCreateDatabase("oletv", Context.MODE_PRIVATE, null);
        v1.execSQL("CREATE TABLE App (id TEXT NOT NULL, name TEXT, packageName TEXT, version INTEGER NOT NULL, `order` INTEGER NOT NULL, status TEXT, PRIMARY KEY(id))");
        v1.execSQL("CREATE INDEX index_App_order ON App (`order`)");
        v1.execSQL("CREATE TABLE Channel (id INTEGER PRIMARY KEY, number TEXT, name TEXT, genre TEXT, type TEXT, classification TEXT,"
                + " iconId TEXT, epgHash TEXT, hasCatchUp INTEGER, hasStartOver INTEGER, isFavorite INTEGER)");
        v1.execSQL("CREATE INDEX index_Channel_number ON Channel (number)");
        v1.execSQL("CREATE TABLE ChannelGenre (`order` INTEGER NOT NULL, name TEXT, PRIMARY KEY(`order`))");
        v1.execSQL("CREATE TABLE Message (id TEXT NOT NULL, title TEXT, content TEXT, sent INTEGER NOT NULL, read INTEGER NOT NULL, PRIMARY KEY(id))");
        v1.execSQL("CREATE INDEX index_Message_sent ON Message (sent)");
        v1.execSQL("INSERT INTO Channel VALUES (101, '001', 'TV Aurora', 'Abertos', 'TV', 'GENERAL', '101.png', 'a1', 1, 1, 1)");
        v1.execSQL("INSERT INTO Channel VALUES (501, '501', 'Rádio Serra FM', 'Rádios', 'RADIO', 'GENERAL', NULL, 'b2', 0, 0, 0)");
        // Version 1 makes the app run every migration up to 4.
        v1.setVersion(1);
        v1.close();

        start();
        // The old rows keep their values, and the added watchingTime column reads 0.
        assertEquals("101 001 TV Aurora 1 1 1 0\n501 501 Rádio Serra FM 0 0 0 0\n",
                rows("SELECT id, number, name, hasCatchUp, hasStartOver, isFavorite, watchingTime FROM Channel ORDER BY id"));
        assertEquals("index_Channel_number\nindex_Channel_watchingTime\nindex_Reminder_start\n",
                rows("SELECT name FROM sqlite_master WHERE name LIKE 'index_Channel%' OR name LIKE 'index_Reminder%' ORDER BY name"));
        assertEquals(4, activity.getDatabase().getOpenHelper().getWritableDatabase().getVersion());
    }

    @Test
    public void theChannelLoadersWritesLandInTheTables() throws Exception {
        login("ana", "ana123");
        waitFor("Olá, Ana", 20000);
        run("wait 3000");
        assertEquals("11\n", rows("SELECT count(*) FROM Channel"));
        assertEquals("1 Abertos\n4 Esportes\n5 Notícias\n10 Filmes\n20 Infantil\n90 Adulto\n",
                rows("SELECT `order`, name FROM ChannelGenre ORDER BY `order`"));

        // A renamed channel is updated on the next sync (closing the menu syncs).
        Launcher.server.renameChannel(101, "Aurora");
        // CENTER enlarges the video, and MENU opens and then closes the menu. The close triggers
        // the sync.
        run("key DPAD_CENTER", "wait 1000", "key MENU", "wait 800", "key MENU", "wait 3000");
        assertEquals("Aurora\n", rows("SELECT name FROM Channel WHERE id = 101"));
    }
}
