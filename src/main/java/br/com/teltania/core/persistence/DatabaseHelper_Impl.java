package br.com.teltania.core.persistence;

import android.content.Context;

import app.db.dao.ChannelDao;
import app.db.dao.ChannelDaoImpl;
import app.db.dao.GenreDao;
import app.db.dao.GenreDaoImpl;
import app.db.dao.MessageDao;
import app.db.dao.MessageDaoImpl;
import app.db.dao.ReminderDaoImpl;
import app.db.dao.ScheduleDao;

import b.o.f;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Concrete database for DatabaseHelper. It builds the schema on a fresh file, drops it, verifies
 * it table by table, clears it, and hands out one lazily built DAO of each kind.
 */
@SuppressWarnings({ "unchecked", "cast" })
public final class DatabaseHelper_Impl extends DatabaseHelper {
    // These fields are volatile so that the unlocked first read in each getter sees a fully built
    // DAO published by another thread.
    public volatile ChannelDao channelDao;

    public volatile GenreDao appDao;

    public volatile MessageDao reminderDao;

    public volatile ScheduleDao messageDao;

    @Override
    public b.q.a.c_2 a(b.o.a_2 configuration) {
        // The 4 equals the end version of the last migration added in DatabaseHelper.build.
        final f _openCallback = new f(configuration, new f.a_2(4) {
            // Creates every table and index in the shape the check method below expects. `order`
            // is quoted because ORDER is an SQL keyword. The value written to room_master_table at
            // row 42 is the same string passed as the first hash argument to this callback, and
            // the two must stay equal.
            @Override
            public void a(b.q.a.b_2 _db) {
                ((b.q.a.g.a_2) _db).b.execSQL("CREATE TABLE IF NOT EXISTS `App` (`id` TEXT NOT NULL, `name` TEXT, `packageName` TEXT, `version` INTEGER NOT NULL, `order` INTEGER NOT NULL, `status` TEXT, PRIMARY KEY(`id`))");
                ((b.q.a.g.a_2) _db).b.execSQL("CREATE  INDEX `index_App_order` ON `App` (`order`)");
                ((b.q.a.g.a_2) _db).b.execSQL("CREATE TABLE IF NOT EXISTS `Channel` (`id` INTEGER NOT NULL, `number` TEXT, `name` TEXT, `genre` TEXT, `type` TEXT, `classification` TEXT, `iconId` TEXT, `epgHash` TEXT, `hasCatchUp` INTEGER NOT NULL, `hasStartOver` INTEGER NOT NULL, `isFavorite` INTEGER NOT NULL, `watchingTime` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                ((b.q.a.g.a_2) _db).b.execSQL("CREATE  INDEX `index_Channel_number` ON `Channel` (`number`)");
                ((b.q.a.g.a_2) _db).b.execSQL("CREATE  INDEX `index_Channel_watchingTime` ON `Channel` (`watchingTime`)");
                ((b.q.a.g.a_2) _db).b.execSQL("CREATE TABLE IF NOT EXISTS `ChannelGenre` (`order` INTEGER NOT NULL, `name` TEXT, PRIMARY KEY(`order`))");
                ((b.q.a.g.a_2) _db).b.execSQL("CREATE TABLE IF NOT EXISTS `Message` (`id` TEXT NOT NULL, `title` TEXT, `content` TEXT, `sent` INTEGER NOT NULL, `read` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                ((b.q.a.g.a_2) _db).b.execSQL("CREATE  INDEX `index_Message_sent` ON `Message` (`sent`)");
                ((b.q.a.g.a_2) _db).b.execSQL("CREATE TABLE IF NOT EXISTS `Reminder` (`channelId` INTEGER NOT NULL, `start` INTEGER NOT NULL, PRIMARY KEY(`channelId`, `start`))");
                ((b.q.a.g.a_2) _db).b.execSQL("CREATE  INDEX `index_Reminder_start` ON `Reminder` (`start`)");
                ((b.q.a.g.a_2) _db).b.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                ((b.q.a.g.a_2) _db).b.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"686f37773634f76e21ff98e928ddd95b\")");
            }

            // Drops the five entity tables; room_master_table is left in place.
            @Override
            public void b(b.q.a.b_2 _db) {
                ((b.q.a.g.a_2) _db).b.execSQL("DROP TABLE IF EXISTS `App`");
                ((b.q.a.g.a_2) _db).b.execSQL("DROP TABLE IF EXISTS `Channel`");
                ((b.q.a.g.a_2) _db).b.execSQL("DROP TABLE IF EXISTS `ChannelGenre`");
                ((b.q.a.g.a_2) _db).b.execSQL("DROP TABLE IF EXISTS `Message`");
                ((b.q.a.g.a_2) _db).b.execSQL("DROP TABLE IF EXISTS `Reminder`");
            }

            // Checks each table in the opened database against the expected schema.
            @Override
            public void c(b.q.a.b_2 _db) {
                final HashMap<String, b.o.j.a_2.a_3> _columnsApp = new HashMap<String, b.o.j.a_2.a_3>(6);
                _columnsApp.put("id", new b.o.j.a_2.a_3("id", "TEXT", true, 1));
                _columnsApp.put("name", new b.o.j.a_2.a_3("name", "TEXT", false, 0));
                _columnsApp.put("packageName", new b.o.j.a_2.a_3("packageName", "TEXT", false, 0));
                _columnsApp.put("version", new b.o.j.a_2.a_3("version", "INTEGER", true, 0));
                _columnsApp.put("order", new b.o.j.a_2.a_3("order", "INTEGER", true, 0));
                _columnsApp.put("status", new b.o.j.a_2.a_3("status", "TEXT", false, 0));
                final HashSet<b.o.j.a_2.b_2> _foreignKeysApp = new HashSet<b.o.j.a_2.b_2>(0);
                final HashSet<b.o.j.a_2.d_2> _indicesApp = new HashSet<b.o.j.a_2.d_2>(1);
                _indicesApp.add(new b.o.j.a_2.d_2("index_App_order", false, Arrays.asList("order")));
                final b.o.j.a_2 _infoApp = new b.o.j.a_2("App", _columnsApp, _foreignKeysApp, _indicesApp);
                final b.o.j.a_2 _existingApp = b.o.j.a_2.a(_db, "App");
                // Any difference from the description read back from the database throws. The
                // message names the entity class and prints both descriptions side by side. Each
                // of the five tables is checked this way, in order, and the first mismatch ends
                // the check.
                if (! _infoApp.equals(_existingApp)) {
                    throw new IllegalStateException("Migration didn't properly handle App(br.com.teltania.core.persistence.entities.App).\n"
                            + " Expected:\n" + _infoApp + "\n"
                            + " Found:\n" + _existingApp);
                }
                final HashMap<String, b.o.j.a_2.a_3> _columnsChannel = new HashMap<String, b.o.j.a_2.a_3>(12);
                _columnsChannel.put("id", new b.o.j.a_2.a_3("id", "INTEGER", true, 1));
                _columnsChannel.put("number", new b.o.j.a_2.a_3("number", "TEXT", false, 0));
                _columnsChannel.put("name", new b.o.j.a_2.a_3("name", "TEXT", false, 0));
                _columnsChannel.put("genre", new b.o.j.a_2.a_3("genre", "TEXT", false, 0));
                _columnsChannel.put("type", new b.o.j.a_2.a_3("type", "TEXT", false, 0));
                _columnsChannel.put("classification", new b.o.j.a_2.a_3("classification", "TEXT", false, 0));
                _columnsChannel.put("iconId", new b.o.j.a_2.a_3("iconId", "TEXT", false, 0));
                _columnsChannel.put("epgHash", new b.o.j.a_2.a_3("epgHash", "TEXT", false, 0));
                _columnsChannel.put("hasCatchUp", new b.o.j.a_2.a_3("hasCatchUp", "INTEGER", true, 0));
                _columnsChannel.put("hasStartOver", new b.o.j.a_2.a_3("hasStartOver", "INTEGER", true, 0));
                _columnsChannel.put("isFavorite", new b.o.j.a_2.a_3("isFavorite", "INTEGER", true, 0));
                _columnsChannel.put("watchingTime", new b.o.j.a_2.a_3("watchingTime", "INTEGER", true, 0));
                final HashSet<b.o.j.a_2.b_2> _foreignKeysChannel = new HashSet<b.o.j.a_2.b_2>(0);
                final HashSet<b.o.j.a_2.d_2> _indicesChannel = new HashSet<b.o.j.a_2.d_2>(2);
                _indicesChannel.add(new b.o.j.a_2.d_2("index_Channel_number", false, Arrays.asList("number")));
                _indicesChannel.add(new b.o.j.a_2.d_2("index_Channel_watchingTime", false, Arrays.asList("watchingTime")));
                final b.o.j.a_2 _infoChannel = new b.o.j.a_2("Channel", _columnsChannel, _foreignKeysChannel, _indicesChannel);
                final b.o.j.a_2 _existingChannel = b.o.j.a_2.a(_db, "Channel");
                if (! _infoChannel.equals(_existingChannel)) {
                    throw new IllegalStateException("Migration didn't properly handle Channel(br.com.teltania.core.persistence.entities.Channel).\n"
                            + " Expected:\n" + _infoChannel + "\n"
                            + " Found:\n" + _existingChannel);
                }
                final HashMap<String, b.o.j.a_2.a_3> _columnsChannelGenre = new HashMap<String, b.o.j.a_2.a_3>(2);
                _columnsChannelGenre.put("order", new b.o.j.a_2.a_3("order", "INTEGER", true, 1));
                _columnsChannelGenre.put("name", new b.o.j.a_2.a_3("name", "TEXT", false, 0));
                final HashSet<b.o.j.a_2.b_2> _foreignKeysChannelGenre = new HashSet<b.o.j.a_2.b_2>(0);
                final HashSet<b.o.j.a_2.d_2> _indicesChannelGenre = new HashSet<b.o.j.a_2.d_2>(0);
                final b.o.j.a_2 _infoChannelGenre = new b.o.j.a_2("ChannelGenre", _columnsChannelGenre, _foreignKeysChannelGenre, _indicesChannelGenre);
                final b.o.j.a_2 _existingChannelGenre = b.o.j.a_2.a(_db, "ChannelGenre");
                if (! _infoChannelGenre.equals(_existingChannelGenre)) {
                    throw new IllegalStateException("Migration didn't properly handle ChannelGenre(br.com.teltania.core.persistence.entities.ChannelGenre).\n"
                            + " Expected:\n" + _infoChannelGenre + "\n"
                            + " Found:\n" + _existingChannelGenre);
                }
                final HashMap<String, b.o.j.a_2.a_3> _columnsMessage = new HashMap<String, b.o.j.a_2.a_3>(5);
                _columnsMessage.put("id", new b.o.j.a_2.a_3("id", "TEXT", true, 1));
                _columnsMessage.put("title", new b.o.j.a_2.a_3("title", "TEXT", false, 0));
                _columnsMessage.put("content", new b.o.j.a_2.a_3("content", "TEXT", false, 0));
                _columnsMessage.put("sent", new b.o.j.a_2.a_3("sent", "INTEGER", true, 0));
                _columnsMessage.put("read", new b.o.j.a_2.a_3("read", "INTEGER", true, 0));
                final HashSet<b.o.j.a_2.b_2> _foreignKeysMessage = new HashSet<b.o.j.a_2.b_2>(0);
                final HashSet<b.o.j.a_2.d_2> _indicesMessage = new HashSet<b.o.j.a_2.d_2>(1);
                _indicesMessage.add(new b.o.j.a_2.d_2("index_Message_sent", false, Arrays.asList("sent")));
                final b.o.j.a_2 _infoMessage = new b.o.j.a_2("Message", _columnsMessage, _foreignKeysMessage, _indicesMessage);
                final b.o.j.a_2 _existingMessage = b.o.j.a_2.a(_db, "Message");
                if (! _infoMessage.equals(_existingMessage)) {
                    throw new IllegalStateException("Migration didn't properly handle Message(br.com.teltania.core.persistence.entities.Message).\n"
                            + " Expected:\n" + _infoMessage + "\n"
                            + " Found:\n" + _existingMessage);
                }
                final HashMap<String, b.o.j.a_2.a_3> _columnsReminder = new HashMap<String, b.o.j.a_2.a_3>(2);
                // The trailing numbers follow PRIMARY KEY(channelId, start): 1 for channelId, 2
                // for start. Single-key tables use 1 for their key column, and non-key columns
                // carry 0.
                _columnsReminder.put("channelId", new b.o.j.a_2.a_3("channelId", "INTEGER", true, 1));
                _columnsReminder.put("start", new b.o.j.a_2.a_3("start", "INTEGER", true, 2));
                final HashSet<b.o.j.a_2.b_2> _foreignKeysReminder = new HashSet<b.o.j.a_2.b_2>(0);
                final HashSet<b.o.j.a_2.d_2> _indicesReminder = new HashSet<b.o.j.a_2.d_2>(1);
                _indicesReminder.add(new b.o.j.a_2.d_2("index_Reminder_start", false, Arrays.asList("start")));
                final b.o.j.a_2 _infoReminder = new b.o.j.a_2("Reminder", _columnsReminder, _foreignKeysReminder, _indicesReminder);
                final b.o.j.a_2 _existingReminder = b.o.j.a_2.a(_db, "Reminder");
                if (! _infoReminder.equals(_existingReminder)) {
                    throw new IllegalStateException("Migration didn't properly handle Reminder(br.com.teltania.core.persistence.entities.Reminder).\n"
                            + " Expected:\n" + _infoReminder + "\n"
                            + " Found:\n" + _existingReminder);
                }
            }
        }, "686f37773634f76e21ff98e928ddd95b", "2962b8c2fb4481f9fd6861e1c3f0e8b5");
        final Context _context = configuration.b;
        final String _name = configuration.c;
        // The context is required here; the name is passed on as given.
        if (_context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        final b.q.a.c_2.b_2 _sqliteConfig = new b.q.a.c_2.b_2(_context, _name, _openCallback);
        final b.q.a.c_2 _helper = ((b.q.a.g.c_2) configuration.a).a(_sqliteConfig);
        return _helper;
    }

    // Empties all five tables. The deletes run inside the try block, and super.k() is reached only
    // if none of them threw. The finally block runs either way.
    @Override
    public void c() {
        super.a();
        final b.q.a.b_2 _db = ((b.q.a.g.b_2) super.c).a();
        try {
            super.b();
            ((b.q.a.g.a_2) _db).b.execSQL("DELETE FROM `App`");
            ((b.q.a.g.a_2) _db).b.execSQL("DELETE FROM `Channel`");
            ((b.q.a.g.a_2) _db).b.execSQL("DELETE FROM `ChannelGenre`");
            ((b.q.a.g.a_2) _db).b.execSQL("DELETE FROM `Message`");
            ((b.q.a.g.a_2) _db).b.execSQL("DELETE FROM `Reminder`");
            super.k();
        } finally {
            // This runs even after a failed delete. The FULL checkpoint moves write-ahead-log
            // content back into the main database file. Its result is closed at once because only
            // the side effect is wanted.
            super.e();
            ((b.q.a.g.a_2) _db).a("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside an open transaction. It runs only when b() returns
            // false, reclaiming the space the deletes freed.
            if (!((b.q.a.g.a_2) _db).b()) {
                ((b.q.a.g.a_2) _db).b.execSQL("VACUUM");
            }
        }
    }

    @Override
    public b.o.d_2 d() {
        // Names the same five tables that the create, drop and clear steps handle.
        return new b.o.d_2(this, "App","Channel","ChannelGenre","Message","Reminder");
    }

    // Double-checked creation. The unlocked read serves the common case, and the second check
    // under the lock keeps two threads from building two instances. Every getter below follows
    // this pattern, so each DAO exists at most once per database object.
    @Override
    public ChannelDao getChannelDao() {
        if (channelDao != null) {
            return channelDao;
        } else {
            synchronized(this) {
                if(channelDao == null) {
                    channelDao = new ChannelDaoImpl(DatabaseHelper_Impl.this);
                }
                return channelDao;
            }
        }
    }

    @Override
    public GenreDao getAppDao() {
        if (appDao != null) {
            return appDao;
        } else {
            synchronized(this) {
                if(appDao == null) {
                    appDao = new GenreDaoImpl(DatabaseHelper_Impl.this);
                }
                return appDao;
            }
        }
    }

    @Override
    public MessageDao getReminderDao() {
        if (reminderDao != null) {
            return reminderDao;
        } else {
            synchronized(this) {
                if(reminderDao == null) {
                    reminderDao = new MessageDaoImpl(DatabaseHelper_Impl.this);
                }
                return reminderDao;
            }
        }
    }

    @Override
    public ScheduleDao getMessageDao() {
        if (messageDao != null) {
            return messageDao;
        } else {
            synchronized(this) {
                if(messageDao == null) {
                    messageDao = new ReminderDaoImpl(DatabaseHelper_Impl.this);
                }
                return messageDao;
            }
        }
    }
}
