/*
 * Keeps Channel objects in the ChannelGenre table, with Channel.number in the `order` column,
 * which acts as the key, and name beside it. The constructor builds insert, delete and update
 * adapters over the shared database, and getAllGenres reads every row back into new Channel
 * objects sorted by `order`.
 */
package app.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.epg.model2.Channel;

import java.util.ArrayList;
import java.util.List;

public final class GenreDaoImpl implements GenreDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter __insertionAdapterOfChannel;

  public final EntityDeletionOrUpdateAdapter __deletionAdapterOfChannel;

  public final EntityDeletionOrUpdateAdapter __updateAdapterOfChannel;

  public GenreDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfChannel = new EntityInsertionAdapter<Channel>(__db) {
      @Override
      public String createQuery() {
        // `order` is backtick-quoted because ORDER is an SQL keyword; unquoted, this statement and
        // the query below would not parse.
        return "INSERT OR ABORT INTO `ChannelGenre`(`order`,`name`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Channel value) {
        // Channel.number fills the `order` column; it is a primitive number, so no null check is
        // needed.
        stmt.bindLong(1, value.number);
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
      }
    };
    this.__deletionAdapterOfChannel = new EntityDeletionOrUpdateAdapter<Channel>(__db) {
      @Override
      public String createQuery() {
        // Deletes by `order`, so only the Channel's number matters here.
        return "DELETE FROM `ChannelGenre` WHERE `order` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Channel value) {
        stmt.bindLong(1, value.number);
      }
    };
    this.__updateAdapterOfChannel = new EntityDeletionOrUpdateAdapter<Channel>(__db) {
      @Override
      public String createQuery() {
        // The number is bound at positions 1 and 3, setting `order` to itself and selecting the
        // row by it.
        return "UPDATE OR ABORT `ChannelGenre` SET `order` = ?,`name` = ? WHERE `order` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Channel value) {
        stmt.bindLong(1, value.number);
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        stmt.bindLong(3, value.number);
      }
    };
  }

  public List<Channel> getAllGenres() {
    final String _sql = "SELECT * FROM `ChannelGenre` ORDER BY `order`";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // The variable is named after the Channel field, but it holds the index of the `order`
      // column.
      final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("order");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final List<Channel> _result = new ArrayList<Channel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Channel _item;
        _item = new Channel();
        _item.number = _cursor.getInt(_cursorIndexOfNumber);
        // A NULL name comes back as a null String.
        _item.name = _cursor.getString(_cursorIndexOfName);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Frees the cursor and returns the pooled statement even if mapping throws.
      _cursor.close();
      _statement.release();
    }
  }
}
