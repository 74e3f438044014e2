/*
 * Keeps the in-memory channel indexes (Program records by id, by number and radio by number),
 * Channel groups keyed by genre startNumber, a catch-up list and a recent list of at most 10
 * entries. loadChannels first fills these from the database through loadFromDatabase. When the
 * given hash differs from the stored one, or nothing is loaded, it rebuilds them from a remote
 * request, writes the changes to the database and then assigns new maps to the fields before
 * notifying each ChannelListener. loadSemaphore serializes loadChannels with the hourly
 * RefreshThread EPG pass. Icons are cached under the files dir in channel_icons, and recordRecent
 * and toggleFavorite persist single-channel changes and notify listeners.
 */
package app.channel;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import app.player.AppActivity;
import br.com.teltania.iptv.R;
import app.config.remote.RemoteConfig;
import app.db.dao.ChannelDaoImpl;
import app.db.dao.GenreDaoImpl;
import app.epg.model2.Channel;
import app.epg.model2.Program;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelLoader {
    public final AppActivity context;
    public final SharedPreferences preferences;
    /**
     * A single permit, held for the whole of loadChannels and for each RefreshThread EPG pass, so
     * the two never run at the same time.
     */
    public final Semaphore loadSemaphore = new Semaphore(1);
    /**
     * Iteration over this list is always wrapped in synchronized (listeners), which
     * Collections.synchronizedList requires for safe traversal.
     */
    public final List<ChannelListener> listeners = Collections.synchronizedList(new ArrayList<>());
    /**
     * Also serves as the monitor for startLoading, stopLoading and the RefreshThread wait, so a
     * notify from stopLoading reaches the sleeping thread.
     */
    public final AtomicReference<RefreshThread> refreshThread = new AtomicReference<>();
    /**
     * Most recent first, at most 10 entries, guarded by its own monitor in recordRecent and
     * loadFromDatabase.
     */
    public final LinkedList<Program> recentChannels = new LinkedList<>();
    /**
     * Set at the end of loadFromDatabase; loadChannels checks it so the database load happens only
     * on the first call.
     */
    public boolean loaded = false;
    /**
     * These maps are assigned new objects by loadChannels and loadFromDatabase rather than
     * cleared, so a caller holding an earlier map keeps the earlier contents.
     */
    public TreeMap<Integer, Program> channelsById = new TreeMap<>();
    public TreeMap<String, Program> channelsByNumber = new TreeMap<>();
    public TreeMap<String, Program> radioChannelsByNumber = new TreeMap<>();
    public TreeMap<Integer, Channel> channelGroups = new TreeMap<>();
    /**
     * Holds only channels whose hasCatchUp is true.
     */
    public List<Program> channelList = new ArrayList<>();

    public ChannelLoader(AppActivity context) {
        this.context = context;
        // This preferences file stores "channelsHash", the last hash whose remote channel list was
        // fully applied.
        this.preferences = context.getSharedPreferences("ChannelLoader", Context.MODE_PRIVATE);
    }

    /**
     * Example: a channel tuned 3000 ms ago is neither stamped nor saved, while one tuned 6000 ms
     * ago is stamped, saved and moved to the front of the recent list.
     */
    public final void recordRecent(Program channel) {
        synchronized (recentChannels) {
            boolean recordable = false;
            // Only non-adult channels whose tunedAt is at least 5000 ms in the past are recorded.
            // The watchingTime stamped here is what loadFromDatabase uses to rebuild the recent list.
            if (!channel.isAdult() && System.currentTimeMillis() - channel.tunedAt >= 5000) {
                recordable = true;
                channel.watchingTime = System.currentTimeMillis();
            }
            if (recordable) {
                ((ChannelDaoImpl) context.getDatabase().channelDao()).updateChannel(channel);
                // When the channel already heads the list, it is still saved but the order is
                // unchanged and no listener is called.
                if (recentChannels.size() == 0 || !channel.equals(recentChannels.peekFirst())) {
                    // Removing the channel before the size check means a re-watched channel is not
                    // counted twice. Example: 10 entries including it gives remove to 9 and
                    // addFirst to 10; 10 entries without it gives removeLast to 9 and addFirst to
                    // 10.
                    recentChannels.remove(channel);
                    if (recentChannels.size() == 10)
                        recentChannels.removeLast();

                    recentChannels.addFirst(channel);
                    try {
                        // wait releases the recentChannels monitor for up to 2000 ms before the
                        // listeners receive the new order.
                        recentChannels.wait(2000);
                    } catch (InterruptedException e) {
                    }

                    synchronized (listeners) {
                        for (ChannelListener listener : listeners) {
                            // Each listener receives its own copy of the list.
                            listener.onRecentChanged(new ArrayList<>(recentChannels));
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads whichever map is current; returns null for an unknown id.
     */
    public Program findChannelById(int id) {
        return channelsById.get(id);
    }

    public Program findChannelByNumber(String number) {
        // A null number is answered with null here, because TreeMap.get(null) with natural
        // ordering would throw NullPointerException.
        if (number != null)
            return channelsByNumber.get(number);

        return null;
    }
    public List<Program> getChannels() {
        // A copy ordered by number string; radio channels are not included.
        return new ArrayList<>(channelsByNumber.values());
    }

    public void addListener(ChannelListener listener) {
        // The new listener receives the current snapshot inside the same lock that loadChannels
        // notifies under, so no notification can run between the add and these first callbacks.
        synchronized (listeners) {
            listeners.add(listener);
            listener.onChannelsLoaded(
                    new ArrayList<>(channelsByNumber.values()),
                    new ArrayList<>(radioChannelsByNumber.values()),
                    new ArrayList<>(channelGroups.values()));
            listener.onRecentChanged(new ArrayList<>(recentChannels));
        }
    }

    public Uri getLogoUri(Program channel) {
        File image = null;

        // Only a channel with an iconId is looked up on disk; otherwise the bundled icon is used.
        if (channel.iconId != null) {
            File dir = new File(context.getFilesDir(), "channel_icons");
            image = new File(dir, channel.iconId);
        }

        // The canonical-path check keeps a server-supplied icon name such as one containing ".."
        // from resolving outside channel_icons. If the check fails or the file is absent, the
        // bundled channel icon, or the radio icon for radio channels, is returned instead.
        if (image != null && isInsideDir(image.getParentFile() == null ? image : new File(context.getFilesDir(), "channel_icons"), image) && image.exists()) {
            return Uri.fromFile(image);
        } else {
            int iconId = channel.isRadio() ? R.drawable.icon_channel_radio : R.drawable.icon_channel;

            // Builds an android.resource URI from the resource's package, type and entry name, so
            // the drawable can be loaded like any other URI.
            return new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                    .authority(context.getResources().getResourcePackageName(iconId))
                    .appendPath(context.getResources().getResourceTypeName(iconId))
                    .appendPath(context.getResources().getResourceEntryName(iconId))
                    .build();
        }
    }

    public List<Channel> getChannelGroups() {
        return new ArrayList<>(channelGroups.values());
    }

    public List<Program> getRecentChannels() {
        return new ArrayList<>(recentChannels);
    }

    public void refreshAsync(String channelsHash) {
        // Each call starts its own thread; loadSemaphore makes concurrent calls run one after
        // another.
        new Thread(() -> loadChannels(channelsHash)).start();
    }

    /**
     * Loads from the database once, optionally replaces the data from the remote list, then
     * notifies listeners when anything was loaded. The permit is held from start to end.
     */
    public final void loadChannels(String channelsHash) {
        TreeMap<Integer, Program> channelsById;
        TreeMap<String, Program> channelsByNumber;
        TreeMap<String, Program> radioChannelsByNumber;
        TreeMap<Integer, String> channelGenres;
        List<Program> channelList;
        boolean updated = false;

        try {
            loadSemaphore.acquire();
        } catch (InterruptedException e) {
        }

        // cargamos canales desde db si es la 1era vez que se ejecuta
        if (!loaded) {
            // Marking updated here makes the database snapshot reach listeners even when no remote
            // fetch follows.
            updated = true;
            loadFromDatabase();
        }

        // cargamos nuevas listas desde el servicio si es q se actualizaron los canales
        if (channelsHash != null && (this.channelsById.size() == 0 || !channelsHash.equals(preferences.getString("channelsHash", null)))) {
            // A null hash never triggers a fetch, while an empty channelsById forces one even when
            // the hash matches the stored one. sendAndWait blocks this thread, and a null response
            // leaves the stored hash unchanged, so a later call tries again.
            ApiClient.Request request = context.getApiClient().newRequest(RemoteConfig.channelsRequest);
            JSONObject response = request.sendAndWait();

            if (response != null) {
                try {
                    if ("success".equals(response.getString("status"))) {
                        // New local maps are filled while the fields keep the previous data, so
                        // readers see the old lists until the assignments after the loop.
                        channelGenres = new TreeMap<>();
                        channelsById = new TreeMap<>();
                        channelsByNumber = new TreeMap<>();
                        radioChannelsByNumber = new TreeMap<>();
                        channelList = new ArrayList<>();

                        JSONArray records = response.getJSONArray("records");
                        for (int i = 0; i < records.length(); ++i) {
                            JSONObject item = records.getJSONObject(i);
                            boolean channelUpdated = false;
                            // The lookup goes to the previous field map, so an existing Program
                            // object is updated in place and keeps its identity for anyone holding
                            // it.
                            Program channel = findChannelById(item.getInt("id"));

                            if (channel != null) {
                                channel.number = item.getString("number");
                                channel.name = item.getString("name");
                                channel.genre = item.getJSONObject("genre").getString("name");
                                channel.type = item.getJSONObject("genre").getString("type");
                                channel.classification = item.getJSONObject("genre").getString("classification");
                                channel.hasCatchUp = item.getBoolean("hasCatchUp");
                                channel.hasStartOver = item.getBoolean("hasStartOver");

                                String epgHash = item.getString("epgHash");
                                // Only a changed epgHash marks the channel for an EPG reload
                                // further down.
                                if ((epgHash == null && channel.epgHash == null) || (epgHash != null && epgHash.equals(channel.epgHash))) {
                                    // epgHash no ha cambiado
                                } else {
                                    channel.epgHash = item.getString("epgHash");
                                    channelUpdated = true;
                                }

                                // A null iconId in the response keeps the current icon; only a
                                // different non-null name replaces it.
                                if (!item.isNull("iconId") && !item.getString("iconId").equals(channel.iconId)) {
                                    channel.setIconId(item.isNull("iconId") ? null : item.getString("iconId"));
                                }

                                ((ChannelDaoImpl) context.getDatabase().channelDao()).updateChannel(channel);
                            } else {
                                // A channel id not seen before is inserted in its own transaction
                                // and always gets an EPG load.
                                channel = new Program();
                                channel.id = item.getInt("id");
                                channel.number = item.getString("number");
                                channel.name = item.getString("name");
                                channel.genre = item.getJSONObject("genre").getString("name");
                                channel.type = item.getJSONObject("genre").getString("type");
                                channel.classification = item.getJSONObject("genre").getString("classification");
                                channel.setIconId(item.isNull("iconId") ? null : item.getString("iconId"));
                                channel.hasCatchUp = item.getBoolean("hasCatchUp");
                                channel.hasStartOver = item.getBoolean("hasStartOver");
                                channel.epgHash = item.getString("epgHash");
                                ChannelDaoImpl channelDao = (ChannelDaoImpl) context.getDatabase().channelDao();
                                channelDao.__db.beginTransaction();
                                try {
                                    channelDao.__insertionAdapterOfProgram.insert(channel);
                                    channelDao.__db.setTransactionSuccessful();
                                } finally {
                                    channelDao.__db.endTransaction();
                                }
                                channelUpdated = true;
                            }

                            // Runs on this thread and returns at once when the icon file already
                            // exists.
                            downloadIcon(channel);
                            // loadEpg only sends an asynchronous request, so parsing continues
                            // without waiting for program data.
                            if (channelUpdated)
                                loadEpg(channel);

                            if (channel.hasCatchUp)
                                channelList.add(channel);

                            // The genre startNumber becomes the group number. Example: two TV
                            // channels with startNumber 100 produce one group 100, named after the
                            // first one.
                            int genreId = item.getJSONObject("genre").getInt("startNumber");
                            // The first non-radio channel seen for a genre startNumber supplies
                            // the group name. Radio channels never create groups.
                            if (!channel.isRadio() && !channelGenres.containsKey(genreId))
                                channelGenres.put(genreId, channel.genre);

                            channelsById.put(channel.id, channel);
                            // Radio channels go only into the radio map, and all others go into
                            // the main map. Keys are the number strings, so TreeMap order is
                            // textual: "10" sorts before "9".
                            if (channel.isRadio())
                                radioChannelsByNumber.put(channel.number, channel);
                            else
                                channelsByNumber.put(channel.number, channel);
                        }

                        // remove deleted channels
                        for (Program channel : this.channelsById.values()) {
                            // Any id in the previous map but absent from the response is deleted
                            // from the database; it is already missing from the new maps.
                            if (!channelsById.containsKey(channel.id)) {
                                ChannelDaoImpl channelDao = (ChannelDaoImpl) context.getDatabase().channelDao();
                                channelDao.__db.beginTransaction();
                                try {
                                    channelDao.__deletionAdapterOfProgram.handle(channel);
                                    channelDao.__db.setTransactionSuccessful();
                                } finally {
                                    channelDao.__db.endTransaction();
                                }
                            }
                        }
                        // link next/previous channels
                        Map.Entry<String, Program> lastEntry = channelsByNumber.lastEntry();
                        // The chain is circular: it starts with the last entry, so with numbers
                        // "1", "2", "3" channel 1's previous is 3 and channel 3's next is 1. A
                        // single channel points to itself both ways. Radio channels are not
                        // linked.
                        if (lastEntry != null) {
                            Program previous = lastEntry.getValue();
                            for (Program channel : channelsByNumber.values()) {
                                channel.previous = previous;
                                previous.next = channel;
                                previous = channel;
                            }
                        }
                        // remove deleted groups
                        for (Channel group : this.channelGroups.values()) {
                            // Groups whose number no longer occurs among the non-radio channels
                            // of the response are deleted.
                            if (!channelGenres.containsKey(group.number)) {
                                // Each deletion runs in its own transaction through the DAO's
                                // deletion adapter.
                                GenreDaoImpl genreDao = (GenreDaoImpl) context.getDatabase().genreDao();
                                genreDao.__db.beginTransaction();
                                try {
                                    genreDao.__deletionAdapterOfChannel.handle(group);
                                    genreDao.__db.setTransactionSuccessful();
                                } finally {
                                    genreDao.__db.endTransaction();
                                }
                            }
                        }
                        // add groups from memory to database
                        TreeMap<Integer, Channel> groups = new TreeMap<>();
                        // Existing group objects are reused and renamed only when the name
                        // changed; new numbers are inserted. The rebuilt map keeps only the
                        // numbers present in the response.
                        for (Map.Entry<Integer, String> entry : channelGenres.entrySet()) {
                            Channel group = this.channelGroups.get(entry.getKey());
                            if (group != null) {
                                if (!group.name.equals(entry.getValue())) {
                                    group.name = entry.getValue();
                                    GenreDaoImpl genreDao = (GenreDaoImpl) context.getDatabase().genreDao();
                                    genreDao.__db.beginTransaction();
                                    try {
                                        genreDao.__updateAdapterOfChannel.handle(group);
                                        genreDao.__db.setTransactionSuccessful();
                                    } finally {
                                        genreDao.__db.endTransaction();
                                    }
                                }
                            } else {
                                group = new Channel();
                                group.number = entry.getKey();
                                group.name = entry.getValue();
                                GenreDaoImpl genreDao = (GenreDaoImpl) context.getDatabase().genreDao();
                                genreDao.__db.beginTransaction();
                                try {
                                    genreDao.__insertionAdapterOfChannel.insert(group);
                                    genreDao.__db.setTransactionSuccessful();
                                } finally {
                                    genreDao.__db.endTransaction();
                                }
                            }

                            groups.put(group.number, group);
                        }

                        // The hash is saved only after every database write in this pass has
                        // finished, and then the fields are switched to the new maps.
                        preferences.edit().putString("channelsHash", channelsHash).apply();
                        this.channelGroups = groups;
                        this.channelsById = channelsById;
                        this.channelsByNumber = channelsByNumber;
                        this.radioChannelsByNumber = radioChannelsByNumber;
                        this.channelList = channelList;
                        updated = true;
                    }
                } catch (JSONException e) {
                    // ignore
                }
            }
        }

        // notify clients if required
        if (updated) {
            // One set of copies is built and the same list objects go to every listener, unlike
            // addListener, which copies for each call.
            List<Program> chList = null,
                    radioChList = null,
                    recentChList = null;
            List<Channel> groupList = null;

            synchronized (listeners) {
                // With no listeners, no copies are made.
                if (listeners.size() > 0) {
                    chList = new ArrayList<>(this.channelsByNumber.values());
                    radioChList = new ArrayList<>(this.radioChannelsByNumber.values());
                    groupList = new ArrayList<>(this.channelGroups.values());
                    recentChList = new ArrayList<>(recentChannels);

                    for (ChannelListener listener : listeners) {
                        listener.onChannelsLoaded(chList, radioChList, groupList);
                        listener.onRecentChanged(recentChList);
                    }
                }
            }
        }

        // Frees the permit taken at the start, letting a waiting refresh or load proceed.
        loadSemaphore.release();
    }

    /**
     * Rebuilds every index from the stored rows and assigns them to the fields, as loadChannels
     * does after a fetch. Each stored channel also triggers downloadIcon and an EPG request.
     */
    public final void loadFromDatabase() {
        TreeMap<Integer, Program> channelsById = new TreeMap<>();
        TreeMap<String, Program> channelsByNumber = new TreeMap<>();
        TreeMap<String, Program> radioChannelsByNumber = new TreeMap<>();
        List<Program> channelList = new ArrayList<>(),
                recentChannels = new ArrayList<>();

        // load channels
        for (Program channel : ((ChannelDaoImpl) context.getDatabase().channelDao()).getAllChannels()) {
            channelsById.put(channel.id, channel);
            if (channel.isRadio())
                radioChannelsByNumber.put(channel.number, channel);
            else
                channelsByNumber.put(channel.number, channel);

            // Same catch-up rule as in loadChannels.
            if (channel.hasCatchUp)
                channelList.add(channel);

            // A watchingTime above zero marks a channel that recordRecent stamped earlier.
            if (!channel.isAdult() && channel.watchingTime > 0)
                recentChannels.add(channel);

            // Icons download on this thread, one channel at a time, while EPG requests are sent
            // asynchronously.
            downloadIcon(channel);
            loadEpg(channel);
        }
        // link next/previous channels
        Map.Entry<String, Program> lastEntry = channelsByNumber.lastEntry();
        if (lastEntry != null) {
            // Same circular linking as in loadChannels, over non-radio channels ordered by number
            // string.
            Program previous = lastEntry.getValue();
            for (Program channel : channelsByNumber.values()) {
                channel.previous = previous;
                previous.next = channel;
                previous = channel;
            }
        }
        // load groups
        TreeMap<Integer, Channel> channelGroups = new TreeMap<>();
        for (Channel group : ((GenreDaoImpl) context.getDatabase().genreDao()).getAllGenres()) {
            // Groups come only from the genre table; no channel data is used to build them.
            channelGroups.put(group.number, group);
        }

        this.channelGroups = channelGroups;
        this.channelsById = channelsById;
        this.channelsByNumber = channelsByNumber;
        this.radioChannelsByNumber = radioChannelsByNumber;
        this.channelList = channelList;

        // order the recent loaded channels
        Collections.sort(recentChannels, (first, second) -> {
            // Descending watchingTime puts the newest first; Collections.sort is stable, so equal
            // times keep database order.
            if (first.watchingTime > second.watchingTime)
                return -1;
            else if (first.watchingTime == second.watchingTime)
                return 0;
            else
                return 1;
        });
        // Keeps the 10 newest. Example: 12 stamped channels leave 10, with the two oldest dropped.
        while (recentChannels.size() > 10) {
            recentChannels.remove(recentChannels.size() - 1);
        }
        // Replacing the contents under the list's monitor keeps recordRecent from changing it
        // halfway through.
        synchronized (this.recentChannels) {
            this.recentChannels.clear();
            this.recentChannels.addAll(recentChannels);
        }

        // Set last, after all fields hold the database data.
        loaded = true;
    }

    /**
     * Skips the download when there is no iconId, the folder cannot be created, the name resolves
     * outside the folder, or the file already exists. So each icon is fetched at most once until
     * its file is removed.
     */
    public final void downloadIcon(Program channel) {
        if (channel.iconId != null) {
            File dir = new File(context.getFilesDir(), "channel_icons");
            if (dir.exists() || dir.mkdir()) {
                File image = new File(dir, channel.iconId);
                if (isInsideDir(dir, image) && !image.exists()) {
                    try {
                        // The URL is the base URL plus the icon path, a slash and the raw iconId;
                        // the three headers come from RemoteConfig and the account.
                        URL url = new URL(RemoteConfig.getBaseUrl() + RemoteConfig.channelIconsPath + "/" + channel.iconId);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestProperty(RemoteConfig.signatureHeader, context.account().apkSignatureHash);
                        connection.setRequestProperty(RemoteConfig.deviceIdHeader, context.account().getDeviceId());
                        connection.setRequestProperty(RemoteConfig.tokenHeader, RemoteConfig.getToken());
                        // Wait at most 5000 ms to connect and 10000 ms between reads.
                        connection.setConnectTimeout(5000);
                        connection.setReadTimeout(10000);

                        int responseCode = connection.getResponseCode();
                        // Any other status writes nothing, so the missing file makes a later call
                        // try again.
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            InputStream inputStream = connection.getInputStream();
                            FileOutputStream outputStream = new FileOutputStream(image);
                            int bytesRead = -1;
                            byte[] buffer = new byte[8192];

                            // The copy loop runs until end of stream, 8192 bytes at a time. Any
                            // failure is swallowed and deletes what was written so far, so the
                            // icon is fetched again on the next load.
                            while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
                                outputStream.write(buffer, 0, bytesRead);
                            }

                            inputStream.close();
                            outputStream.flush();
                            outputStream.close();
                        }
                    } catch (Exception e) {
                        // tranquilo
                        image.delete();
                    }
                }
            }
        }
    }

    /**
     * The trailing separator stops a sibling such as channel_icons2/a from matching the prefix
     * channel_icons, and it makes the folder itself not count as inside. An IOException from
     * canonicalization counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public void startLoading() {
        // Starts a thread only when none is set, so repeated calls start it once.
        synchronized (this.refreshThread) {
            if (this.refreshThread.get() == null) {
                this.refreshThread.set(new RefreshThread(this));
                this.refreshThread.get().start();
            }
        }
    }

    public void stopLoading() {
        // Clears running, wakes the wait through notify (which needs the lock held here) and drops
        // the reference so startLoading can create a new thread.
        synchronized (this.refreshThread) {
            if (this.refreshThread.get() != null) {
                this.refreshThread.get().running = false;
                this.refreshThread.notify();
                this.refreshThread.set(null);
            }
        }
    }

    public void recordRecentAsync(Program channel) {
        // Each call starts its own thread.
        new Thread(() -> recordRecent(channel)).start();
    }

    public void toggleFavoriteAsync(Program channel) {
        // Runs toggleFavorite on a new thread.
        new Thread(() -> toggleFavorite(channel)).start();
    }

    /**
     * Synchronized on the loader so two toggles cannot interleave their flip and save. Listeners
     * get onChannelUpdated with the same object.
     */
    public final synchronized void toggleFavorite(Program channel) {
        channel.isFavorite = !channel.isFavorite;
        ((ChannelDaoImpl) context.getDatabase().channelDao()).updateChannel(channel);
        synchronized (listeners) {
            for (ChannelListener listener : listeners) {
                listener.onChannelUpdated(channel);
            }
        }
    }

    /**
     * Sends an asynchronous request for one channel id. The callback links the programs that have
     * not ended into a chain in response order and installs its head as the channel's current
     * node.
     */
    public final void loadEpg(Program channel) {
        ApiClient.Request request = context.getApiClient().newRequest(RemoteConfig.epgRequest);
        request.addParam("channelId", channel.id);
        request.sendAsync(response -> {
            if (response != null) {
                try {
                    if ("success".equals(response.getString("status"))) {
                        app.epg.model.Program firstProgram = null, previousProgram = null;
                        JSONArray records = response.getJSONArray("records");
                        for (int i = 0, count = records.length(); i < count; ++i) {
                            JSONObject record = records.getJSONObject(i);
                            app.epg.model.Program program = new app.epg.model.Program(channel,
                                record.getLong("start"), record.getLong("end"), record.getString("title"),
                                record.getString("titleComplement"), record.getString("rating"));
                            // Ended programs are dropped and the links skip them. Example: records
                            // A (ended), B, C give first B and B.nextProgram C.
                            if (!program.hasEnded()) {
                                if (firstProgram == null)
                                    firstProgram = program;

                                if (previousProgram != null)
                                    previousProgram.nextProgram = program;

                                previousProgram = program;
                            }
                        }

                        // When every program has ended, firstProgram stays null and null is
                        // passed.
                        channel.setCurrentNode(firstProgram);
                    }
                } catch (JSONException e) {
                    // ignore
                }
            }
        });
    }

    public interface ChannelListener {
        /**
         * Called with lists of TV channels, radio channels and groups after a load, and once when
         * a listener is added.
         */
        void onChannelsLoaded(List<Program> channels, List<Program> radioChannels, List<Channel> groups);
        void onChannelUpdated(Program channel);
        void onRecentChanged(List<Program> channels);
    }

    /**
     * Sleeps until just after each full hour, then requests EPG data for every non-radio channel
     * while holding loadSemaphore.
     */
    public static class RefreshThread extends Thread {
        public final ChannelLoader owner;
        /**
         * Cleared by stopLoading; checked after each wait, before a pass and before each channel.
         */
        public boolean running = true;

        public RefreshThread(ChannelLoader owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            while (running) {
                // esperamos hasta la siguiente hora en punto, mas hasta cinco minutos al azar
                long hourInMillis = 3600000,
                        millis = ((hourInMillis - (System.currentTimeMillis() % hourInMillis)) + (long) (Math.random() * 300000));

                // Example: at 42 minutes past the hour the remainder is 1,080,000 ms, and the
                // random part adds 0 to 300,000 ms, so the thread wakes between the hour and five
                // minutes after it.
                if (millis > 0) {
                    synchronized (owner.refreshThread) {
                        try {
                            // This waits on the same monitor that stopLoading notifies, so a stop
                            // wakes the thread early instead of after up to an hour.
                            owner.refreshThread.wait(millis);
                        } catch (InterruptedException e) {
                        }
                    }
                }

                if (running) {
                    try {
                        // Holding the permit stops this pass from overlapping loadChannels.
                        owner.loadSemaphore.acquire();
                    } catch (InterruptedException e) {
                    }

                    // actualizamos la información del epg de los canales
                    for (Program channel : owner.channelsByNumber.values()) {
                        // Checking running for each channel lets stopLoading end a pass early.
                        // Only channelsByNumber is walked, so radio channels get no hourly EPG
                        // refresh.
                        if (!running)
                            break;

                        owner.loadEpg(channel);
                    }

                    // Frees the permit so waiting loads can run before the next hourly wake.
                    owner.loadSemaphore.release();
                }
            }
        }
    }
}
