/*
 * Stores Program objects as rows of the Channel table and reads them back through a shared
 * RoomDatabase. The constructor builds three statement adapters (insert, delete, update) whose SQL
 * and bind order map Program fields to column positions. updateChannel runs the update adapter
 * inside a transaction. getAllChannels and getRecentlyWatched run raw SELECT queries and copy each
 * cursor row into a new Program field by field. Writes and reads must agree on column types:
 * strings as text or NULL, booleans as 0/1 integers, and watchingTime as a long.
 */
package app.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.epg.model2.Program;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps Program objects onto the Channel table, each stored field to the column of the same name.
 */
public final class ChannelDaoImpl implements ChannelDao {
  /**
   * Shared by all three adapters and both queries; each adapter compiles its statement against
   * this database.
   */
  public final RoomDatabase __db;

  /**
   * Built once in the constructor and reused; its INSERT OR ABORT makes an insert whose id already
   * exists fail with a constraint error rather than replace the row.
   */
  public final EntityInsertionAdapter __insertionAdapterOfProgram;

  /**
   * Binds only the id, so every other field of the Program passed in is ignored when deleting.
   */
  public final EntityDeletionOrUpdateAdapter __deletionAdapterOfProgram;

  /**
   * Rewrites every column of the row whose id matches the Program's id.
   */
  public final EntityDeletionOrUpdateAdapter __updateAdapterOfProgram;

  /**
   * Each adapter pairs a createQuery string with a bind method; the positions bound in bind must
   * follow the placeholder order in that string, or values land in the wrong columns.
   */
  public ChannelDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfProgram = new EntityInsertionAdapter<Program>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `Channel`(`id`,`number`,`name`,`genre`,`type`,`classification`,`iconId`,`epgHash`,`hasCatchUp`,`hasStartOver`,`isFavorite`,`watchingTime`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Program value) {
        // id is written to the id column, which is the key.
        stmt.bindLong(1, value.id);
        // bindString does not accept null, so each nullable string is bound as SQL NULL
        // explicitly; getAllChannels then reads it back as a null String.
        if (value.number == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.number);
        }
        if (value.name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.name);
        }
        if (value.genre == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.genre);
        }
        if (value.type == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.type);
        }
        if (value.classification == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.classification);
        }
        if (value.iconId == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.iconId);
        }
        if (value.epgHash == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.epgHash);
        }
        // Booleans are stored as 1 or 0; the read methods turn any nonzero value back into true.
        final int _tmp = value.hasCatchUp ? 1 : 0;
        stmt.bindLong(9, _tmp);
        final int _tmp_1 = value.hasStartOver ? 1 : 0;
        stmt.bindLong(10, _tmp_1);
        final int _tmp_2 = value.isFavorite ? 1 : 0;
        stmt.bindLong(11, _tmp_2);
        // watchingTime is the column the recently-watched query sorts on.
        stmt.bindLong(12, value.watchingTime);
      }
    };
    this.__deletionAdapterOfProgram = new EntityDeletionOrUpdateAdapter<Program>(__db) {
      @Override
      public String createQuery() {
        // Deletes by id, the primary key.
        return "DELETE FROM `Channel` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Program value) {
        // An id that matches no row deletes nothing and raises no error.
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfProgram = new EntityDeletionOrUpdateAdapter<Program>(__db) {
      @Override
      public String createQuery() {
        // The id is bound twice: at position 1 it overwrites the key with the same value, and at
        // position 13 it selects the row. A Program whose id is not in the table updates zero
        // rows.
        return "UPDATE OR ABORT `Channel` SET `id` = ?,`number` = ?,`name` = ?,`genre` = ?,`type` = ?,`classification` = ?,`iconId` = ?,`epgHash` = ?,`hasCatchUp` = ?,`hasStartOver` = ?,`isFavorite` = ?,`watchingTime` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Program value) {
        stmt.bindLong(1, value.id);
        if (value.number == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.number);
        }
        if (value.name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.name);
        }
        if (value.genre == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.genre);
        }
        if (value.type == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.type);
        }
        if (value.classification == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.classification);
        }
        if (value.iconId == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.iconId);
        }
        if (value.epgHash == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.epgHash);
        }
        final int _tmp = value.hasCatchUp ? 1 : 0;
        stmt.bindLong(9, _tmp);
        final int _tmp_1 = value.hasStartOver ? 1 : 0;
        stmt.bindLong(10, _tmp_1);
        final int _tmp_2 = value.isFavorite ? 1 : 0;
        stmt.bindLong(11, _tmp_2);
        stmt.bindLong(12, value.watchingTime);
        // Position 13 feeds the WHERE clause; adding a column to the SET list shifts this index,
        // and it must move with it.
        stmt.bindLong(13, value.id);
      }
    };
  }

  /**
   * Runs the update in a transaction; endTransaction in finally rolls back if handle throws before
   * success is set.
   */
  public void updateChannel(Program channel) {
    // Begin, mark successful, then end: only after setTransactionSuccessful has run does
    // endTransaction commit the update.
    __db.beginTransaction();
    try {
      // handle returns the number of rows changed, which is discarded here, so an update matching
      // no row passes silently.
      __updateAdapterOfProgram.handle(channel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  public List<Program> getAllChannels() {
    // No placeholders, so the statement is acquired with zero arguments.
    final String _sql = "SELECT * FROM `Channel` ORDER BY `number`";
    // The acquired statement comes from Room's pool and is handed back by release in the finally
    // block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The query runs outside any transaction, so it sees whatever has been committed at that
    // moment.
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column indexes are looked up by name once before the loop, so the column order of SELECT *
      // does not matter; a missing column makes getColumnIndexOrThrow throw.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("number");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfGenre = _cursor.getColumnIndexOrThrow("genre");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfClassification = _cursor.getColumnIndexOrThrow("classification");
      final int _cursorIndexOfIconId = _cursor.getColumnIndexOrThrow("iconId");
      final int _cursorIndexOfEpgHash = _cursor.getColumnIndexOrThrow("epgHash");
      final int _cursorIndexOfHasCatchUp = _cursor.getColumnIndexOrThrow("hasCatchUp");
      final int _cursorIndexOfHasStartOver = _cursor.getColumnIndexOrThrow("hasStartOver");
      final int _cursorIndexOfIsFavorite = _cursor.getColumnIndexOrThrow("isFavorite");
      final int _cursorIndexOfWatchingTime = _cursor.getColumnIndexOrThrow("watchingTime");
      // The list is presized to the row count, so it does not grow while rows are added.
      final List<Program> _result = new ArrayList<Program>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Program _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpNumber;
        // getString returns null for a NULL cell, mirroring the bindNull calls on write.
        _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpGenre;
        _tmpGenre = _cursor.getString(_cursorIndexOfGenre);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        final String _tmpClassification;
        _tmpClassification = _cursor.getString(_cursorIndexOfClassification);
        final String _tmpIconId;
        _tmpIconId = _cursor.getString(_cursorIndexOfIconId);
        final String _tmpEpgHash;
        _tmpEpgHash = _cursor.getString(_cursorIndexOfEpgHash);
        final boolean _tmpHasCatchUp;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfHasCatchUp);
        // Any nonzero stored value counts as true, not only 1.
        _tmpHasCatchUp = _tmp != 0;
        final boolean _tmpHasStartOver;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfHasStartOver);
        _tmpHasStartOver = _tmp_1 != 0;
        final boolean _tmpIsFavorite;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsFavorite);
        _tmpIsFavorite = _tmp_2 != 0;
        final long _tmpWatchingTime;
        // Read as a long to match the bindLong used when watchingTime is written.
        _tmpWatchingTime = _cursor.getLong(_cursorIndexOfWatchingTime);
        _item = new Program();
        _item.id = _tmpId;
        _item.number = _tmpNumber;
        _item.name = _tmpName;
        _item.genre = _tmpGenre;
        _item.type = _tmpType;
        _item.classification = _tmpClassification;
        // Icon id goes through the setter rather than direct field assignment like the other
        // fields.
        _item.setIconId(_tmpIconId);
        _item.epgHash = _tmpEpgHash;
        _item.hasCatchUp = _tmpHasCatchUp;
        _item.hasStartOver = _tmpHasStartOver;
        _item.isFavorite = _tmpIsFavorite;
        _item.watchingTime = _tmpWatchingTime;
        _result.add(_item);
      }
      // An empty table yields an empty list, never null.
      return _result;
    } finally {
      // Closing the cursor and releasing the statement in finally frees both even when a column
      // lookup or a row mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  public List<Program> getRecentlyWatched() {
    // Keeps rows not classified 'ADULT' that have a positive watchingTime, newest first, at most
    // 10. In SQL a NULL classification makes the <> test unknown, so rows with no classification
    // are left out too; rows with watchingTime 0 are never returned.
    final String _sql = "SELECT * FROM `Channel` WHERE `classification` <> 'ADULT' AND `watchingTime` > 0 ORDER BY `watchingTime` DESC LIMIT 10";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // The row mapping below matches getAllChannels column for column; a change to the Channel
      // columns has to be made in both methods.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("number");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfGenre = _cursor.getColumnIndexOrThrow("genre");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfClassification = _cursor.getColumnIndexOrThrow("classification");
      final int _cursorIndexOfIconId = _cursor.getColumnIndexOrThrow("iconId");
      final int _cursorIndexOfEpgHash = _cursor.getColumnIndexOrThrow("epgHash");
      final int _cursorIndexOfHasCatchUp = _cursor.getColumnIndexOrThrow("hasCatchUp");
      final int _cursorIndexOfHasStartOver = _cursor.getColumnIndexOrThrow("hasStartOver");
      final int _cursorIndexOfIsFavorite = _cursor.getColumnIndexOrThrow("isFavorite");
      final int _cursorIndexOfWatchingTime = _cursor.getColumnIndexOrThrow("watchingTime");
      final List<Program> _result = new ArrayList<Program>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Program _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpNumber;
        _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpGenre;
        _tmpGenre = _cursor.getString(_cursorIndexOfGenre);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        final String _tmpClassification;
        _tmpClassification = _cursor.getString(_cursorIndexOfClassification);
        final String _tmpIconId;
        _tmpIconId = _cursor.getString(_cursorIndexOfIconId);
        final String _tmpEpgHash;
        _tmpEpgHash = _cursor.getString(_cursorIndexOfEpgHash);
        final boolean _tmpHasCatchUp;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfHasCatchUp);
        _tmpHasCatchUp = _tmp != 0;
        final boolean _tmpHasStartOver;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfHasStartOver);
        _tmpHasStartOver = _tmp_1 != 0;
        final boolean _tmpIsFavorite;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsFavorite);
        _tmpIsFavorite = _tmp_2 != 0;
        final long _tmpWatchingTime;
        _tmpWatchingTime = _cursor.getLong(_cursorIndexOfWatchingTime);
        _item = new Program();
        _item.id = _tmpId;
        _item.number = _tmpNumber;
        _item.name = _tmpName;
        _item.genre = _tmpGenre;
        _item.type = _tmpType;
        _item.classification = _tmpClassification;
        // Uses the same setter path for the icon id as getAllChannels.
        _item.setIconId(_tmpIconId);
        _item.epgHash = _tmpEpgHash;
        _item.hasCatchUp = _tmpHasCatchUp;
        _item.hasStartOver = _tmpHasStartOver;
        _item.isFavorite = _tmpIsFavorite;
        _item.watchingTime = _tmpWatchingTime;
        _result.add(_item);
      }
      // Holds between 0 and 10 entries because of the LIMIT.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
