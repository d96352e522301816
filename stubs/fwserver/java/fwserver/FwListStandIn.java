package fwserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * A stand-in for the vendor's firmware list server (the url of IHttpConnector's
 * QueryFwImageArchiveInfo and QueryFwImageArchiveInfo2), NOT that server: a small plain-HTTP
 * server on this machine for tests and local runs. The app is pointed at it with the system
 * property enjet.fw.server=http://127.0.0.1:PORT.
 * <ul>
 * <li>GET /ews/lastfwlist?device[0][model]=&amp;device[0][sku]=&amp;device[0][ver]=&amp;device[0][type]=
 * answers {"fw_list":[...]}: the firmware of the data file whose model or sku equals the asked
 * model or sku (case ignored), of the asked type when one is asked, and newer than the asked
 * version (dotted parts compared as numbers), each with the md5sum and file_size of its image.</li>
 * <li>GET /ews/download.php?p=ID serves that firmware's image: bytes made from its model,
 * version and size, the same every time.</li>
 * </ul>
 * The list comes from firmware-list.json on the class path or from a given file.
 * Start alone: FwListStandIn [bind [port [data.json]]].
 */
public final class FwListStandIn {
    private static final Gson GSON = new Gson();
    private final JsonArray firmware;
    private HttpServer server;

    public FwListStandIn(InputStream data) throws IOException {
        firmware = JsonParser.parseReader(new InputStreamReader(data, StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonArray("firmware");
        data.close();
    }

    public FwListStandIn() throws IOException {
        this(FwListStandIn.class.getResourceAsStream("/firmware-list.json"));
    }

    public static void main(String[] args) throws Exception {
        String bind = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        FwListStandIn stand = args.length > 2 ? new FwListStandIn(new FileInputStream(args[2])) : new FwListStandIn();
        System.out.println("firmware list stand-in: " + stand.start(bind, port) + "  (Ctrl-C stops)");
        Runtime.getRuntime().addShutdownHook(new Thread(stand::stop));
        new CountDownLatch(1).await();
    }

    /** Starts serving (port 0 takes a free one) and returns the base url for enjet.fw.server. */
    public String start(String bind, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(bind, port), 0);
        server.createContext("/ews/lastfwlist", this::list);
        server.createContext("/ews/download.php", this::download);
        server.start();
        return "http://" + bind + ":" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private void list(HttpExchange x) throws IOException {
        Map<String, String> q = query(x);
        String model = q.getOrDefault("device[0][model]", "");
        String sku = q.getOrDefault("device[0][sku]", "");
        String ver = q.getOrDefault("device[0][ver]", "");
        String type = q.getOrDefault("device[0][type]", "");
        JsonArray list = new JsonArray();
        for (JsonElement e : firmware) {
            JsonObject fw = e.getAsJsonObject();
            boolean sameModel = matches(fw, model) || matches(fw, sku);
            boolean sameType = type.isEmpty() || type.equalsIgnoreCase(text(fw, "type"));
            if (sameModel && sameType && compareVersion(text(fw, "ver"), ver) > 0) {
                JsonObject entry = fw.deepCopy();
                byte[] image = image(fw);
                entry.remove("size");
                entry.addProperty("file_size", image.length);
                entry.addProperty("md5sum", md5(image));
                list.add(entry);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("fw_list", list);
        send(x, 200, "application/json", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange x) throws IOException {
        String id = query(x).getOrDefault("p", "");
        for (JsonElement e : firmware) {
            JsonObject fw = e.getAsJsonObject();
            if (id.equals(text(fw, "id"))) {
                x.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + text(fw, "file_name") + "\"");
                send(x, 200, "application/octet-stream", image(fw));
                return;
            }
        }
        send(x, 404, "text/plain", "no such firmware".getBytes(StandardCharsets.UTF_8));
    }

    private static boolean matches(JsonObject fw, String name) {
        return !name.isEmpty() && (name.equalsIgnoreCase(text(fw, "model")) || name.equalsIgnoreCase(text(fw, "sku")));
    }

    /** The image: a header line naming model and version, then filler up to the listed size. */
    static byte[] image(JsonObject fw) {
        byte[] head = ("stand-in firmware " + text(fw, "model") + " " + text(fw, "ver") + "\n").getBytes(StandardCharsets.UTF_8);
        int size = Math.max(head.length, fw.has("size") ? fw.get("size").getAsInt() : 0);
        byte[] image = new byte[size];
        System.arraycopy(head, 0, image, 0, head.length);
        for (int i = head.length; i < size; i++) image[i] = (byte) (i * 31 + head.length);
        return image;
    }

    /** Dotted versions part by part as numbers, only digits counting; a missing part is 0. */
    static int compareVersion(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(part(x, i), part(y, i));
            if (c != 0) return c;
        }
        return 0;
    }

    private static long part(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("[^0-9]", "") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(HttpExchange x) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            q.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }
}
