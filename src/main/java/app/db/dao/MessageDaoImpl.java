/*
 * Stores ScheduleEntry objects as rows of the Message table, keyed by a string id, through a
 * shared RoomDatabase. insert, update and delete each wrap one adapter call in its own
 * transaction. findById and getAllMessages run SELECT queries and build each ScheduleEntry through
 * its five-argument constructor in column order id, title, content, sent, read. Unlike the channel
 * table, inserts here replace an existing row with the same id.
 */
package app.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.epg.model2.ScheduleEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps ScheduleEntry objects onto Message, each field to the column of the same name.
 */
public final class MessageDaoImpl implements MessageDao {
    public final RoomDatabase __db;

    public final EntityInsertionAdapter __insertionAdapterOfScheduleEntry;

    public final EntityDeletionOrUpdateAdapter __deletionAdapterOfScheduleEntry;

    public final EntityDeletionOrUpdateAdapter __updateAdapterOfScheduleEntry;

    public MessageDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfScheduleEntry = new EntityInsertionAdapter<ScheduleEntry>(__db) {
            @Override
            public String createQuery() {
                // INSERT OR REPLACE removes any row that conflicts on a key and writes the new
                // one, so inserting an entry twice leaves one row holding the second entry's
                // values.
                return "INSERT OR REPLACE INTO `Message`(`id`,`title`,`content`,`sent`,`read`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ScheduleEntry value) {
                // The id is a String and may be bound as NULL.
                if (value.id == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.id);
                }
                if (value.title == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.title);
                }
                if (value.content == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.content);
                }
                // sent and read are bound directly as longs, with no conversion.
                stmt.bindLong(4, value.sent);
                stmt.bindLong(5, value.read);
            }
        };
        this.__deletionAdapterOfScheduleEntry = new EntityDeletionOrUpdateAdapter<ScheduleEntry>(__db) {
            @Override
            public String createQuery() {
                // The key bound here is the entry's id, the primary key.
                return "DELETE FROM `Message` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ScheduleEntry value) {
                // With a null id the WHERE clause becomes `id = NULL`, which is never true in SQL,
                // so nothing is deleted.
                if (value.id == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.id);
                }
            }
        };
        this.__updateAdapterOfScheduleEntry = new EntityDeletionOrUpdateAdapter<ScheduleEntry>(__db) {
            @Override
            public String createQuery() {
                // Index 6 repeats the id as the WHERE key.
                return "UPDATE OR ABORT `Message` SET `id` = ?,`title` = ?,`content` = ?,`sent` = ?,`read` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ScheduleEntry value) {
                if (value.id == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.id);
                }
                if (value.title == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.title);
                }
                if (value.content == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.content);
                }
                stmt.bindLong(4, value.sent);
                stmt.bindLong(5, value.read);
                // The WHERE key is bound the same way; a null id matches no row, so the update
                // changes nothing.
                if (value.id == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.id);
                }
            }
        };
    }

    // Each write runs in its own transaction, like ChannelDaoImpl.updateChannel.
    public void insert(ScheduleEntry message) {
        __db.beginTransaction();
        try {
            // Goes through the insertion adapter, while update and delete use handle on their
            // adapters.
            __insertionAdapterOfScheduleEntry.insert(message);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    public void update(ScheduleEntry message) {
        __db.beginTransaction();
        try {
            // The count of changed rows returned by handle is discarded, so a missing row goes
            // unreported.
            __updateAdapterOfScheduleEntry.handle(message);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    public void delete(ScheduleEntry message) {
        __db.beginTransaction();
        try {
            __deletionAdapterOfScheduleEntry.handle(message);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    public ScheduleEntry findById(String id) {
        // LIMIT 1 stops the scan at the first match; only the first row is read below in any case.
        final String _sql = "SELECT * from `Message` where `id` = ? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        // A null id binds NULL, and `id = NULL` matches nothing, so findById(null) returns null.
        if (id == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, id);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
            final int _cursorIndexOfContent = _cursor.getColumnIndexOrThrow("content");
            final int _cursorIndexOfSent = _cursor.getColumnIndexOrThrow("sent");
            final int _cursorIndexOfRead = _cursor.getColumnIndexOrThrow("read");
            final ScheduleEntry _result;
            // moveToFirst is false on an empty result, which selects the null return below.
            if (_cursor.moveToFirst()) {
                final String _tmpId;
                _tmpId = _cursor.getString(_cursorIndexOfId);
                final String _tmpTitle;
                _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                final String _tmpContent;
                _tmpContent = _cursor.getString(_cursorIndexOfContent);
                final long _tmpSent;
                _tmpSent = _cursor.getLong(_cursorIndexOfSent);
                final long _tmpRead;
                _tmpRead = _cursor.getLong(_cursorIndexOfRead);
                // The constructor takes values in column order; swapping sent and read here would
                // compile but swap them on the object.
                _result = new ScheduleEntry(_tmpId, _tmpTitle, _tmpContent, _tmpSent, _tmpRead);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    public List<ScheduleEntry> getAllMessages() {
        // Newest first by the sent value; rows with equal sent come back in no fixed order.
        final String _sql = "SELECT * FROM `Message` ORDER BY `sent` DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
            final int _cursorIndexOfContent = _cursor.getColumnIndexOrThrow("content");
            final int _cursorIndexOfSent = _cursor.getColumnIndexOrThrow("sent");
            final int _cursorIndexOfRead = _cursor.getColumnIndexOrThrow("read");
            // Presized to the row count; an empty table gives an empty list.
            final List<ScheduleEntry> _result = new ArrayList<ScheduleEntry>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final ScheduleEntry _item;
                final String _tmpId;
                // The id column fills the id field, matching how inserts bind it.
                _tmpId = _cursor.getString(_cursorIndexOfId);
                final String _tmpTitle;
                _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                final String _tmpContent;
                _tmpContent = _cursor.getString(_cursorIndexOfContent);
                final long _tmpSent;
                _tmpSent = _cursor.getLong(_cursorIndexOfSent);
                final long _tmpRead;
                _tmpRead = _cursor.getLong(_cursorIndexOfRead);
                _item = new ScheduleEntry(_tmpId, _tmpTitle, _tmpContent, _tmpSent, _tmpRead);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Runs whether the mapping completes or throws, so the cursor and statement are always
            // freed.
            _cursor.close();
            _statement.release();
        }
    }
}
