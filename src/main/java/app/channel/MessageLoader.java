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

    public void syncFromLogIdAsync(int number) {
        new Thread(() -> this.syncFromLogId(number)).start();
    }

    public final synchronized void syncFromLogId(int number) {
        boolean needsRefresh = false;

        if (number > this.prefs.getInt("messageLogId", 0)) {
            ApiClient.Request request = this.app.getApiClient().newRequest(RemoteConfig.messageLogPath);
            request.addParam("lastMessageLogId", this.prefs.getInt("messageLogId", 0));

            needsRefresh = this.applyRecords(request.sendAndWait());
        }

        if (needsRefresh || !this.loaded)
            this.refreshUnread();
    }

    public void markAsRead(ScheduleEntry scheduleEntry) {
        new Thread(() -> this.deleteMessage(scheduleEntry)).start();
    }

    public final synchronized void deleteMessage(ScheduleEntry scheduleEntry) {
        ApiClient.Request request = this.app.getApiClient().newRequest(RemoteConfig.messageReadPath);
        request.addParam("messageId", scheduleEntry.title);

        if (this.applyRecords(request.sendAndWait()))
            this.refreshUnread();
    }

    public final void refreshUnread() {
        List<ScheduleEntry> messages = ((MessageDaoImpl) this.app.getDatabase().messageDao()).getAllMessages();
        int unread = 0;

        for (ScheduleEntry scheduleEntry : messages) {
            if (scheduleEntry.endTime == 0)
                unread++;
        }

        this.messages = messages;
        this.unreadCount = unread;
        this.loaded = true;
        this.app.onMessagesChanged();
    }

    public final boolean applyRecords(JSONObject jSONObject) {
        boolean needsRefresh = false;
        try {
            if (jSONObject == null || !"success".equals(jSONObject.getString("status")))
                return false;

            JSONArray records = jSONObject.getJSONArray("records");
            for (int i = 0; i < records.length(); ++i) {
                JSONObject record = records.getJSONObject(i);
                int logId = record.getInt("logId");
                String messageId = record.getString("messageId");
                String action = record.getString("action");
                long occurrence = record.getLong("occurrence");

                switch (action) {
                    case "DELIVERED":
                        ApiClient.Request request = this.app.getApiClient().newRequest(RemoteConfig.messageGetPath);
                        request.addParam("messageId", messageId);
                        JSONObject deliveredRecord = request.sendAndWait();

                        if (deliveredRecord != null && "success".equals(deliveredRecord.getString("status"))) {
                            JSONObject messageJson = deliveredRecord.getJSONObject("record");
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
                            scheduleEntry.endTime = occurrence;
                            ((MessageDaoImpl) this.app.getDatabase().messageDao()).update(scheduleEntry);
                        }
                        break;
                    }
                    case "DELETED": {
                        ScheduleEntry scheduleEntry2 = ((MessageDaoImpl) this.app.getDatabase().messageDao()).findById(messageId);
                        if (scheduleEntry2 != null)
                            ((MessageDaoImpl) this.app.getDatabase().messageDao()).delete(scheduleEntry2);
                        break;
                    }
                    default:
                        // unknown actions are still acknowledged
                        break;
                }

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
