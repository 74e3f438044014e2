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
 * Maps Program objects onto the Channel table; each field goes to a column of a different name,
 * and reads must use the same pairing.
 */
public final class ChannelDaoImpl implements ChannelDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter __insertionAdapterOfProgram;

  public final EntityDeletionOrUpdateAdapter __deletionAdapterOfProgram;

  public final EntityDeletionOrUpdateAdapter __updateAdapterOfProgram;

  public ChannelDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfProgram = new EntityInsertionAdapter<Program>(__db) {
      @Override
      public String createQuery() {
        // Column order here must match the bind indexes 1 to 12 below; ABORT fails the insert on a
        // key clash.
        return "INSERT OR ABORT INTO `Channel`(`id`,`number`,`name`,`genre`,`type`,`classification`,`iconId`,`epgHash`,`hasCatchUp`,`hasStartOver`,`isFavorite`,`watchingTime`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Program value) {
        // channelNumber is written to the id column, which is the key.
        stmt.bindLong(1, value.channelNumber);
        if (value.title == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.title);
        }
        if (value.subtitle == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.subtitle);
        }
        if (value.description == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.description);
        }
        if (value.genre == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.genre);
        }
        if (value.rating == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.rating);
        }
        if (value.channelName == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.channelName);
        }
        if (value.logoUrl == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.logoUrl);
        }
        // SQLite has no boolean type, so flags are stored as 1 or 0 and read back as nonzero.
        final int _tmp = value.recording ? 1 : 0;
        stmt.bindLong(9, _tmp);
        final int _tmp_1 = value.reminderSet ? 1 : 0;
        stmt.bindLong(10, _tmp_1);
        final int _tmp_2 = value.locked ? 1 : 0;
        stmt.bindLong(11, _tmp_2);
        // startTime is stored in watchingTime, which the recently-watched query sorts on.
        stmt.bindLong(12, value.startTime);
      }
    };
    this.__deletionAdapterOfProgram = new EntityDeletionOrUpdateAdapter<Program>(__db) {
      @Override
      public String createQuery() {
        // Deletes by id, bound from channelNumber.
        return "DELETE FROM `Channel` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Program value) {
        stmt.bindLong(1, value.channelNumber);
      }
    };
    this.__updateAdapterOfProgram = new EntityDeletionOrUpdateAdapter<Program>(__db) {
      @Override
      public String createQuery() {
        // Index 13 is the WHERE id and must repeat the key bound at index 1.
        return "UPDATE OR ABORT `Channel` SET `id` = ?,`number` = ?,`name` = ?,`genre` = ?,`type` = ?,`classification` = ?,`iconId` = ?,`epgHash` = ?,`hasCatchUp` = ?,`hasStartOver` = ?,`isFavorite` = ?,`watchingTime` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Program value) {
        stmt.bindLong(1, value.channelNumber);
        if (value.title == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.title);
        }
        if (value.subtitle == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.subtitle);
        }
        if (value.description == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.description);
        }
        if (value.genre == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.genre);
        }
        if (value.rating == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.rating);
        }
        if (value.channelName == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.channelName);
        }
        if (value.logoUrl == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.logoUrl);
        }
        final int _tmp = value.recording ? 1 : 0;
        stmt.bindLong(9, _tmp);
        final int _tmp_1 = value.reminderSet ? 1 : 0;
        stmt.bindLong(10, _tmp_1);
        final int _tmp_2 = value.locked ? 1 : 0;
        stmt.bindLong(11, _tmp_2);
        stmt.bindLong(12, value.startTime);
        stmt.bindLong(13, value.channelNumber);
      }
    };
  }

  /**
   * Runs the update in a transaction; endTransaction in finally rolls back if handle throws before
   * success is set.
   */
  public void updateChannel(Program channel) {
    __db.beginTransaction();
    try {
      __updateAdapterOfProgram.handle(channel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  public List<Program> getAllChannels() {
    // Sorted by channel number ascending; an empty table yields an empty list.
    final String _sql = "SELECT * FROM `Channel` ORDER BY `number`";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Index lookups throw if the schema loses any of these columns.
      final int _cursorIndexOfChannelNumber = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("number");
      final int _cursorIndexOfSubtitle = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("genre");
      final int _cursorIndexOfGenre = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfRating = _cursor.getColumnIndexOrThrow("classification");
      final int _cursorIndexOfChannelName = _cursor.getColumnIndexOrThrow("iconId");
      final int _cursorIndexOfLogoUrl = _cursor.getColumnIndexOrThrow("epgHash");
      final int _cursorIndexOfRecording = _cursor.getColumnIndexOrThrow("hasCatchUp");
      final int _cursorIndexOfReminderSet = _cursor.getColumnIndexOrThrow("hasStartOver");
      final int _cursorIndexOfLocked = _cursor.getColumnIndexOrThrow("isFavorite");
      final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("watchingTime");
      // getCount sizes the list up front to avoid regrowth.
      final List<Program> _result = new ArrayList<Program>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Program _item;
        final int _tmpChannelNumber;
        _tmpChannelNumber = _cursor.getInt(_cursorIndexOfChannelNumber);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final String _tmpSubtitle;
        _tmpSubtitle = _cursor.getString(_cursorIndexOfSubtitle);
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        final String _tmpGenre;
        _tmpGenre = _cursor.getString(_cursorIndexOfGenre);
        final String _tmpRating;
        _tmpRating = _cursor.getString(_cursorIndexOfRating);
        final String _tmpChannelName;
        _tmpChannelName = _cursor.getString(_cursorIndexOfChannelName);
        final String _tmpLogoUrl;
        _tmpLogoUrl = _cursor.getString(_cursorIndexOfLogoUrl);
        final boolean _tmpRecording;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfRecording);
        _tmpRecording = _tmp != 0;
        final boolean _tmpReminderSet;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfReminderSet);
        _tmpReminderSet = _tmp_1 != 0;
        final boolean _tmpLocked;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfLocked);
        _tmpLocked = _tmp_2 != 0;
        final long _tmpStartTime;
        _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
        _item = new Program();
        _item.channelNumber = _tmpChannelNumber;
        _item.title = _tmpTitle;
        _item.subtitle = _tmpSubtitle;
        _item.description = _tmpDescription;
        _item.genre = _tmpGenre;
        _item.rating = _tmpRating;
        // Channel name goes through the setter rather than direct field assignment like the other
        // fields.
        _item.setChannelName(_tmpChannelName);
        _item.logoUrl = _tmpLogoUrl;
        _item.recording = _tmpRecording;
        _item.reminderSet = _tmpReminderSet;
        _item.locked = _tmpLocked;
        _item.startTime = _tmpStartTime;
        _result.add(_item);
      }
      return _result;
    } finally {
      // Cursor and pooled statement are released even when a read throws.
      _cursor.close();
      _statement.release();
    }
  }

  public List<Program> getRecentlyWatched() {
    // Excludes rows classified ADULT and never-watched rows (watchingTime 0), newest first, at
    // most 10; rows with a null classification are also excluded because <> yields null.
    final String _sql = "SELECT * FROM `Channel` WHERE `classification` <> 'ADULT' AND `watchingTime` > 0 ORDER BY `watchingTime` DESC LIMIT 10";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Same column-to-field pairing as getAllChannels.
      final int _cursorIndexOfChannelNumber = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("number");
      final int _cursorIndexOfSubtitle = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("genre");
      final int _cursorIndexOfGenre = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfRating = _cursor.getColumnIndexOrThrow("classification");
      final int _cursorIndexOfChannelName = _cursor.getColumnIndexOrThrow("iconId");
      final int _cursorIndexOfLogoUrl = _cursor.getColumnIndexOrThrow("epgHash");
      final int _cursorIndexOfRecording = _cursor.getColumnIndexOrThrow("hasCatchUp");
      final int _cursorIndexOfReminderSet = _cursor.getColumnIndexOrThrow("hasStartOver");
      final int _cursorIndexOfLocked = _cursor.getColumnIndexOrThrow("isFavorite");
      final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("watchingTime");
      final List<Program> _result = new ArrayList<Program>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Program _item;
        final int _tmpChannelNumber;
        _tmpChannelNumber = _cursor.getInt(_cursorIndexOfChannelNumber);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final String _tmpSubtitle;
        _tmpSubtitle = _cursor.getString(_cursorIndexOfSubtitle);
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        final String _tmpGenre;
        _tmpGenre = _cursor.getString(_cursorIndexOfGenre);
        final String _tmpRating;
        _tmpRating = _cursor.getString(_cursorIndexOfRating);
        final String _tmpChannelName;
        _tmpChannelName = _cursor.getString(_cursorIndexOfChannelName);
        final String _tmpLogoUrl;
        _tmpLogoUrl = _cursor.getString(_cursorIndexOfLogoUrl);
        final boolean _tmpRecording;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfRecording);
        _tmpRecording = _tmp != 0;
        final boolean _tmpReminderSet;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfReminderSet);
        _tmpReminderSet = _tmp_1 != 0;
        final boolean _tmpLocked;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfLocked);
        _tmpLocked = _tmp_2 != 0;
        final long _tmpStartTime;
        _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
        _item = new Program();
        _item.channelNumber = _tmpChannelNumber;
        _item.title = _tmpTitle;
        _item.subtitle = _tmpSubtitle;
        _item.description = _tmpDescription;
        _item.genre = _tmpGenre;
        _item.rating = _tmpRating;
        _item.setChannelName(_tmpChannelName);
        _item.logoUrl = _tmpLogoUrl;
        _item.recording = _tmpRecording;
        _item.reminderSet = _tmpReminderSet;
        _item.locked = _tmpLocked;
        _item.startTime = _tmpStartTime;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
