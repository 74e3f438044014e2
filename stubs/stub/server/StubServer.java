package stub.server;

import app.config.remote.RemoteConfig;
import app.player.api.ApiMethods;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the operator's IPTV server, run in-process at RemoteConfig's base URL. It answers
 * every call of the app from its own state, seeded from stubs/seed.json: JSON replies encrypted
 * with AES/CBC/PKCS5 under RemoteConfig's key set of now; icons, partner logo, posters, media and
 * the update package plain. The devices are told apart by RemoteConfig's device header. The
 * public methods after start/stop are the operator's back office.
 */
public final class StubServer {
    static final String USER_AGENT = "StubIPTV/1.0";
    static final long HOUR = 3600000L;
    // Calls answered without a known device in the device header
    static final Set<String> OPEN = Set.of(RemoteConfig.checkUpdatePath, RemoteConfig.deviceSyncPath,
            RemoteConfig.deviceRegistrationPath, RemoteConfig.activationRequestPath, RemoteConfig.activationRetrievalPath,
            RemoteConfig.loginEndpoint, RemoteConfig.activationEndpoint, RemoteConfig.hashRetrievalPath,
            RemoteConfig.errorReportEndpoint, RemoteConfig.channelsRequest, RemoteConfig.epgRequest);

    static final class Account {
        String username, password, name, pin;
        boolean active;
        int maxDevices, logo;
        final Map<String, String[]> messages = new LinkedHashMap<>();  // id -> title, content
        final List<JSONObject> log = new ArrayList<>();                 // logId, messageId, action, occurrence
        final Map<String, long[]> watching = new LinkedHashMap<>();     // recording id -> position, when
    }

    static final class Device {
        String id, account, brand, model, mac, cpu;
        long insertion;
        boolean hardware;
        int sentLogId;  // last message log id this device was sent
    }

    static final class Channel {
        int id, number, icon, errorCode;
        String name;
        JSONObject group;
        boolean catchUp, startOver;
        int[] schedule;
        List<String> languages, subtitles;
    }

    /** A guide entry: programme prog of the catalogue on channel ch from start to end. */
    record Entry(Channel ch, int prog, long start, long end) {
    }

    static final class Activation {
        String id, mac, cpu, brand, model, device;
        boolean refused;
    }

    static final class Link {
        String hash, account, device;
        long expires;
    }

    record Reply(int status, String type, byte[] body) {
    }

    final String base = RemoteConfig.getBaseUrl();
    final String basePath = URI.create(base).getPath();
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<Integer, Channel> channels = new LinkedHashMap<>();
    final List<JSONObject> programs = new ArrayList<>();
    final Map<String, Activation> activations = new LinkedHashMap<>();
    final Map<String, Link> links = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();  // media token -> "live/<id>" or "rec/<id>"
    final List<String> errorReports = new ArrayList<>();
    final Map<String, Integer> callErrors = new HashMap<>();  // API path -> HTTP error code
    long catchUpMs, linkMs;
    int ids, logIds, updateVersion, updateError;
    boolean updateForced;
    HttpServer http;
    ExecutorService executor;
    volatile long lastCall;

    /** Starts a server with the seed stubs/seed.json (or the system property stub.seed). */
    public static StubServer start() throws IOException {
        return start(Path.of(System.getProperty("stub.seed", "stubs/seed.json")));
    }

    public static StubServer start(Path seed) throws IOException {
        StubServer s = new StubServer();
        try {
            s.load(new JSONObject(Files.readString(seed)));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        URI uri = URI.create(s.base);
        s.http = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        s.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StubServer");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.executor);
        s.http.createContext(s.basePath, s::handle);
        s.http.start();
        return s;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Runs the server alone until the process is killed. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in server at " + RemoteConfig.getBaseUrl());
        Thread.currentThread().join();
    }

    private void load(JSONObject seed) throws JSONException {
        long now = System.currentTimeMillis();
        catchUpMs = seed.getLong("catchUpHours") * HOUR;
        linkMs = seed.getLong("linkMinutes") * 60000L;
        JSONArray list = seed.getJSONArray("programs");
        for (int i = 0; i < list.length(); i++)
            programs.add(list.getJSONObject(i));
        Map<Integer, JSONObject> groups = new HashMap<>();
        list = seed.getJSONArray("groups");
        for (int i = 0; i < list.length(); i++)
            groups.put(list.getJSONObject(i).getInt("startNumber"), list.getJSONObject(i));
        list = seed.getJSONArray("channels");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Channel c = new Channel();
            c.id = o.getInt("id");
            c.number = o.getInt("number");
            c.name = o.getString("name");
            c.group = groups.get(o.getInt("group"));
            c.catchUp = o.getBoolean("catchUp");
            c.startOver = o.getBoolean("startOver");
            c.icon = colour(o, "icon");
            c.errorCode = o.optInt("errorCode");
            JSONArray a = o.getJSONArray("schedule");
            c.schedule = new int[a.length()];
            for (int k = 0; k < a.length(); k++)
                c.schedule[k] = a.getInt(k);
            c.languages = strings(o.optJSONArray("languages"));
            c.subtitles = strings(o.optJSONArray("subtitles"));
            channels.put(c.id, c);
        }
        list = seed.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Account a = new Account();
            a.username = o.getString("username");
            a.password = o.getString("password");
            a.name = o.getString("name");
            a.pin = o.getString("pin");
            a.active = o.getBoolean("active");
            a.maxDevices = o.getInt("maxDevices");
            a.logo = colour(o, "logo");
            accounts.put(a.username, a);
            JSONArray l = o.getJSONArray("devices");
            for (int k = 0; k < l.length(); k++) {
                JSONObject d = l.getJSONObject(k);
                addDevice(a, d.getString("mac"), d.getString("cpu"), d.getString("brand"), d.getString("model"),
                        d.getBoolean("hardware")).insertion = now - d.getLong("daysAgo") * 24 * HOUR;
            }
            l = o.getJSONArray("messages");
            for (int k = 0; k < l.length(); k++) {
                JSONObject m = l.getJSONObject(k);
                long sent = now - m.getLong("hoursAgo") * HOUR;
                String id = message(a, m.getString("title"), m.getString("content"), sent);
                if (m.getBoolean("read"))
                    log(a, id, "READ", sent + 600000);
            }
            l = o.getJSONArray("watching");
            for (int k = 0; k < l.length(); k++) {
                JSONObject w = l.getJSONObject(k);
                long when = now - w.getLong("hoursAgo") * HOUR;
                a.watching.put(recordingId(entryAt(channels.get(w.getInt("channel")), when)),
                        new long[]{w.getLong("minutes") * 60000, when});
            }
        }
    }

    private static List<String> strings(JSONArray a) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++)
            list.add(a.getString(i));
        return list;
    }

    private static int colour(JSONObject o, String key) throws JSONException {
        return o.isNull(key) ? -1 : Integer.parseInt(o.getString(key), 16);
    }

    // ---- transport

    /** How long no call has come in, in ms. */
    public long quietMillis() {
        return System.currentTimeMillis() - lastCall;
    }

    private void handle(HttpExchange x) throws IOException {
        lastCall = System.currentTimeMillis();
        Reply r;
        try {
            String path = x.getRequestURI().getPath().substring(basePath.length());
            synchronized (this) {
                r = route(path, query(x.getRequestURI().getRawQuery()), x.getRequestHeaders());
            }
        } catch (Exception e) {
            r = new Reply(500, "text/plain", String.valueOf(e).getBytes());
        }
        x.getResponseHeaders().set("Content-Type", r.type);
        x.sendResponseHeaders(r.status, r.body.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(r.body);
        }
    }

    private static Map<String, String> query(String q) {
        Map<String, String> p = new HashMap<>();
        for (String kv : q == null ? new String[0] : q.split("&"))
            if (kv.indexOf('=') > 0)
                p.put(kv.substring(0, kv.indexOf('=')), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), StandardCharsets.UTF_8));
        return p;
    }

    private static Reply status(int code) {
        return new Reply(code, "text/plain", String.valueOf(code).getBytes());
    }

    private Reply route(String path, Map<String, String> p, Headers h) throws Exception {
        Device dev = devices.get(h.getFirst(RemoteConfig.deviceIdHeader));
        Account a = dev == null ? null : accounts.get(dev.account);
        if (path.equals(RemoteConfig.partnerLogoPath))
            return a == null || a.logo < 0 ? status(404) : new Reply(200, "image/png", Media.png(240, 80, a.logo));
        if (path.startsWith(RemoteConfig.channelIconsPath + "/")) {
            Channel c = channels.get(Integer.valueOf(path.replaceAll(".*/|\\.png$", "")));
            return c == null || c.icon < 0 ? status(404) : new Reply(200, "image/png", Media.png(160, 90, c.icon));
        }
        if (path.startsWith("image/"))  // programme posters
            return new Reply(200, "image/png", Media.png(120, 180, path.hashCode() & 0x7F7F7F | 0x404040));
        if (path.startsWith("media/"))
            return media(path.substring(6).split("/"), h.getFirst("X-IPTV-TOKEN"));
        if (path.equals("update/" + updateVersion + ".apk"))
            return updateError > 0 ? status(updateError) : new Reply(200, "application/vnd.android.package-archive", Media.updatePackage(updateVersion));
        if (callErrors.containsKey(path))
            return status(callErrors.get(path));
        if (a == null && !OPEN.contains(path))
            return encrypted(fail(401));
        JSONObject reply = api(path, p, dev, a);
        return reply == null ? status(404) : encrypted(reply);
    }

    // The reply as AES/CBC/PKCS5 of its JSON text, with non-ASCII written as \\u escapes.
    private static Reply encrypted(JSONObject reply) throws Exception {
        StringBuilder b = new StringBuilder();
        for (char ch : reply.toString().toCharArray())
            if (ch < 128)
                b.append(ch);
            else
                b.append(String.format("\\u%04x", (int) ch));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, RemoteConfig.getSecretKey(), RemoteConfig.getIv());
        return new Reply(200, "application/octet-stream", cipher.doFinal(b.toString().getBytes(StandardCharsets.US_ASCII)));
    }

    private static JSONObject ok(int code) throws JSONException {
        return new JSONObject().put("status", "success").put("code", code);
    }

    private static JSONObject ok() throws JSONException {
        return ok(200);
    }

    private static JSONObject fail(int code) throws JSONException {
        return new JSONObject().put("status", "error").put("code", code);
    }

    // ---- the calls

    private JSONObject api(String path, Map<String, String> p, Device dev, Account a) throws JSONException {
        long now = System.currentTimeMillis();
        switch (path) {
            case RemoteConfig.checkUpdatePath:
                return ok().put("data", update(p));
            case RemoteConfig.deviceSyncPath:  // unknown device: code 404, the app forgets its id
                return dev == null ? ok(404) : ok().put("data", payload(dev, update(p)));
            case RemoteConfig.deviceRegistrationPath: {  // only a hardware-authenticated device is known by its hardware
                for (Device d : devices.values())
                    if (d.hardware && !d.mac.isEmpty() && d.mac.equals(p.get("macAddress")) && d.cpu.equals(p.get("cpuSerialNumber")))
                        return ok().put("data", payload(d, new JSONObject()));
                return fail(404);
            }
            case RemoteConfig.activationRequestPath: {
                Activation r = new Activation();
                r.id = "r" + ++ids;
                r.mac = p.get("macAddress");
                r.cpu = p.get("cpuSerialNumber");
                r.brand = p.get("deviceBrand");
                r.model = p.get("deviceModel");
                activations.put(r.id, r);
                return ok().put("data", new JSONObject().put("requestId", r.id));
            }
            case RemoteConfig.activationRetrievalPath: {  // 200 approved, 401 refused or unknown, 202 pending
                Activation r = activations.get(p.get("requestId"));
                if (r == null || r.refused || r.device != null && !devices.containsKey(r.device))
                    return ok(401);
                return r.device == null ? ok(202) : ok().put("data", payload(devices.get(r.device), new JSONObject()));
            }
            case RemoteConfig.loginEndpoint: {  // 200 device payload, 500 device list when full, 401 / 404 wrong
                Account u = accounts.get(p.get("username"));
                if (u == null)
                    return ok(404);
                if (!u.password.equals(p.get("password")))
                    return ok(401);
                Device d = null;
                for (Device o : devicesOf(u))
                    if (!o.mac.isEmpty() && o.mac.equals(p.get("macAddress")) && o.cpu.equals(p.get("cpuSerialNumber")))
                        d = o;
                if (d == null && devicesOf(u).size() >= u.maxDevices)
                    return ok(500).put("records", deviceList(u));
                if (d == null)
                    d = addDevice(u, p.get("macAddress"), p.get("cpuSerialNumber"), p.get("deviceBrand"), p.get("deviceModel"), false);
                return ok().put("data", payload(d, new JSONObject()));
            }
            case RemoteConfig.activationEndpoint: {  // a device-link hash scanned by a new device
                Link l = links.get(p.get("hash"));
                if (l == null || l.device != null || l.expires < now || full(accounts.get(l.account)))
                    return fail(400);
                Device d = addDevice(accounts.get(l.account), p.get("macAddress"), p.get("cpuSerialNumber"),
                        p.get("deviceBrand"), p.get("deviceModel"), false);
                l.device = d.id;
                return ok().put("data", payload(d, new JSONObject()));
            }
            case RemoteConfig.hashRequestPath: {  // 409 when the account has no free device
                if (full(a))
                    return ok(409);
                Link l = new Link();
                l.hash = UUID.randomUUID().toString().substring(0, 8).toUpperCase();
                l.account = a.username;
                l.expires = now + linkMs;
                links.put(l.hash, l);
                return ok().put("data", new JSONObject().put("hash", l.hash));
            }
            case RemoteConfig.hashRetrievalPath: {  // 300 used by a device, 400 expired or unknown, 202 waiting
                Link l = links.get(p.get("hash"));
                return ok(l != null && l.device != null ? 300 : l == null || l.expires < now ? 400 : 202);
            }
            case RemoteConfig.errorReportEndpoint:
                errorReports.add(new JSONObject(p).toString());
                System.err.println("error report: " + p.get("content"));
                return ok();
            case RemoteConfig.devicesEndpoint:
                return ok().put("data", new JSONObject().put("maxDevices", a.maxDevices)).put("records", deviceList(a));
            case ApiMethods.DEVICE_REMOVE: {
                Device d = devices.get(p.get("deviceId"));
                return d != null && d.account.equals(a.username) && devices.remove(d.id) != null ? ok() : fail(404);
            }
            case ApiMethods.LOGOUT:
                devices.remove(dev.id);
                return ok();
            case ApiMethods.CHANGE_PASSWORD: {  // 200 changed, 300 too short, 400 wrong current password
                if (!a.password.equals(p.get("password")))
                    return ok(400);
                if (p.get("newPassword").length() < 6)
                    return ok(300);
                a.password = p.get("newPassword");
                return ok();
            }
            case ApiMethods.PARENTAL_CONTROL_VALIDATE:
                return a.pin.equals(p.get("password")) ? ok() : fail(401);
            case ApiMethods.PARENTAL_CONTROL_CHANGE_PASSWORD:
                if (!p.get("password").matches("\\d{4}"))
                    return fail(300);
                a.pin = p.get("password");
                return ok();
            case RemoteConfig.channelsRequest:
                return ok().put("records", channelList());
            case RemoteConfig.epgRequest: {  // from an hour ago to a day ahead
                Channel c = channels.get(Integer.valueOf(p.get("channelId")));
                if (c == null)
                    return fail(404);
                JSONArray records = new JSONArray();
                for (Entry e = entryAt(c, now - HOUR); e.start < now + 24 * HOUR; e = entryAt(c, e.end))
                    records.put(program(e));
                return ok().put("records", records);
            }
            case "channel_get_synopsis": {
                Entry e = neighbour(channels.get(Integer.valueOf(p.get("channelId"))), Long.parseLong(p.get("start")), p.get("target"));
                JSONObject o = programs.get(e.prog);
                return ok().put("record", program(e).put("starRating", o.getDouble("stars")).put("originalTitle", o.getString("original"))
                        .put("category", o.getString("category")).put("description", o.getString("description"))
                        .put("country", o.getString("country")).put("productionYear", o.getString("year"))
                        .put("director", o.getString("director")).put("actors", o.getString("actors"))
                        .put("recordingId", recordable(e, now) ? recordingId(e) : ""));
            }
            case RemoteConfig.CHANNEL_STREAM: {
                Channel c = channels.get(Integer.valueOf(p.get("channelId")));
                return stream(a, c, c == null ? 0 : c.errorCode, "live/" + (c == null ? 0 : c.id), 0);
            }
            case RemoteConfig.RECORDING_STREAM: {
                Entry e = recording(p.get("recordingId"), now);
                long[] w = a.watching.get(p.get("recordingId"));
                return stream(a, e == null ? null : e.ch, e == null ? 0 : programs.get(e.prog).optInt("errorCode"),
                        "rec/" + p.get("recordingId"), w == null ? 0 : w[0]);
            }
            case "recording_get_item": {  // the recording at start, or the next / previous one of its channel
                Entry e = neighbour(channels.get(Integer.valueOf(p.get("channelId"))), Long.parseLong(p.get("start")), p.get("target"));
                return e == null || !recordable(e, now) ? fail(404) : ok().put("record", recordingJson(e, a));
            }
            case RemoteConfig.LIST_RECORDINGS: {  // channel 0: the recordings being watched, last watched first
                List<Entry> list = new ArrayList<>();
                int channelId = Integer.parseInt(p.get("channelId"));
                if (channelId == 0) {
                    a.watching.entrySet().stream().sorted(Comparator.comparingLong(w -> -w.getValue()[1]))
                            .map(w -> recording(w.getKey(), now)).filter(e -> e != null && e.end <= now).forEach(list::add);
                } else {
                    Channel c = channels.get(channelId);
                    for (Entry e = entryAt(c, now); c.catchUp && e.end > now - catchUpMs; e = entryAt(c, e.start - 1))
                        if (e.end <= now)
                            list.add(e);
                }
                int offset = Integer.parseInt(p.get("offset")), count = Integer.parseInt(p.get("count"));
                JSONArray records = new JSONArray();
                for (Entry e : list.subList(Math.min(offset, list.size()), Math.min(offset + count, list.size())))
                    records.put(recordingJson(e, a));
                return ok().put("records", records).put("data", new JSONObject().put("total", list.size()));
            }
            case RemoteConfig.RECORDING_POSITION:
                a.watching.put(p.get("recordingId"), new long[]{Long.parseLong(p.get("position")), now});
                return ok();
            case RemoteConfig.REMOVE_RECORDING:  // leaves the list of recordings being watched
                return a.watching.remove(p.get("recordingId")) != null ? ok() : fail(404);
            case RemoteConfig.messageLogPath:  // message log after lastMessageLogId
                return messageLog(dev, a, Integer.parseInt(p.get("lastMessageLogId")));
            case RemoteConfig.messageGetPath: {
                String[] m = a.messages.get(p.get("messageId"));
                return m == null ? fail(404) : ok().put("record", new JSONObject().put("id", p.get("messageId"))
                        .put("title", m[0]).put("content", m[1]));
            }
            case RemoteConfig.messageReadPath: {  // marks read; answers the log this device has not had yet
                String id = p.get("messageId");
                if (!a.messages.containsKey(id))
                    return fail(404);
                if (a.log.stream().noneMatch(l -> id.equals(l.optString("messageId")) && !"DELIVERED".equals(l.optString("action"))))
                    log(a, id, "READ", now);
                return messageLog(dev, a, dev.sentLogId);
            }
            default:
                return null;
        }
    }

    private JSONObject update(Map<String, String> p) throws JSONException {
        JSONObject data = new JSONObject().put("update", updateVersion > Integer.parseInt(p.get("versionCode")));
        return data.getBoolean("update") ? data.put("packageURL", base + "update/" + updateVersion + ".apk").put("forceUpdate", updateForced) : data;
    }

    // The device payload of every call that lets a device in
    private JSONObject payload(Device d, JSONObject data) throws JSONException {
        Account a = accounts.get(d.account);
        return data.put("deviceId", d.id).put("partnerLogoHash", a.logo < 0 ? "" : Integer.toHexString(a.logo))
                .put("channelsHash", Integer.toHexString(channelList().toString().hashCode()))
                .put("messageLogId", a.log.isEmpty() ? 0 : a.log.get(a.log.size() - 1).getInt("logId"))
                .put("hasHardwareAuthentication", d.hardware).put("accountName", a.name).put("username", a.username)
                .put("accountStatus", a.active);
    }

    private Device addDevice(Account a, String mac, String cpu, String brand, String model, boolean hardware) {
        Device d = new Device();
        d.id = "d" + ++ids;
        d.account = a.username;
        d.mac = mac == null ? "" : mac;
        d.cpu = cpu == null ? "" : cpu;
        d.brand = brand;
        d.model = model;
        d.hardware = hardware;
        d.insertion = System.currentTimeMillis();
        devices.put(d.id, d);
        return d;
    }

    private List<Device> devicesOf(Account a) {
        return devices.values().stream().filter(d -> d.account.equals(a.username)).toList();
    }

    private boolean full(Account a) {
        return devicesOf(a).size() >= a.maxDevices;
    }

    private JSONArray deviceList(Account a) throws JSONException {
        JSONArray records = new JSONArray();
        for (Device d : devicesOf(a))
            records.put(new JSONObject().put("id", d.id).put("brand", d.brand).put("model", d.model).put("macAddress", d.mac)
                    .put("insertion", d.insertion).put("hasHardwareAuthentication", d.hardware));
        return records;
    }

    private JSONArray channelList() throws JSONException {
        JSONArray records = new JSONArray();
        for (Channel c : channels.values()) {
            JSONObject g = c.group;
            records.put(new JSONObject().put("id", c.id).put("number", String.format("%03d", c.number)).put("name", c.name)
                    .put("genre", new JSONObject().put("name", g.getString("name")).put("type", g.getString("type"))
                            .put("classification", g.getString("classification")).put("startNumber", g.getInt("startNumber")))
                    .put("hasCatchUp", c.catchUp).put("hasStartOver", c.startOver)
                    .put("epgHash", Integer.toHexString(Arrays.toString(c.schedule).hashCode()))
                    .put("iconId", c.icon < 0 ? JSONObject.NULL : c.id + ".png"));
        }
        return records;
    }

    // ---- guide and recordings: a channel's schedule cycles from 00:00 UTC of 1970

    Entry entryAt(Channel c, long t) {
        long cycle = 0;
        for (int p : c.schedule)
            cycle += programs.get(p).optLong("minutes") * 60000;
        long start = Math.floorDiv(t, cycle) * cycle;
        for (int p : c.schedule) {
            long end = start + programs.get(p).optLong("minutes") * 60000;
            if (t < end)
                return new Entry(c, p, start, end);
            start = end;
        }
        return null;
    }

    // The entry at start, or the one before / after it
    private Entry neighbour(Channel c, long start, String target) {
        Entry e = entryAt(c, start);
        return "next".equals(target) ? entryAt(c, e.end) : "previous".equals(target) ? entryAt(c, e.start - 1) : e;
    }

    // Catch-up: ended within the catch-up window; start over: on air now
    private boolean recordable(Entry e, long now) {
        return e.ch.catchUp && e.end <= now && e.end > now - catchUpMs || e.ch.startOver && e.start <= now && now < e.end;
    }

    static String recordingId(Entry e) {
        return e.ch.id + "-" + e.start;
    }

    // The recordable entry of a recording id, or null
    private Entry recording(String id, long now) {
        String[] s = id.split("-");
        Channel c = s.length == 2 ? channels.get(Integer.valueOf(s[0])) : null;
        Entry e = c == null ? null : entryAt(c, Long.parseLong(s[1]));
        return e != null && e.start == Long.parseLong(s[1]) && recordable(e, now) ? e : null;
    }

    private JSONObject program(Entry e) throws JSONException {
        JSONObject o = programs.get(e.prog);
        return new JSONObject().put("start", e.start).put("end", e.end).put("title", o.getString("title"))
                .put("titleComplement", o.getString("complement")).put("rating", o.getString("rating"))
                .put("iconUrl", base + "image/" + e.prog + ".png");
    }

    private JSONObject recordingJson(Entry e, Account a) throws JSONException {
        long[] w = a.watching.get(recordingId(e));
        return program(e).put("id", recordingId(e)).put("channelId", e.ch.id).put("position", w == null ? 0 : w[0]);
    }

    // A stream grant: errorCode 300 for an inactive account, 500 for nothing to play, else the item's own code
    private JSONObject stream(Account a, Channel c, int errorCode, String item, long position) throws JSONException {
        int code = !a.active ? 300 : c == null ? 500 : errorCode;
        if (code != 0)
            return new JSONObject().put("status", "error").put("errorCode", code);
        String token = UUID.randomUUID().toString();
        tokens.put(token, item);
        String file = "RADIO".equals(c.group.getString("type")) ? "a.m3u8" : "master.m3u8";
        return ok().put("data", new JSONObject().put("url", base + "media/" + item + "/" + file).put("token", token)
                .put("userAgent", USER_AGENT).put("position", position));
    }

    // HLS of "live/<channel id>" or "rec/<recording id>": master, media playlists and segments
    private Reply media(String[] s, String token) throws JSONException {
        String item = s[0] + "/" + s[1];
        if (s.length < 3 || !item.equals(tokens.get(token)))
            return status(403);
        long now = System.currentTimeMillis(), seg = Media.SEG * 1000L, first = 0, last;
        String type = null;
        Channel c;
        if (s[0].equals("live")) {  // a sliding window that moves on with the clock
            c = channels.get(Integer.valueOf(s[1]));
            last = now / seg - 1;
            first = last - Media.WINDOW + 1;
        } else {  // a recording: complete once ended, else growing from its start
            Entry e = recording(s[1], now);
            if (e == null)
                return status(404);
            c = e.ch;
            type = e.end <= now ? "VOD" : "EVENT";
            last = Math.max(0, (Math.min(now, e.end) - e.start) / seg - 1);
        }
        if (s.length == 4)
            return new Reply(200, s[3].endsWith(".vtt") ? "text/vtt" : "video/mp2t",
                    Media.segment(s[2], Long.parseLong(s[3].substring(0, s[3].indexOf('.'))), c.languages.isEmpty()));
        String text = s[2].equals("master.m3u8") ? Media.master(c.languages, c.subtitles)
                : Media.playlist(s[2].replace(".m3u8", ""), first, last, type);
        return new Reply(200, "application/vnd.apple.mpegurl", text.getBytes(StandardCharsets.UTF_8));
    }

    // ---- messages

    private String message(Account a, String title, String content, long when) {
        String id = "m" + ++ids;
        a.messages.put(id, new String[]{title, content});
        log(a, id, "DELIVERED", when);
        return id;
    }

    private void log(Account a, String messageId, String action, long when) {
        try {
            a.log.add(new JSONObject().put("logId", ++logIds).put("messageId", messageId).put("action", action).put("occurrence", when));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject messageLog(Device dev, Account a, int after) throws JSONException {
        JSONArray records = new JSONArray();
        for (JSONObject l : a.log)
            if (l.getInt("logId") > after) {
                records.put(l);
                dev.sentLogId = Math.max(dev.sentLogId, l.getInt("logId"));
            }
        return ok().put("records", records);
    }

    // ---- back office: what the operator does

    /** The newest activation request still waiting, or null. */
    public synchronized String pendingActivation() {
        String id = null;
        for (Activation r : activations.values())
            if (r.device == null && !r.refused)
                id = r.id;
        return id;
    }

    /** Approves an activation request: the device joins the account of username. */
    public synchronized boolean approveActivation(String requestId, String username) {
        Activation r = activations.get(requestId);
        if (r == null || r.refused || r.device != null || !accounts.containsKey(username))
            return false;
        r.device = addDevice(accounts.get(username), r.mac, r.cpu, r.brand, r.model, false).id;
        return true;
    }

    public synchronized boolean refuseActivation(String requestId) {
        Activation r = activations.get(requestId);
        if (r == null || r.device != null)
            return false;
        r.refused = true;
        return true;
    }

    /** Sends a message to an account; its devices get it on their next sync. Returns its id. */
    public synchronized String addMessage(String username, String title, String content) {
        return message(accounts.get(username), title, content, System.currentTimeMillis());
    }

    public synchronized void deleteMessage(String username, String messageId) {
        log(accounts.get(username), messageId, "DELETED", System.currentTimeMillis());
    }

    /** Publishes an update package with this versionCode; forced updates apply even when ACTIVE. */
    public synchronized void publishUpdate(int versionCode, boolean force) {
        updateVersion = versionCode;
        updateForced = force;
    }

    /** Makes the update package answer with an HTTP error code; 0 serves it again. */
    public synchronized void setUpdateError(int code) {
        updateError = code;
    }

    /** Makes an API call (its path, e.g. "message/get") answer with an HTTP error code; 0 answers again. */
    public synchronized void setCallError(String path, int code) {
        if (code > 0)
            callErrors.put(path, code);
        else
            callErrors.remove(path);
    }

    /** An account's devices, each as its brand and model. */
    public synchronized List<String> devices(String username) {
        return devicesOf(accounts.get(username)).stream().map(d -> d.brand + " " + d.model).toList();
    }

    /** The newest device-link hash (the "new device" QR code), or null. */
    public synchronized String latestLinkHash() {
        String hash = null;
        for (Link l : links.values())
            hash = l.hash;
        return hash;
    }

    /** A new device-link hash of the account, as the "new device" menu of its devices asks; null when full. */
    public synchronized String newLinkHash(String username) {
        try {
            JSONObject reply = api(RemoteConfig.hashRequestPath, Map.of(), null, accounts.get(username));
            return reply.has("data") ? reply.getJSONObject("data").getString("hash") : null;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Another device activates with a device-link hash, as its scanner would. */
    public synchronized boolean activateWithHash(String hash, String brand, String model) {
        try {
            return "success".equals(api(RemoteConfig.activationEndpoint, Map.of("hash", hash, "macAddress", "",
                    "cpuSerialNumber", "", "deviceBrand", brand, "deviceModel", model), null, null).getString("status"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void expireLinkHash(String hash) {
        links.get(hash).expires = 0;
    }

    /** Makes a channel's stream answer with an error code (300 ... 700); 0 plays again. */
    public synchronized void setStreamError(int channelId, int code) {
        channels.get(channelId).errorCode = code;
    }

    /** Renames a channel, which changes the channelsHash of every account. */
    public synchronized void renameChannel(int channelId, String name) {
        channels.get(channelId).name = name;
    }

    /** Sets an account's partner logo colour (RRGGBB), or no logo with "" or "none". */
    public synchronized void setPartnerLogo(String username, String rrggbb) {
        accounts.get(username).logo = rrggbb.isEmpty() || rrggbb.equals("none") ? -1 : Integer.parseInt(rrggbb, 16);
    }

    public synchronized void setAccountActive(String username, boolean active) {
        accounts.get(username).active = active;
    }

    /** The saved position (ms) of a recording being watched by the account, or -1. */
    public synchronized long watchedPosition(String username, String recordingId) {
        long[] w = accounts.get(username).watching.get(recordingId);
        return w == null ? -1 : w[0];
    }

    /** The error reports received, each the JSON of its parameters. */
    public synchronized List<String> errorReports() {
        return new ArrayList<>(errorReports);
    }
}
