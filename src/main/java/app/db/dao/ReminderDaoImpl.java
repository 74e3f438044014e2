/*
 * Reads and writes rows of the Reminder table through a Room database, matching rows by both
 * channelId and start. The two adapters bind those fields in the same order to their placeholders.
 * insert and delete each wrap the adapter call in a transaction. The three queries acquire a
 * pooled RoomSQLiteQuery and close the cursor and release the statement in finally, so these run
 * even when reading throws.
 */
package app.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.epg.model2.Reminder;

import java.util.ArrayList;
import java.util.List;

public final class ReminderDaoImpl implements ScheduleDao {
	public final RoomDatabase __db;
	public final EntityInsertionAdapter<Reminder> __insertionAdapterOfReminder;
	public final EntityDeletionOrUpdateAdapter<Reminder> __deletionAdapterOfReminder;
	
	public ReminderDaoImpl(final RoomDatabase __db) {
		this.__db = __db;
		this.__insertionAdapterOfReminder = new EntityInsertionAdapter<Reminder>(__db) {
			@Override
			public String createQuery() {
				// OR ABORT means a row that breaks a table constraint makes the insert throw
				// instead of replacing the stored row.
				return "INSERT OR ABORT INTO `Reminder`(`channelId`,`start`) VALUES (?,?)";
			}
			
			@Override
			public void bind(final SupportSQLiteStatement statement, final Reminder entity) {
				statement.bindLong(1, entity.channelId);
				statement.bindLong(2, entity.start);
			}
		};
		this.__deletionAdapterOfReminder = new EntityDeletionOrUpdateAdapter<Reminder>(__db) {
			@Override
			public String createQuery() {
				// Both columns must match, so only the reminder with the same channelId and start
				// is removed; no match deletes nothing.
				return "DELETE FROM `Reminder` WHERE `channelId` = ? AND `start` = ?";
			}
			
			@Override
			public void bind(final SupportSQLiteStatement statement, final Reminder entity) {
				statement.bindLong(1, entity.channelId);
				statement.bindLong(2, entity.start);
			}
		};
	}
	
	// Each write runs in its own transaction, like ChannelDaoImpl.updateChannel.
	public void insert(final Reminder reminder) {
		__db.beginTransaction();
		try {
			__insertionAdapterOfReminder.insert(reminder);
			// Without this call endTransaction rolls the write back, so the insert would not
			// persist.
			__db.setTransactionSuccessful();
		}
		finally {
			__db.endTransaction();
		}
	}
	
	public void delete(final Reminder reminder) {
		__db.beginTransaction();
		try {
			// handle binds the entity to the DELETE statement above; the transaction then commits
			// or rolls back the same way as insert.
			__deletionAdapterOfReminder.handle(reminder);
			__db.setTransactionSuccessful();
		}
		finally {
			__db.endTransaction();
		}
	}
	
	// True when a reminder with this channelId and start is stored.
	public boolean hasReminder(final int channelId, final long start) {
		// Selecting the constant 1 with LIMIT 1 makes moveToFirst report whether any row exists
		// without reading columns.
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT 1 FROM `Reminder` WHERE `channelId` = ? AND `start` = ? LIMIT 1", 2);
		_statement.bindLong(1, channelId);
		_statement.bindLong(2, start);
		final Cursor _cursor = __db.query(_statement);
		try {
			return _cursor.moveToFirst();
		}
		finally {
			_cursor.close();
			// The statement goes back to Room's pool only after the cursor is closed.
			_statement.release();
		}
	}
	
	public Reminder getNextReminder() {
		// Ascending start gives the earliest reminder, even one already past; for stored starts
		// 500 and 200 this returns 200, and an empty table gives null.
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM `Reminder` ORDER BY `start` LIMIT 1", 0);
		final Cursor _cursor = __db.query(_statement);
		try {
			final int _cursorIndexOfChannelId = _cursor.getColumnIndexOrThrow("channelId");
			final int _cursorIndexOfStart = _cursor.getColumnIndexOrThrow("start");
			final Reminder _result;
			if (_cursor.moveToFirst()) {
				_result = new Reminder();
				_result.channelId = _cursor.getInt(_cursorIndexOfChannelId);
				_result.start = _cursor.getLong(_cursorIndexOfStart);
			} else {
				_result = null;
			}
			return _result;
		}
		finally {
			_cursor.close();
			_statement.release();
		}
	}
	
	public List<Reminder> getAllReminders() {
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM `Reminder`", 0);
		final Cursor _cursor = __db.query(_statement);
		try {
			final int _cursorIndexOfChannelId = _cursor.getColumnIndexOrThrow("channelId");
			final int _cursorIndexOfStart = _cursor.getColumnIndexOrThrow("start");
			// The list is sized from the row count; an empty table yields an empty list, not null.
			final List<Reminder> _result = new ArrayList<Reminder>(_cursor.getCount());
			while (_cursor.moveToNext()) {
				final Reminder _item;
				_item = new Reminder();
				_item.channelId = _cursor.getInt(_cursorIndexOfChannelId);
				_item.start = _cursor.getLong(_cursorIndexOfStart);
				_result.add(_item);
			}
			return _result;
		}
		finally {
			_cursor.close();
			_statement.release();
		}
	}
}
