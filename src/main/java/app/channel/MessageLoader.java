package app.channel;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.remote.RemoteConfig;
import app.db.dao.MessageDaoImpl;
import app.epg.model2.ScheduleEntry;
import app.player.AppActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mirrors the server's message log into the local database. The "messageLogId" preference is the
 * last log entry applied. messages and unreadCount are the last snapshot read from the database.
 */
public class MessageLoader {
    public List<ScheduleEntry> messages;
    public int unreadCount;
    public boolean loaded;
    public final AppActivity app;
    public final SharedPreferences prefs;
    public MessageLoader(AppActivity app) {
        this.loaded = false;
        this.messages = new ArrayList();

        this.app = app;
        this.prefs = app.getSharedPreferences("MessageLoader", Context.MODE_PRIVATE);
    }

    /**
     * Uses its own thread because syncFromLogId blocks on network requests.
     */
    public void syncFromLogIdAsync(int logId) {
        new Thread(() -> this.syncFromLogId(logId)).start();
    }

    /**
     * Synchronized with sendRead so two threads never apply the same log records at once. The
     * server is contacted only when logId is newer than the stored id. The list is still loaded
     * once if it never was.
     */
    public final synchronized void syncFromLogId(int logId) {
        boolean needsRefresh = false;

        if (logId > this.prefs.getInt("messageLogId", 0)) {
            ApiClient.Request request = this.app.getApiClient().newRequest(RemoteConfig.messageLogPath);
            request.addParam("lastMessageLogId", this.prefs.getInt("messageLogId", 0));

            needsRefresh = this.applyRecords(request.sendAndWait());
        }

        if (needsRefresh || !this.loaded)
            this.refreshUnread();
    }

    public void markAsRead(ScheduleEntry scheduleEntry) {
        new Thread(() -> this.sendRead(scheduleEntry)).start();
    }

    /**
     * The reply to a read mark is processed as log records, so it must carry "status" and
     * "records" like a sync reply.
     */
    public final synchronized void sendRead(ScheduleEntry scheduleEntry) {
        ApiClient.Request request = this.app.getApiClient().newRequest(RemoteConfig.messageReadPath);
        request.addParam("messageId", scheduleEntry.id);

        if (this.applyRecords(request.sendAndWait()))
            this.refreshUnread();
    }

    public final void refreshUnread() {
        List<ScheduleEntry> messages = ((MessageDaoImpl) this.app.getDatabase().messageDao()).getAllMessages();
        int unread = 0;

        for (ScheduleEntry scheduleEntry : messages) {
            // read holds the occurrence time of the READ record; 0 means unread.
            if (scheduleEntry.read == 0)
                unread++;
        }

        this.messages = messages;
        this.unreadCount = unread;
        this.loaded = true;
        // When reached through syncFromLogIdAsync or markAsRead, this runs on a background thread.
        this.app.onMessagesChanged();
    }

    /**
     * Applies records in order and returns true if at least one was applied. The stored id
     * advances one record at a time, so processing stops at the first record that cannot be
     * completed.
     */
    public final boolean applyRecords(JSONObject response) {
        boolean needsRefresh = false;
        try {
            if (response == null || !"success".equals(response.getString("status")))
                return false;

            JSONArray records = response.getJSONArray("records");
            for (int i = 0; i < records.length(); ++i) {
                JSONObject record = records.getJSONObject(i);
                int logId = record.getInt("logId");
                String messageId = record.getString("messageId");
                String action = record.getString("action");
                long occurrence = record.getLong("occurrence");

                switch (action) {
                    case "DELIVERED":
                        // Each delivery costs another blocking request, to fetch the full message.
                        ApiClient.Request request = this.app.getApiClient().newRequest(RemoteConfig.messageGetPath);
                        request.addParam("messageId", messageId);
                        JSONObject messageResponse = request.sendAndWait();

                        if (messageResponse != null && "success".equals(messageResponse.getString("status"))) {
                            JSONObject messageJson = messageResponse.getJSONObject("record");
                            // New messages start unread, with read set to 0.
                            ScheduleEntry message = new ScheduleEntry(messageJson.getString("id"), messageJson.getString("title"), messageJson.getString("content"), occurrence, 0);
                            ((MessageDaoImpl) this.app.getDatabase().messageDao()).insert(message);
                        } else {
                            // the log id stays before this record, so the next sync fetches it again
                            return needsRefresh;
                        }
                        break;
                    case "READ": {
                        ScheduleEntry scheduleEntry = ((MessageDaoImpl) this.app.getDatabase().messageDao()).findById(messageId);
                        if (scheduleEntry != null) {
                            scheduleEntry.read = occurrence;
                            ((MessageDaoImpl) this.app.getDatabase().messageDao()).update(scheduleEntry);
                        }
                        break;
                    }
                    case "DELETED": {
                        ScheduleEntry scheduleEntry = ((MessageDaoImpl) this.app.getDatabase().messageDao()).findById(messageId);
                        if (scheduleEntry != null)
                            ((MessageDaoImpl) this.app.getDatabase().messageDao()).delete(scheduleEntry);
                        break;
                    }
                    default:
                        // unknown actions are still acknowledged
                        break;
                }

                // The stored id moves past this record only after it was handled. apply() writes
                // it asynchronously.
                needsRefresh = true;
                this.prefs.edit().putInt("messageLogId", logId).apply();
            }

            return needsRefresh;
        } catch (JSONException e) {
            // records applied before the malformed one still count
            return needsRefresh;
        }
    }
}
