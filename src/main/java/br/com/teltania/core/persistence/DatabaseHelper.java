package br.com.teltania.core.persistence;

import android.content.Context;

import app.db.dao.ChannelDao;
import app.db.dao.GenreDao;
import app.db.dao.MessageDao;
import app.db.dao.ScheduleDao;

import b.o.e_2;

import java.util.Set;

public abstract class DatabaseHelper extends e_2 {

    public abstract ChannelDao getChannelDao();

    public abstract GenreDao getAppDao();

    public abstract MessageDao getReminderDao();

    public abstract ScheduleDao getMessageDao();

    public static DatabaseHelper build(Context context) {
        if ("oletv".trim().length() == 0) {
            throw new IllegalArgumentException("Cannot build a database with null or empty name. If you are trying to create an in memory database, use Room.inMemoryDatabaseBuilder");
        }
        e_2.a_2 builder = new e_2.a_2<>(context, DatabaseHelper.class, "oletv");
        // SQLite accepts ADD COLUMN with NOT NULL only when a non-null default is given; existing
        // rows get 0.
        builder.a(new b.o.i.a_2(1, 2) {
            @Override
            public void a(b.q.a.b_2 database) {
                ((b.q.a.g.a_2) database).b.execSQL("ALTER TABLE Channel ADD COLUMN watchingTime INTEGER DEFAULT 0 NOT NULL");
                ((b.q.a.g.a_2) database).b.execSQL("CREATE INDEX index_Channel_watchingTime ON Channel (watchingTime)");
            }
        });
        // SQLite cannot change a column's constraints in place, so Channel is rebuilt: create
        // Channel2, copy every row, drop the old table, then rename. Dropping Channel also drops
        // its indexes, which is why both are created again afterwards. SQLite matches table names
        // without regard to case, so "channel" names the same table.
        builder.a(new b.o.i.a_2(2, 3) {
            @Override
            public void a(b.q.a.b_2 database) {
                ((b.q.a.g.a_2) database).b.execSQL("CREATE TABLE Channel2 (id INTEGER NOT NULL PRIMARY KEY, number TEXT, name TEXT," +
                        " genre TEXT, type TEXT, classification TEXT, iconId TEXT, epgHash TEXT, hasCatchUp INTEGER DEFAULT 0 NOT NULL," +
                        " hasStartOver INTEGER DEFAULT 0 NOT NULL, isFavorite INTEGER DEFAULT 0 NOT NULL, watchingTime INTEGER DEFAULT 0 NOT NULL)");
                ((b.q.a.g.a_2) database).b.execSQL("INSERT INTO Channel2 (id, number, name, genre, type, classification, iconId, epgHash, hasCatchUp, hasStartOver, isFavorite, watchingTime)" +
                        " SELECT id, number, name, genre, type, classification, iconId, epgHash, hasCatchUp, hasStartOver, isFavorite, watchingTime FROM Channel");
                ((b.q.a.g.a_2) database).b.execSQL("DROP TABLE Channel");
                ((b.q.a.g.a_2) database).b.execSQL("ALTER TABLE Channel2 RENAME TO Channel");
                ((b.q.a.g.a_2) database).b.execSQL("CREATE INDEX index_Channel_number ON Channel (number)");
                ((b.q.a.g.a_2) database).b.execSQL("CREATE INDEX index_Channel_watchingTime ON channel (watchingTime)");
            }
        });
        // Reminder gets the same composite key and index that the fresh-install schema creates.
        builder.a(new b.o.i.a_2(3, 4) {
            @Override
            public void a(b.q.a.b_2 database) {
                ((b.q.a.g.a_2) database).b.execSQL("CREATE TABLE Reminder (channelId INTEGER NOT NULL, start INTEGER NOT NULL, " +
                        "PRIMARY KEY (channelId, start))");
                ((b.q.a.g.a_2) database).b.execSQL("CREATE INDEX index_Reminder_start ON Reminder (start)");
            }
        });
        if (builder.c == null) {
            throw new IllegalArgumentException("Cannot provide null context for the database.");
        }
        if (builder.a == null) {
            throw new IllegalArgumentException("Must provide an abstract class that extends RoomDatabase");
        }
        if (builder.e == null) {
            builder.e = b.c.a.a.a_2.d;
        }
        Set migrationVersions = builder.l;
        // Any version present in both sets aborts the build.
        if (migrationVersions != null && builder.k != null) {
            for (Integer version : (Set<Integer>) migrationVersions) {
                if (builder.k.contains(version)) {
                    throw new IllegalArgumentException("Inconsistency detected. A Migration was supplied to addMigration(Migration... migrations) that has a start or end version equal to a start version supplied to fallbackToDestructiveMigrationFrom(int... startVersions). Start version: "
                            + version);
                }
            }
        }
        if (builder.f == null) {
            builder.f = new b.q.a.g.c_2();
        }
        Context builderContext;
        b.o.a_2 configuration = new b.o.a_2(builderContext = builder.c, builder.b_4, builder.f, builder.j, builder.d, builder.g, builder.h.a(builderContext), builder.e, builder.i, builder.k);
        // The generated implementation is looked up by name next to the abstract class.
        Class databaseClass = builder.a;
        String name = databaseClass.getPackage().getName();
        String canonicalName = databaseClass.getCanonicalName();
        // The class name minus its package, with nested dots turned to underscores, plus "_Impl".
        // Here "br.com.teltania.core.persistence.DatabaseHelper" minus
        // "br.com.teltania.core.persistence." gives "DatabaseHelper", so "DatabaseHelper_Impl" is
        // loaded. A nested Outer.Inner would become "Outer_Inner_Impl". In the default package the
        // whole canonical name is used.
        String implName = (!name.isEmpty() ? canonicalName.substring(name.length() + 1) : canonicalName).replace('.', '_')
                + "_Impl";
        Object instance;
        try {
            // This needs an accessible no-argument constructor. Each reflective failure is
            // rethrown unchecked with the class name.
            instance = Class.forName(name.isEmpty() ? implName : name + "." + implName).newInstance();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(new StringBuilder("cannot find implementation for ").append(databaseClass.getCanonicalName())
                    .append(". ").append(implName).append(" does not exist").toString());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(new StringBuilder("Cannot access the constructor").append(databaseClass.getCanonicalName())
                    .toString());
        } catch (InstantiationException e) {
            throw new RuntimeException(new StringBuilder("Failed to create an instance of ").append(databaseClass.getCanonicalName())
                    .toString());
        }
        e_2 database = (e_2) instance;
        // The configuration is applied before the instance is handed out.
        database.b(configuration);
        return (DatabaseHelper) database;
    }
}
