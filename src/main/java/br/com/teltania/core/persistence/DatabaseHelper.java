/*
 * Declares the Room database with four DAO accessors and a static factory that opens the file
 * named "oletv". The factory registers three migrations, 1→2, 2→3 and 3→4, which Room chains to
 * bring an older file up to version 4. Each migration runs raw SQL that must leave the tables
 * matching the layout DatabaseHelper_Impl checks after migrating.
 */
package br.com.teltania.core.persistence;

import android.content.Context;

import app.db.dao.ChannelDao;
import app.db.dao.GenreDao;
import app.db.dao.MessageDao;
import app.db.dao.ScheduleDao;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.Set;

public abstract class DatabaseHelper extends RoomDatabase {

    public abstract ChannelDao channelDao();

    public abstract GenreDao genreDao();

    public abstract MessageDao messageDao();

    public abstract ScheduleDao reminderDao();

    public static DatabaseHelper build(Context context) {
        if ("oletv".trim().length() == 0) {
            throw new IllegalArgumentException("Cannot build a database with null or empty name. If you are trying to create an in memory database, use Room.inMemoryDatabaseBuilder");
        }
        // Room.databaseBuilder finds the implementation by appending _Impl to this class name, so
        // DatabaseHelper_Impl must keep that name and package.
        RoomDatabase.Builder<DatabaseHelper> builder = Room.databaseBuilder(context, DatabaseHelper.class, "oletv");
        builder.addMigrations(new Migration(1, 2) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                // DEFAULT 0 is needed alongside NOT NULL, because SQLite rejects adding a NOT NULL
                // column with no default; every existing row gets 0.
                database.execSQL("ALTER TABLE Channel ADD COLUMN watchingTime INTEGER DEFAULT 0 NOT NULL");
                database.execSQL("CREATE INDEX index_Channel_watchingTime ON Channel (watchingTime)");
            }
        });
        builder.addMigrations(new Migration(2, 3) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                // Rebuilds Channel by creating, copying, dropping and renaming, since SQLite
                // cannot change an existing column definition in place; the copy keeps every row
                // with its id.
                database.execSQL("CREATE TABLE Channel2 (id INTEGER NOT NULL PRIMARY KEY, number TEXT, name TEXT," +
                        " genre TEXT, type TEXT, classification TEXT, iconId TEXT, epgHash TEXT, hasCatchUp INTEGER DEFAULT 0 NOT NULL," +
                        " hasStartOver INTEGER DEFAULT 0 NOT NULL, isFavorite INTEGER DEFAULT 0 NOT NULL, watchingTime INTEGER DEFAULT 0 NOT NULL)");
                database.execSQL("INSERT INTO Channel2 (id, number, name, genre, type, classification, iconId, epgHash, hasCatchUp, hasStartOver, isFavorite, watchingTime)" +
                        " SELECT id, number, name, genre, type, classification, iconId, epgHash, hasCatchUp, hasStartOver, isFavorite, watchingTime FROM Channel");
                // Dropping the old table also drops its indexes, including
                // index_Channel_watchingTime from migration 1→2, so both indexes are created again
                // after the rename without a name clash.
                database.execSQL("DROP TABLE Channel");
                database.execSQL("ALTER TABLE Channel2 RENAME TO Channel");
                database.execSQL("CREATE INDEX index_Channel_number ON Channel (number)");
                // SQLite matches table names without regard to case, so "channel" names the same
                // table as "Channel".
                database.execSQL("CREATE INDEX index_Channel_watchingTime ON channel (watchingTime)");
            }
        });
        builder.addMigrations(new Migration(3, 4) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                // The composite primary key allows one row per channel and start time; a second
                // row with the same pair violates the key.
                database.execSQL("CREATE TABLE Reminder (channelId INTEGER NOT NULL, start INTEGER NOT NULL, " +
                        "PRIMARY KEY (channelId, start))");
                database.execSQL("CREATE INDEX index_Reminder_start ON Reminder (start)");
            }
        });
        // build() does not open the file; migrations run on first access, and a version gap with
        // no migration path makes that open fail.
        return builder.build();
    }
}
