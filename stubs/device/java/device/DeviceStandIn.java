// Stand-in for the access point device (not the device's firmware), for tests and local runs: see the class comment.
package device;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A stand-in for the access point device, NOT the device's firmware: a small server that lets the
 * app's transport code run against this machine (tests and local runs).
 * <ul>
 * <li>HTTPS JSON API (default 443, self-signed key made at start by the JDK's keytool). Every answer
 * is the envelope {status_code, reason_phrase, error_code, error_message, data}; the HTTP status
 * equals status_code. Login gives a token; every other call needs "Authorization: Bearer token".</li>
 * <li>State per API path, seeded from one JSON file (sample-device.json): GET returns it, POST and
 * PATCH deep-merge into it. Tools answer 202 while running, then 200 with a result computed from
 * the request. Uploads are multipart; size and MD5 of the file are reported.</li>
 * <li>Plain HTTP (default 80) serves the backup file, named by backup_file without scheme, and the
 * firmware image fw_download fetched. Firmware check and download go to the firmware list server
 * named in the request (its stand-in, stubs/fwserver); fw_upgrade takes the version from the
 * image's first line.</li>
 * <li>WebSocket (default 8002) with the WAMP subset the app uses; topics getStationList and
 * getPingResult.</li>
 * </ul>
 * It reaches no other host: ping/traceroute/iperf only answer for 127.0.0.0/8 targets, and names
 * resolve through the "dns" table of the data file.
 * Start alone: DeviceStandIn [bind [httpsPort [httpPort [wsPort [data.json]]]]].
 */
public final class DeviceStandIn {
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final String BACKUP_PATH = "/backup/config.tar.gz";
    private static final String FIRMWARE_PATH = "/firmware/image.bin";
    private static final Pattern SSID_SUB = Pattern.compile(
            "(/api/wifi/[^/]+/\\d+)/(security|radius_server|accounting_server|scheduling|l2_acl|traffic_shaping|band_steering|guest_network)");
    private static final String[] TOOLS = { "/api/mgm/tools/ping", "/api/mgm/tools/traceroute", "/api/mgm/tools/nslookup",
            "/api/mgm/tools/iperf", "/api/mgm/tools/device_discovery", "/api/net/internet_speedtest", "/api/wifi/site_survey",
            "/api/mgm/ocu/fw_check", "/api/mgm/ocu/fw_download" };

    public final String bind;
    public final int httpsPort, httpPort, wsPort;
    private final JsonObject seed;
    private JsonObject state;
    private long bootTime;
    private final Map<String, Long> sessions = new ConcurrentHashMap<>();
    /** The path of every POST and PATCH, in order (tests see which call carried a change). */
    public final java.util.List<String> writes = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final Map<String, Job> jobs = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private byte[] backup;
    private byte[] firmware;
    private final SecureRandom random = new SecureRandom();
    private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2, daemon());
    private ExecutorService pool;
    private HttpsServer https;
    private HttpServer http;
    private Wamp wamp;

    private static final class Job {
        final JsonObject request;
        final long start, runMs;
        JsonElement result;
        Job(JsonObject request, long runMs) { this.request = request; this.start = System.currentTimeMillis(); this.runMs = runMs; }
        boolean running() { return System.currentTimeMillis() - start < runMs; }
    }

    public DeviceStandIn(String bind, int httpsPort, int httpPort, int wsPort, InputStream data) throws IOException {
        this.bind = bind;
        this.httpsPort = httpsPort;
        this.httpPort = httpPort;
        this.wsPort = wsPort;
        this.seed = JsonParser.parseReader(new InputStreamReader(data, StandardCharsets.UTF_8)).getAsJsonObject();
        data.close();
        this.state = seed.deepCopy();
        this.bootTime = System.currentTimeMillis();
    }

    /** The stand-in with the sample device from the class path. */
    public DeviceStandIn(String bind, int httpsPort, int httpPort, int wsPort) throws IOException {
        this(bind, httpsPort, httpPort, wsPort, DeviceStandIn.class.getResourceAsStream("/sample-device.json"));
    }

    public static void main(String[] args) throws Exception {
        String bind = args.length > 0 ? args[0] : "127.0.0.1";
        int https = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        int http = args.length > 2 ? Integer.parseInt(args[2]) : 80;
        int ws = args.length > 3 ? Integer.parseInt(args[3]) : 8002;
        final DeviceStandIn device = args.length > 4 ? new DeviceStandIn(bind, https, http, ws, new FileInputStream(args[4]))
                : new DeviceStandIn(bind, https, http, ws);
        device.start();
        System.out.println("device stand-in: https://" + bind + ":" + https + "  http://" + bind + ":" + http
                + "  ws://" + bind + ":" + ws + "  (Ctrl-C stops)");
        Runtime.getRuntime().addShutdownHook(new Thread(device::stop));
        new CountDownLatch(1).await();
    }

    public void start() throws Exception {
        pool = Executors.newCachedThreadPool(daemon());
        https = HttpsServer.create(new InetSocketAddress(bind, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(selfSigned(bind)));
        https.createContext("/", this::api);
        https.setExecutor(pool);
        http = HttpServer.create(new InetSocketAddress(bind, httpPort), 0);
        http.createContext("/", this::download);
        http.setExecutor(pool);
        wamp = new Wamp(new InetSocketAddress(bind, wsPort));
        wamp.start();
        if (!wamp.started.await(10, TimeUnit.SECONDS) || wamp.failure != null) {
            throw new IOException("WebSocket port " + wsPort + ": " + wamp.failure);
        }
        https.start();
        http.start();
    }

    public void stop() {
        if (https != null) https.stop(0);
        if (http != null) http.stop(0);
        try {
            if (wamp != null) wamp.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        timer.shutdownNow();
        if (pool != null) pool.shutdownNow();
    }

    /** Ends every session, as the idle timeout does: the next call with an old token gets 401. */
    public void expireSessions() {
        sessions.clear();
    }

    /** Back to the data file's state, with no sessions, jobs, uploaded files or backup. */
    public synchronized void reset() {
        state = seed.deepCopy();
        sessions.clear();
        jobs.clear();
        uploads.clear();
        backup = null;
        firmware = null;
    }

    /** The state at an API path as a GET answers it, or a top-level entry such as "account" (for tests). */
    public synchronized JsonElement get(String path) {
        return path.startsWith("/") ? read(path) : state.get(path);
    }

    private static java.util.concurrent.ThreadFactory daemon() {
        return r -> {
            Thread t = new Thread(r, "device-stand-in");
            t.setDaemon(true);
            return t;
        };
    }

    private static SSLContext selfSigned(String bind) throws Exception {
        File ks = File.createTempFile("device-stand-in", ".p12");
        ks.delete();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "device", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=" + bind, "-ext", "SAN=ip:" + bind, "-storetype", "PKCS12",
                "-keystore", ks.getPath(), "-storepass", "stand-in", "-keypass", "stand-in").redirectErrorStream(true).start();
        String out = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            store.load(in, "stand-in".toCharArray());
        }
        ks.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "stand-in".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---------------------------------------------------------------- HTTP(S)

    private void api(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            byte[] body = readAll(x.getRequestBody());
            if (path.equals("/api/sys/login")) {
                login(x, body);
            } else if (!path.equals("/api/version") && !authorized(x)) {
                reply(x, 401, 1, "session expired or token invalid", null);
            } else {
                synchronized (this) {
                    route(x, path, "GET".equals(x.getRequestMethod()), body);
                }
            }
        } catch (Exception e) {
            reply(x, 400, 1, String.valueOf(e), null);
        }
    }

    private void login(HttpExchange x, byte[] body) throws IOException {
        JsonObject req = json(body);
        JsonObject account = state.getAsJsonObject("account");
        if (!account.equals(pick(req, "username", "password"))) {
            reply(x, 401, 7, "wrong username or password", null);
            return;
        }
        byte[] raw = new byte[16];
        random.nextBytes(raw);
        String token = hex(raw);
        sessions.put(token, System.currentTimeMillis());
        JsonObject data = new JsonObject();
        data.addProperty("token", token);
        reply(x, 200, 0, "", data);
    }

    private boolean authorized(HttpExchange x) {
        String auth = x.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        Long last = sessions.get(token);
        long now = System.currentTimeMillis();
        if (last == null || now - last > state.get("session_timeout_s").getAsLong() * 1000) {
            sessions.remove(token);
            return false;
        }
        sessions.put(token, now);
        return true;
    }

    private void route(HttpExchange x, String path, boolean get, byte[] body) throws Exception {
        if (Arrays.asList(TOOLS).contains(path)) {
            tool(x, path, get, body);
        } else if (path.startsWith("/cgi-bin/")) {
            String type = x.getRequestHeaders().getFirst("Content-Type");
            byte[] file = filePart(type == null ? "" : type, body);
            uploads.put(path, file);
            reply(x, 200, 0, "", imageInfo(file));
        } else if (path.equals("/api/mgm/restore_image") || path.equals("/api/mgm/local_upgrade_image")) {
            byte[] file = uploads.get(path.endsWith("restore_image") ? "/cgi-bin/restore.cgi" : "/cgi-bin/upload.cgi");
            if (file == null) reply(x, 404, 1, "no file uploaded", null);
            else reply(x, 200, 0, "", imageInfo(file));
        } else if (get) {
            JsonElement data = read(path);
            if (data == null) reply(x, 404, 1, "no such resource", null);
            else reply(x, 200, 0, "", data);
        } else {
            act(x, path, json(body));
        }
    }

    /** POST and PATCH. */
    private void act(HttpExchange x, String path, JsonObject req) throws Exception {
        writes.add(path);
        switch (path) {
            case "/api/sys/apply":
                break;
            case "/api/sys/change_account":
                state.add("account", pick(req, "username", "password"));
                break;
            case "/api/mgm/reboot":
                sessions.clear();
                jobs.clear();
                bootTime = System.currentTimeMillis();
                break;
            case "/api/mgm/reset_to_default":
                state = seed.deepCopy();
                sessions.clear();
                jobs.clear();
                bootTime = System.currentTimeMillis();
                break;
            case "/api/mgm/fw_upgrade":
                // the uploaded image, or the one fw_download fetched; its first line names the version
                byte[] image = "Upgrade_locally".equals(req.has("mode") ? req.get("mode").getAsString() : "")
                        ? uploads.get("/cgi-bin/upload.cgi") : firmware;
                String[] head = image == null ? new String[0] : new String(image, 0, Math.min(image.length, 128), StandardCharsets.UTF_8).split("\n")[0].split(" ");
                if (head.length != 4 || !head[0].equals("stand-in") || !head[1].equals("firmware")) {
                    reply(x, 400, 1, "not a firmware image", null);
                    return;
                }
                api().getAsJsonObject("/api/sys/sys_info").addProperty("firmware_version", head[3]);
                sessions.clear();
                jobs.clear();
                bootTime = System.currentTimeMillis();
                break;
            case "/api/mgm/backup_config":
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (OutputStream gz = new GZIPOutputStream(bytes)) {
                    gz.write(GSON.toJson(state).getBytes(StandardCharsets.UTF_8));
                }
                backup = bytes.toByteArray();
                break;
            case "/api/mgm/restore_config":
                byte[] file = uploads.get("/cgi-bin/restore.cgi");
                JsonObject restored;
                try {
                    restored = JsonParser.parseReader(new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(file)),
                            StandardCharsets.UTF_8)).getAsJsonObject();
                } catch (Exception e) {
                    reply(x, 400, 1, "not a backup of this device", null);
                    return;
                }
                state = restored;
                break;
            case "/api/wifi/channel_list":
                // the country and green mode apply to every radio
                for (Map.Entry<String, JsonElement> e : api().entrySet()) {
                    if (e.getKey().startsWith("/api/wifi/radio/")) merge(e.getValue().getAsJsonObject(), req);
                }
                break;
            default:
                if (path.endsWith("/kick")) {
                    String mac = req.has("kick_mac") ? req.get("kick_mac").getAsString() : "";
                    for (Map.Entry<String, JsonElement> radio : state.getAsJsonObject("stations").entrySet()) {
                        JsonArray kept = new JsonArray();
                        for (JsonElement sta : radio.getValue().getAsJsonArray()) {
                            if (!mac.equalsIgnoreCase(sta.getAsJsonObject().get("mac_addr").getAsString())) kept.add(sta);
                        }
                        radio.setValue(kept);
                    }
                } else if (!write(path, req)) {
                    reply(x, 404, 1, "no such resource", null);
                    return;
                }
        }
        reply(x, 200, 0, "", null);
    }

    private JsonObject api() {
        return state.getAsJsonObject("api");
    }

    /** Path to {stored path, field names inside it}: sub-resources are fields of their parent. */
    private static String[] locate(String path) {
        if (path.equals("/api/sys/system_config")) return new String[] { "/api/sys/sys_info", "sys_cfg" };
        Matcher m = SSID_SUB.matcher(path);
        if (!m.matches()) return new String[] { path };
        switch (m.group(2)) {
            case "security": return new String[] { m.group(1), "wireless_security" };
            case "radius_server":
            case "accounting_server": return new String[] { m.group(1), "wireless_security", m.group(2) };
            default: return new String[] { m.group(1), m.group(2) };
        }
    }

    private JsonElement read(String path) {
        if (path.equals("/api/wifi/ssids")) {
            JsonObject ssids = new JsonObject();
            for (Map.Entry<String, JsonElement> e : api().entrySet()) {
                if (e.getKey().matches("/api/wifi/ap/\\d+")) ssids.add(e.getValue().getAsJsonObject().get("ssid_name").getAsString(), e.getValue());
            }
            return ssids;
        }
        if (path.equals("/api/sys/sys_info")) return sysInfo();
        if (path.equals("/api/mgm/backup_config")) {
            if (backup == null) return null;
            JsonObject file = new JsonObject();
            file.addProperty("backup_file", bind + (httpPort == 80 ? "" : ":" + httpPort) + BACKUP_PATH);
            return file;
        }
        String[] loc = locate(path);
        JsonElement at = api().get(loc[0]);
        for (int i = 1; i < loc.length && at != null && at.isJsonObject(); i++) at = at.getAsJsonObject().get(loc[i]);
        return at;
    }

    private boolean write(String path, JsonObject req) {
        String[] loc = locate(path);
        JsonElement at = api().get(loc[0]);
        if (at == null || !at.isJsonObject()) return false;
        JsonObject obj = at.getAsJsonObject();
        for (int i = 1; i < loc.length; i++) {
            if (!obj.has(loc[i]) || !obj.get(loc[i]).isJsonObject()) obj.add(loc[i], new JsonObject());
            obj = obj.getAsJsonObject(loc[i]);
        }
        merge(obj, req);
        return true;
    }

    /** Objects merge field by field; arrays and values replace. */
    private static void merge(JsonObject into, JsonObject from) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) {
            JsonElement old = into.get(e.getKey());
            if (old != null && old.isJsonObject() && e.getValue().isJsonObject()) merge(old.getAsJsonObject(), e.getValue().getAsJsonObject());
            else into.add(e.getKey(), e.getValue().deepCopy());
        }
    }

    /** The stored system info with the live parts: uptime, date, own address and station counts. */
    private JsonObject sysInfo() {
        JsonObject info = api().getAsJsonObject("/api/sys/sys_info").deepCopy();
        long s = (System.currentTimeMillis() - bootTime) / 1000;
        info.addProperty("uptime", String.format(Locale.US, "%d days ,%d hours ,%d minutes ,%d seconds",
                s / 86400, s / 3600 % 24, s / 60 % 60, s % 60));
        SimpleDateFormat fmt = new SimpleDateFormat("EEE MMM d HH:mm:ss 'UTC' yyyy", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        info.addProperty("date", fmt.format(new Date()));
        info.addProperty("ip_address", bind);
        JsonObject counts = new JsonObject();
        for (Map.Entry<String, JsonElement> radio : state.getAsJsonObject("stations").entrySet()) {
            JsonObject c = new JsonObject();
            c.addProperty("counts", radio.getValue().getAsJsonArray().size());
            counts.add(radio.getKey(), c);
        }
        info.add("station_counts", counts);
        return info;
    }

    private static JsonObject imageInfo(byte[] file) throws Exception {
        JsonObject info = new JsonObject();
        info.addProperty("image_size", file.length);
        info.addProperty("image_checksum", hex(MessageDigest.getInstance("MD5").digest(file)));
        return info;
    }

    /** The first file of a multipart/form-data body. */
    private static byte[] filePart(String contentType, byte[] body) throws IOException {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        if (!m.find()) throw new IOException("not multipart/form-data");
        byte[] dash = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int part = indexOf(body, dash, 0);
        int from = part < 0 ? -1 : indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), part);
        int to = from < 0 ? -1 : indexOf(body, ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1), from + 4);
        if (to < 0) throw new IOException("malformed multipart body");
        return Arrays.copyOfRange(body, from + 4, to);
    }

    private static int indexOf(byte[] in, byte[] what, int from) {
        outer:
        for (int i = from; i <= in.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (in[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    private void download(HttpExchange x) throws IOException {
        byte[] file;
        synchronized (this) {
            file = BACKUP_PATH.equals(x.getRequestURI().getPath()) ? backup : FIRMWARE_PATH.equals(x.getRequestURI().getPath()) ? firmware : null;
        }
        if (file == null) {
            x.sendResponseHeaders(404, -1);
        } else {
            x.getResponseHeaders().set("Content-Type", "application/gzip");
            x.sendResponseHeaders(200, file.length);
            x.getResponseBody().write(file);
        }
        x.close();
    }

    private static void reply(HttpExchange x, int status, int errorCode, String message, JsonElement data) throws IOException {
        JsonObject env = new JsonObject();
        env.addProperty("status_code", status);
        env.addProperty("reason_phrase", reason(status));
        env.addProperty("error_code", errorCode);
        env.addProperty("error_message", message);
        env.add("data", data == null ? JsonNull.INSTANCE : data);
        byte[] out = GSON.toJson(env).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, out.length);
        x.getResponseBody().write(out);
        x.close();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 202: return "Accepted";
            case 401: return "Unauthorized";
            case 404: return "Not Found";
            default: return "Bad Request";
        }
    }

    // ---------------------------------------------------------------- tools

    private void tool(HttpExchange x, String path, boolean get, byte[] body) throws Exception {
        Job job = jobs.get(path);
        if (!get) {
            if (job != null && job.running()) {
                reply(x, 202, 0, "busy", null);
                return;
            }
            JsonObject req = json(body);
            long runMs = path.endsWith("/iperf") && req.has("time_period") ? req.get("time_period").getAsLong() * 1000
                    : state.get("tool_run_ms").getAsLong();
            jobs.put(path, new Job(req, runMs));
            reply(x, 200, 0, "", null);
        } else if (job == null) {
            reply(x, 404, 1, "not started", null);
        } else if (job.running()) {
            reply(x, 202, 0, "", path.endsWith("/device_discovery") ? new JsonArray() : new JsonObject());
        } else {
            if (job.result == null) job.result = result(path, job.request);
            reply(x, 200, 0, "", job.result);
        }
    }

    private JsonElement result(String path, JsonObject req) throws Exception {
        String dst = req.has("dst_ip_addr") ? req.get("dst_ip_addr").getAsString() : "";
        InetAddress to = resolve(dst);
        JsonObject r = new JsonObject();
        StringBuilder text = new StringBuilder();
        switch (path.substring(path.lastIndexOf('/') + 1)) {
            case "ping":
                int count = req.has("number_of_ping") ? req.get("number_of_ping").getAsInt() : 4;
                int size = req.has("packet_size") ? req.get("packet_size").getAsInt() : 56;
                text.append("PING ").append(dst).append(" (").append(ip(to)).append("): ").append(size).append(" data bytes\n");
                int got = 0;
                for (int i = 1; i <= count; i++) {
                    double ms = probe(to);
                    if (ms > 0) {
                        got++;
                        text.append(size + 8).append(" bytes from ").append(ip(to)).append(": seq=").append(i)
                                .append(" ttl=64 time=").append(String.format(Locale.US, "%.3f ms\n", ms));
                    }
                }
                text.append(count).append(" packets transmitted, ").append(got).append(" packets received\n");
                r.addProperty("result", text.toString());
                return r;
            case "traceroute":
                text.append("traceroute to ").append(dst).append(" (").append(ip(to)).append("), 30 hops max, 60 byte packets\n");
                double ms = probe(to);
                if (ms > 0) {
                    text.append(" 1  ").append(ip(to)).append(String.format(Locale.US, "  %.3f ms\n", ms));
                } else {
                    for (int hop = 1; hop <= 30; hop++) text.append(String.format(Locale.US, "%2d  * * *\n", hop));
                }
                r.addProperty("result", text.toString());
                return r;
            case "nslookup":
                text.append("Server:    ").append(bind).append("\nAddress 1: ").append(bind).append("\n\n");
                if (to == null) text.append("** server can't find ").append(dst).append(": NXDOMAIN\n");
                else text.append("Name:      ").append(dst).append("\nAddress 1: ").append(ip(to)).append("\n");
                r.addProperty("result", text.toString());
                return r;
            case "iperf":
                // bits/s: the bandwidth limit asked for ("10M"), else the Ethernet link speed; nothing off this host
                long rate = probe(to) <= 0 ? 0 : rate(req.has("bandwidth_limit") ? req.get("bandwidth_limit").getAsString() : "",
                        api().getAsJsonObject("/api/sys/sys_info").get("lan_speed").getAsLong() * 1000000L);
                long secs = req.has("time_period") ? req.get("time_period").getAsLong() : 10;
                boolean down = req.has("direction_reverse") && req.get("direction_reverse").getAsBoolean();
                long bytes = Math.min(Integer.MAX_VALUE, rate / 8 * secs);
                r.addProperty("upload_rate", down ? 0 : Math.min(Integer.MAX_VALUE, rate));
                r.addProperty("upload_bytes", down ? 0 : bytes);
                r.addProperty("download_rate", down ? Math.min(Integer.MAX_VALUE, rate) : 0);
                r.addProperty("download_bytes", down ? bytes : 0);
                return r;
            case "internet_speedtest":
                JsonObject info = api().getAsJsonObject("/api/sys/sys_info");
                double mbps = info.get("internet_available").getAsBoolean() ? info.get("lan_speed").getAsDouble() : 0;
                r.addProperty("Download", String.format(Locale.US, "%.2f", mbps * 0.94));
                r.addProperty("Upload", String.format(Locale.US, "%.2f", mbps * 0.90));
                r.addProperty("Timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
                return r;
            case "site_survey":
                for (JsonElement n : state.getAsJsonArray("neighbours")) {
                    JsonObject ap = n.getAsJsonObject();
                    if (!ap.has("ssid_name")) continue;
                    JsonObject scan = pick(ap, "ssid_name", "encryption", "rssi", "radio_type");
                    scan.add("dev_mac_addr", ap.has("dev_mac_addr") ? ap.get("dev_mac_addr") : ap.get("mac_addr"));
                    String radio = ap.get("radio_type").getAsString();
                    if (!r.has(radio)) r.add(radio, new JsonArray());
                    r.getAsJsonArray(radio).add(scan);
                }
                return r;
            case "fw_check":
                // the device asks the list server at fw_url for its own model and version
                JsonObject sys = api().getAsJsonObject("/api/sys/sys_info");
                String query = "/ews/lastfwlist?device[0][model]=" + sys.get("product_name").getAsString() + "&device[0][sku]="
                        + sys.getAsJsonObject("sys_cfg").get("model").getAsString() + "&device[0][ver]=" + sys.get("firmware_version").getAsString();
                r.add("FW_info", JsonParser.parseString(new String(fetch(req.get("fw_url").getAsString() + query), StandardCharsets.UTF_8)));
                return r;
            case "fw_download":
                firmware = fetch(req.get("fw_url").getAsString());
                r.addProperty("url", bind + ":" + httpPort + FIRMWARE_PATH);
                r.addProperty("md5sum", hex(MessageDigest.getInstance("MD5").digest(firmware)));
                return r;
            default: // device_discovery
                JsonArray found = new JsonArray();
                for (JsonElement n : state.getAsJsonArray("neighbours")) {
                    JsonObject dev = n.getAsJsonObject();
                    if (dev.has("ip_addr")) found.add(pick(dev, "device_name", "opmode", "ip_addr", "ipv6_addr", "mac_addr", "fw_version", "product_name"));
                }
                return found;
        }
    }

    private static long rate(String limit, long fallback) {
        Matcher m = Pattern.compile("(\\d+)\\s*([KMG]?)", Pattern.CASE_INSENSITIVE).matcher(limit);
        if (!m.matches()) return fallback;
        long unit = "k".equalsIgnoreCase(m.group(2)) ? 1000L : "m".equalsIgnoreCase(m.group(2)) ? 1000000L : "g".equalsIgnoreCase(m.group(2)) ? 1000000000L : 1L;
        return Long.parseLong(m.group(1)) * unit;
    }

    /** An address literal, or a name from the data file's "dns" table; null when unknown. */
    private InetAddress resolve(String name) {
        try {
            JsonObject dns = state.getAsJsonObject("dns");
            if (dns.has(name.toLowerCase(Locale.US))) {
                return InetAddress.getByAddress(name, InetAddress.getByName(dns.get(name.toLowerCase(Locale.US)).getAsString()).getAddress());
            }
            if (name.matches("\\d{1,3}(\\.\\d{1,3}){3}") || name.contains(":")) return InetAddress.getByName(name);
        } catch (IOException e) {
            // unknown
        }
        return null;
    }

    private static String ip(InetAddress a) {
        return a == null ? "" : a.getHostAddress();
    }

    /** A GET of a url on this machine; other hosts are never contacted. */
    private static byte[] fetch(String url) throws IOException {
        java.net.URL u = new java.net.URL(url);
        if (!InetAddress.getByName(u.getHost()).isLoopbackAddress()) throw new IOException("not on this machine: " + url);
        try (InputStream in = u.openStream()) {
            return readAll(in);
        }
    }

    /** Round trip in ms to a loopback target, -1 when lost; other hosts are never contacted. */
    private static double probe(InetAddress a) {
        if (a == null || !a.isLoopbackAddress()) return -1;
        try {
            long t = System.nanoTime();
            return a.isReachable(1000) ? Math.max((System.nanoTime() - t) / 1e6, 0.001) : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    // ---------------------------------------------------------------- WebSocket (WAMP subset)

    private final class Wamp extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        volatile Exception failure;
        final AtomicLong ids = new AtomicLong(1);

        Wamp(InetSocketAddress at) {
            super(at, Collections.<Draft>singletonList(new Draft_6455(Collections.<IExtension>emptyList(),
                    Arrays.<IProtocol>asList(new Protocol("wamp-protocol"), new Protocol("")))));
            setReuseAddr(true);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            conn.setAttachment(new ConcurrentHashMap<Long, ScheduledFuture<?>>());
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            cancelAll(conn);
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) {
                failure = ex;
                started.countDown();
            }
        }

        @Override
        public void onMessage(WebSocket conn, String text) {
            JsonArray msg;
            try {
                msg = JsonParser.parseString(text).getAsJsonArray();
            } catch (Exception e) {
                return;
            }
            Map<Long, ScheduledFuture<?>> subs = conn.getAttachment();
            switch (msg.get(0).getAsInt()) {
                case 1: // HELLO -> WELCOME
                    conn.send("[2," + (random.nextInt(Integer.MAX_VALUE) + 1) + ",{\"roles\":{\"broker\":{}}}]");
                    break;
                case 32: // SUBSCRIBE [32, request, options, topic]
                    long request = msg.get(1).getAsLong();
                    JsonObject opts = msg.get(2).getAsJsonObject();
                    String topic = msg.get(3).getAsString();
                    long interval = Math.max(1, opts.has("interval") ? opts.get("interval").getAsLong() : 1);
                    if (!topic.equals("getStationList") && !topic.equals("getPingResult")) {
                        conn.send("[8,32," + request + ",{},\"wamp.error.no_such_topic\"]");
                        break;
                    }
                    long sub = ids.getAndIncrement();
                    conn.send("[33," + request + "," + sub + "]");
                    Runnable events = topic.equals("getStationList") ? () -> stations(conn, sub) : pings(conn, sub, opts);
                    subs.put(sub, timer.scheduleAtFixedRate(events, 0, interval, TimeUnit.SECONDS));
                    break;
                case 34: // UNSUBSCRIBE [34, request, subscription]
                    ScheduledFuture<?> f = subs.remove(msg.get(2).getAsLong());
                    if (f == null) {
                        conn.send("[8,34," + msg.get(1) + ",{},\"wamp.error.no_such_subscription\"]");
                    } else {
                        f.cancel(false);
                        conn.send("[35," + msg.get(1) + "]");
                    }
                    break;
                case 3: // ABORT
                case 6: // GOODBYE
                    cancelAll(conn);
                    conn.close(1000);
                    break;
                default:
                    break;
            }
        }

        private void cancelAll(WebSocket conn) {
            Map<Long, ScheduledFuture<?>> subs = conn.getAttachment();
            if (subs == null) return;
            for (ScheduledFuture<?> f : subs.values()) f.cancel(false);
            subs.clear();
        }

        private void event(WebSocket conn, long sub, JsonObject kwargs) {
            if (conn.isOpen()) conn.send("[36," + sub + "," + ids.getAndIncrement() + ",{},[]," + GSON.toJson(kwargs) + "]");
        }

        private void stations(WebSocket conn, long sub) {
            JsonObject list;
            synchronized (DeviceStandIn.this) {
                list = state.getAsJsonObject("stations").deepCopy();
            }
            event(conn, sub, list);
        }

        /** One event per echo request, number_of_ping of them, then the subscription ends. */
        private Runnable pings(WebSocket conn, long sub, JsonObject opts) {
            final String dst = opts.has("dst_ip_addr") ? opts.get("dst_ip_addr").getAsString() : "";
            final int count = opts.has("number_of_ping") ? opts.get("number_of_ping").getAsInt() : 4;
            final int size = opts.has("packet_size") ? opts.get("packet_size").getAsInt() : 56;
            final AtomicInteger seq = new AtomicInteger();
            return () -> {
                int n = seq.incrementAndGet();
                if (n > count) {
                    Map<Long, ScheduledFuture<?>> subs = conn.getAttachment();
                    ScheduledFuture<?> f = subs.remove(sub);
                    if (f != null) f.cancel(false);
                    return;
                }
                InetAddress to;
                synchronized (DeviceStandIn.this) {
                    to = resolve(dst);
                }
                double ms = probe(to);
                JsonObject reply = new JsonObject();
                reply.addProperty("seq", n);
                reply.addProperty("ip", ip(to));
                reply.addProperty("ttl", ms > 0 ? "64" : "0");
                reply.addProperty("packet_size", String.valueOf(size));
                reply.addProperty("time", ms > 0 ? String.format(Locale.US, "%.3f", ms) : "0");
                event(conn, sub, reply);
            };
        }
    }

    // ---------------------------------------------------------------- helpers

    private static JsonObject json(byte[] body) {
        if (body.length == 0) return new JsonObject();
        JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static JsonObject pick(JsonObject from, String... names) {
        JsonObject out = new JsonObject();
        for (String n : names) if (from.has(n)) out.add(n, from.get(n));
        return out;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02x", b));
        return s.toString();
    }
}
