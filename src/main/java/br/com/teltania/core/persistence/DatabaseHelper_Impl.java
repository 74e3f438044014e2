/*
 * Implements the Room database: the open helper that creates, migrates and checks the schema at
 * version 4, the table-clearing routine, the invalidation tracker and lazily created DAO
 * singletons. When Room opens the file, the RoomOpenHelper delegate runs createAllTables on a new
 * file, or, after the migrations in DatabaseHelper, validateMigration to compare the five tables
 * with the expected layout. onOpen then hands the database to RoomDatabase and starts change
 * tracking for the same five tables listed in createInvalidationTracker. Each DAO getter builds
 * its implementation once per database instance and passes this database to it.
 */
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

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings({ "unchecked", "cast" })
public final class DatabaseHelper_Impl extends DatabaseHelper {
    // volatile lets the DAO getters below read a fully built instance without locking; those
    // getters write each field at most once, inside synchronized(this).
    public volatile ChannelDao channelDao;

    public volatile GenreDao genreDao;

    public volatile MessageDao messageDao;

    public volatile ScheduleDao reminderDao;

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The 4 given to Delegate is the schema version the file is brought to, which is where the
        // last migration registered in DatabaseHelper, 3→4, ends.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Runs only for a file with no tables yet and writes the version-4 layout
                // directly, so no migration runs on such a file.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `App` (`id` TEXT NOT NULL, `name` TEXT, `packageName` TEXT, `version` INTEGER NOT NULL, `order` INTEGER NOT NULL, `status` TEXT, PRIMARY KEY(`id`))");
                // The index statements lack IF NOT EXISTS, so this method depends on being called
                // once on an empty file.
                _db.execSQL("CREATE  INDEX `index_App_order` ON `App` (`order`)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Channel` (`id` INTEGER NOT NULL, `number` TEXT, `name` TEXT, `genre` TEXT, `type` TEXT, `classification` TEXT, `iconId` TEXT, `epgHash` TEXT, `hasCatchUp` INTEGER NOT NULL, `hasStartOver` INTEGER NOT NULL, `isFavorite` INTEGER NOT NULL, `watchingTime` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                _db.execSQL("CREATE  INDEX `index_Channel_number` ON `Channel` (`number`)");
                _db.execSQL("CREATE  INDEX `index_Channel_watchingTime` ON `Channel` (`watchingTime`)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `ChannelGenre` (`order` INTEGER NOT NULL, `name` TEXT, PRIMARY KEY(`order`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Message` (`id` TEXT NOT NULL, `title` TEXT, `content` TEXT, `sent` INTEGER NOT NULL, `read` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                _db.execSQL("CREATE  INDEX `index_Message_sent` ON `Message` (`sent`)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Reminder` (`channelId` INTEGER NOT NULL, `start` INTEGER NOT NULL, PRIMARY KEY(`channelId`, `start`))");
                _db.execSQL("CREATE  INDEX `index_Reminder_start` ON `Reminder` (`start`)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // room_master_table keeps one row under the fixed id 42, and INSERT OR REPLACE
                // overwrites it. The stored hash must equal the first hash passed to
                // RoomOpenHelper below, or the open is refused.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"686f37773634f76e21ff98e928ddd95b\")");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Drops only the five entity tables; room_master_table stays and is rewritten by
                // the next createAllTables call.
                _db.execSQL("DROP TABLE IF EXISTS `App`");
                _db.execSQL("DROP TABLE IF EXISTS `Channel`");
                _db.execSQL("DROP TABLE IF EXISTS `ChannelGenre`");
                _db.execSQL("DROP TABLE IF EXISTS `Message`");
                _db.execSQL("DROP TABLE IF EXISTS `Reminder`");
            }

            // Checks each table in the opened database against the expected schema.
            @Override
            public void validateMigration(SupportSQLiteDatabase _db) {
                // Each Column gives the name, declared type, whether it is NOT NULL, and its
                // position in the primary key, with 0 meaning not part of it.
                final HashMap<String, TableInfo.Column> _columnsApp = new HashMap<String, TableInfo.Column>(6);
                _columnsApp.put("id", new TableInfo.Column("id", "TEXT", true, 1));
                _columnsApp.put("name", new TableInfo.Column("name", "TEXT", false, 0));
                _columnsApp.put("packageName", new TableInfo.Column("packageName", "TEXT", false, 0));
                _columnsApp.put("version", new TableInfo.Column("version", "INTEGER", true, 0));
                _columnsApp.put("order", new TableInfo.Column("order", "INTEGER", true, 0));
                _columnsApp.put("status", new TableInfo.Column("status", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysApp = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesApp = new HashSet<TableInfo.Index>(1);
                _indicesApp.add(new TableInfo.Index("index_App_order", false, Arrays.asList("order")));
                final TableInfo _infoApp = new TableInfo("App", _columnsApp, _foreignKeysApp, _indicesApp);
                // TableInfo.read loads the actual columns, foreign keys and indexes from the file;
                // equals compares them with the expected set, so a missing index or a wrong NOT
                // NULL flag fails the open.
                final TableInfo _existingApp = TableInfo.read(_db, "App");
                if (! _infoApp.equals(_existingApp)) {
                    throw new IllegalStateException("Migration didn't properly handle App(br.com.teltania.core.persistence.entities.App).\n"
                            + " Expected:\n" + _infoApp + "\n"
                            + " Found:\n" + _existingApp);
                }
                // These twelve columns are the ones migration 2→3 recreates, so that table copy
                // and this list must change together.
                final HashMap<String, TableInfo.Column> _columnsChannel = new HashMap<String, TableInfo.Column>(12);
                _columnsChannel.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                _columnsChannel.put("number", new TableInfo.Column("number", "TEXT", false, 0));
                _columnsChannel.put("name", new TableInfo.Column("name", "TEXT", false, 0));
                _columnsChannel.put("genre", new TableInfo.Column("genre", "TEXT", false, 0));
                _columnsChannel.put("type", new TableInfo.Column("type", "TEXT", false, 0));
                _columnsChannel.put("classification", new TableInfo.Column("classification", "TEXT", false, 0));
                _columnsChannel.put("iconId", new TableInfo.Column("iconId", "TEXT", false, 0));
                _columnsChannel.put("epgHash", new TableInfo.Column("epgHash", "TEXT", false, 0));
                _columnsChannel.put("hasCatchUp", new TableInfo.Column("hasCatchUp", "INTEGER", true, 0));
                _columnsChannel.put("hasStartOver", new TableInfo.Column("hasStartOver", "INTEGER", true, 0));
                _columnsChannel.put("isFavorite", new TableInfo.Column("isFavorite", "INTEGER", true, 0));
                _columnsChannel.put("watchingTime", new TableInfo.Column("watchingTime", "INTEGER", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysChannel = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesChannel = new HashSet<TableInfo.Index>(2);
                _indicesChannel.add(new TableInfo.Index("index_Channel_number", false, Arrays.asList("number")));
                // One index comes from migration 1→2 and the other from 2→3; migration 2→3
                // recreates both, so both must be present.
                _indicesChannel.add(new TableInfo.Index("index_Channel_watchingTime", false, Arrays.asList("watchingTime")));
                final TableInfo _infoChannel = new TableInfo("Channel", _columnsChannel, _foreignKeysChannel, _indicesChannel);
                final TableInfo _existingChannel = TableInfo.read(_db, "Channel");
                if (! _infoChannel.equals(_existingChannel)) {
                    throw new IllegalStateException("Migration didn't properly handle Channel(br.com.teltania.core.persistence.entities.Channel).\n"
                            + " Expected:\n" + _infoChannel + "\n"
                            + " Found:\n" + _existingChannel);
                }
                // The key column is order and the table has no indexes, so the expected index set
                // stays empty.
                final HashMap<String, TableInfo.Column> _columnsChannelGenre = new HashMap<String, TableInfo.Column>(2);
                _columnsChannelGenre.put("order", new TableInfo.Column("order", "INTEGER", true, 1));
                _columnsChannelGenre.put("name", new TableInfo.Column("name", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysChannelGenre = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesChannelGenre = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoChannelGenre = new TableInfo("ChannelGenre", _columnsChannelGenre, _foreignKeysChannelGenre, _indicesChannelGenre);
                final TableInfo _existingChannelGenre = TableInfo.read(_db, "ChannelGenre");
                if (! _infoChannelGenre.equals(_existingChannelGenre)) {
                    throw new IllegalStateException("Migration didn't properly handle ChannelGenre(br.com.teltania.core.persistence.entities.ChannelGenre).\n"
                            + " Expected:\n" + _infoChannelGenre + "\n"
                            + " Found:\n" + _existingChannelGenre);
                }
                final HashMap<String, TableInfo.Column> _columnsMessage = new HashMap<String, TableInfo.Column>(5);
                _columnsMessage.put("id", new TableInfo.Column("id", "TEXT", true, 1));
                _columnsMessage.put("title", new TableInfo.Column("title", "TEXT", false, 0));
                _columnsMessage.put("content", new TableInfo.Column("content", "TEXT", false, 0));
                _columnsMessage.put("sent", new TableInfo.Column("sent", "INTEGER", true, 0));
                _columnsMessage.put("read", new TableInfo.Column("read", "INTEGER", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysMessage = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesMessage = new HashSet<TableInfo.Index>(1);
                _indicesMessage.add(new TableInfo.Index("index_Message_sent", false, Arrays.asList("sent")));
                final TableInfo _infoMessage = new TableInfo("Message", _columnsMessage, _foreignKeysMessage, _indicesMessage);
                final TableInfo _existingMessage = TableInfo.read(_db, "Message");
                if (! _infoMessage.equals(_existingMessage)) {
                    throw new IllegalStateException("Migration didn't properly handle Message(br.com.teltania.core.persistence.entities.Message).\n"
                            + " Expected:\n" + _infoMessage + "\n"
                            + " Found:\n" + _existingMessage);
                }
                final HashMap<String, TableInfo.Column> _columnsReminder = new HashMap<String, TableInfo.Column>(2);
                _columnsReminder.put("channelId", new TableInfo.Column("channelId", "INTEGER", true, 1));
                // Position 2 marks start as the second key column, matching PRIMARY KEY(channelId,
                // start) from migration 3→4; swapping the positions would fail validation.
                _columnsReminder.put("start", new TableInfo.Column("start", "INTEGER", true, 2));
                final HashSet<TableInfo.ForeignKey> _foreignKeysReminder = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesReminder = new HashSet<TableInfo.Index>(1);
                _indicesReminder.add(new TableInfo.Index("index_Reminder_start", false, Arrays.asList("start")));
                final TableInfo _infoReminder = new TableInfo("Reminder", _columnsReminder, _foreignKeysReminder, _indicesReminder);
                final TableInfo _existingReminder = TableInfo.read(_db, "Reminder");
                if (! _infoReminder.equals(_existingReminder)) {
                    throw new IllegalStateException("Migration didn't properly handle Reminder(br.com.teltania.core.persistence.entities.Reminder).\n"
                            + " Expected:\n" + _infoReminder + "\n"
                            + " Found:\n" + _existingReminder);
                }
            }

            // No callbacks are registered, so a fresh file needs nothing beyond its tables.
            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
            }

            // Keeps the opened database and starts the invalidation tracker on it.
            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
            }
        }, "686f37773634f76e21ff98e928ddd95b", "2962b8c2fb4481f9fd6861e1c3f0e8b5");
        final Context _context = configuration.context;
        // A null name yields an in-memory database instead of a file.
        final String _name = configuration.name;
        if (_context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(_context).name(_name).callback(_openCallback).build();
        // The configured factory builds the real helper; nothing opens until a readable or
        // writable database is requested from it.
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    // Empties all five tables. The deletes run inside the try block, and super.setTransactionSuccessful() is reached only
    // if none of them threw. The finally block runs either way.
    @Override
    public void clearAllTables() {
        // Throws on the main thread unless the builder allowed main-thread queries, because the
        // deletes, checkpoint and VACUUM below block.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // The five deletes commit together; if any one throws, endTransaction in finally rolls
            // all of them back.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `App`");
            _db.execSQL("DELETE FROM `Channel`");
            _db.execSQL("DELETE FROM `ChannelGenre`");
            _db.execSQL("DELETE FROM `Message`");
            _db.execSQL("DELETE FROM `Reminder`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The full checkpoint moves write-ahead-log pages back into the main file before
            // VACUUM; the cursor is closed at once because only the side effect is wanted.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside an open transaction. It runs only when inTransaction() returns
            // false, reclaiming the space the deletes freed.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        // These names must match the created tables exactly; changes to a table missing from this
        // list would never reach observers.
        return new InvalidationTracker(this, "App","Channel","ChannelGenre","Message","Reminder");
    }

    // Double-checked locking: the unlocked read serves the usual case, and the second null check
    // inside synchronized(this) stops two racing threads from each building a ChannelDaoImpl.
    @Override
    public ChannelDao channelDao() {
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
    public GenreDao genreDao() {
        // Same double-checked pattern as channelDao(), building one GenreDaoImpl.
        if (genreDao != null) {
            return genreDao;
        } else {
            synchronized(this) {
                if(genreDao == null) {
                    genreDao = new GenreDaoImpl(DatabaseHelper_Impl.this);
                }
                return genreDao;
            }
        }
    }

    @Override
    public MessageDao messageDao() {
        // Same double-checked pattern, building one MessageDaoImpl.
        if (messageDao != null) {
            return messageDao;
        } else {
            synchronized(this) {
                if(messageDao == null) {
                    messageDao = new MessageDaoImpl(DatabaseHelper_Impl.this);
                }
                return messageDao;
            }
        }
    }

    @Override
    public ScheduleDao reminderDao() {
        // Same pattern again; the instance built is a ReminderDaoImpl, returned as ScheduleDao.
        if (reminderDao != null) {
            return reminderDao;
        } else {
            synchronized(this) {
                if(reminderDao == null) {
                    reminderDao = new ReminderDaoImpl(DatabaseHelper_Impl.this);
                }
                return reminderDao;
            }
        }
    }
}
