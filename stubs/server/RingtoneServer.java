// A small working replacement of the app's servers, on the JDK's own HTTP server: the ringtone API (lists, search,
// suggestions, collections, categories, more apps, feedback, requests, download counts, origin storage), the audio
// storage, the country and config lookups, and the subscription server of com.tp.inappbilling. It serves the catalog
// in stubs/server/catalog.json and keeps what is posted in memory. Run: RingtoneServer [host] [port].
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

public class RingtoneServer {
    static final String API = "/ringtonegz/rest/", STORAGE = "/ringstorage/", IAP = "/iap-subcription/rest/";
    /** Catalog keys the server reads itself and does not hand out with a ringtone. */
    static final List<String> PRIVATE = List.of("keywords", "hashtags", "category", "age", "tone", "downloads");

    private final JsonObject catalog;
    private final List<JsonObject> ringtones = new ArrayList<>();
    private final Map<String, Integer> downloads = new ConcurrentHashMap<>();
    private final List<JsonObject> feedback = Collections.synchronizedList(new ArrayList<>());
    private final List<JsonObject> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Integer> appClicks = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();       // token -> signed-in email
    private final Map<String, JsonObject> subscriptions = new ConcurrentHashMap<>(); // user key -> subscription
    private final Map<String, String> purchaseOwners = new ConcurrentHashMap<>();   // purchase token -> user key
    private final long started = System.currentTimeMillis();
    private HttpServer http;

    public RingtoneServer() throws IOException {
        this(System.getProperty("catalog", "stubs/server/catalog.json"));
    }

    public RingtoneServer(String catalogPath) throws IOException {
        catalog = JsonParser.parseString(Files.readString(Paths.get(catalogPath))).getAsJsonObject();
        for (JsonElement e : catalog.getAsJsonArray("ringtones")) {
            JsonObject r = e.getAsJsonObject();
            ringtones.add(r);
            downloads.put(r.get("id").getAsString(), r.get("downloads").getAsInt());
        }
    }

    public static void main(String[] args) throws IOException {
        String host = args.length > 0 ? args[0] : "127.0.0.2";
        RingtoneServer server = new RingtoneServer().start(host, args.length > 1 ? Integer.parseInt(args[1]) : 8765);
        System.out.println("Ringtone server on http://" + host + ":" + server.port() + API);
    }

    public RingtoneServer start(String host, int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public void stop() {
        if (http != null) http.stop(0);
        http = null;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            if (path.startsWith(API)) api(ex, path.substring(API.length()), q, base);
            else if (path.startsWith(IAP)) iap(ex, path.substring(IAP.length()), q);
            else if (path.startsWith(STORAGE)) storage(ex, path.substring(STORAGE.length()));
            else if (path.equals("/country")) {
                JsonElement c = catalog.getAsJsonObject("countries").get(q.getOrDefault("lang", ""));
                if (c == null) send(ex, 404, "text/plain", new byte[0]);
                else send(ex, 200, "text/plain", c.getAsString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/config")) json(ex, 200, config(base));
            else json(ex, 404, envelope("404", "not found", new JsonArray()));
        } catch (RuntimeException e) {
            json(ex, 500, envelope("500", String.valueOf(e.getMessage()), new JsonArray()));
        } finally {
            ex.close();
        }
    }

    // ---- ringtone API ----

    private void api(HttpExchange ex, String route, Map<String, String> q, String base) throws IOException {
        int offset = num(q.get("offset"), 0), limit = num(q.get("limit"), 0);
        if (limit <= 0) limit = 40;
        String keyword = q.getOrDefault("keyword", "").trim().toLowerCase();
        switch (route) {
            case "ringtones": // keyword search, or the newest worldwide
                if (keyword.equals("newworldwide")) list(ex, sorted(r -> true, byAge()), offset, limit);
                else list(ex, sorted(r -> matches(r, keyword), byDownloads()), offset, limit);
                return;
            case "list": // sort=new|popular|hot
                String sort = q.getOrDefault("sort", "");
                Comparator<JsonObject> order = sort.equals("new") ? byAge() : sort.equals("hot")
                        ? Comparator.comparingDouble(r -> -count(r) / (r.get("age").getAsDouble() + 2)) : byDownloads();
                list(ex, sorted(r -> true, order), offset, limit);
                return;
            case "top": // period=weekly|month: the most downloaded of those added in the period
                int days = "month".equals(q.get("period")) ? 30 : 7;
                list(ex, sorted(r -> r.get("age").getAsInt() <= days, byDownloads()), offset, limit);
                return;
            case "defaultrings": // the home page, five pages of 20: page 0 the most downloaded, another page a collection or category
                if (!q.containsKey("limit")) limit = 100;
                if ("0".equals(q.getOrDefault("page", "0"))) {
                    list(ex, sorted(r -> true, byDownloads()), offset, limit);
                    return;
                }
                q.put("id", q.get("page"));
            case "collection": // a collection's or a category's ringtones, by id
                String id = q.getOrDefault("id", "");
                String tag = find("collections", "id", id, "hashtag");
                list(ex, sorted(r -> id.equals(str(r, "category")) || hasTag(r, tag), byDownloads()), offset, limit);
                return;
            case "search": // tag=<hashtag> or id=<ringtone id>
                if (q.containsKey("tag")) list(ex, sorted(r -> hasTag(r, q.get("tag")), byDownloads()), offset, limit);
                else list(ex, sorted(r -> str(r, "id").equals(q.get("id")), byDownloads()), offset, limit);
                return;
            case "suggestion":
                json(ex, 200, envelope("200", "OK", suggestions(keyword, limit)));
                return;
            case "collections":
                json(ex, 200, envelope("200", "OK", catalog.getAsJsonArray("collections")));
                return;
            case "categories":
                json(ex, 200, envelope("200", "OK", catalog.getAsJsonArray("categories")));
                return;
            case "keywords":
                JsonObject k = new JsonObject();
                k.addProperty("keyword", topKeywords(10));
                JsonArray ks = new JsonArray();
                ks.add(k);
                json(ex, 200, envelope("200", "OK", ks));
                return;
            case "moreapps":
                JsonArray apps = new JsonArray();
                for (JsonElement e : catalog.getAsJsonArray("apps")) {
                    JsonObject a = e.getAsJsonObject().deepCopy();
                    a.addProperty("urlImg", base + STORAGE + a.get("urlImg").getAsString());
                    apps.add(a);
                }
                json(ex, 200, envelope("200", "OK", apps));
                return;
            case "moreapps/click":
                appClicks.merge(q.getOrDefault("id", ""), 1, Integer::sum);
                json(ex, 200, envelope("200", "OK", new JsonArray()));
                return;
            case "requested": // catalog ringtones that match a requested title
                list(ex, sorted(r -> requests.stream().anyMatch(req -> requested(r, req)), byAge()), offset, limit);
                return;
            case "download": // counts a download of ringtone id
                String rid = q.getOrDefault("id", "");
                if (!downloads.containsKey(rid)) {
                    json(ex, 404, envelope("404", "no ringtone " + rid, new JsonArray()));
                    return;
                }
                JsonObject d = new JsonObject();
                d.addProperty("id", rid);
                d.addProperty("downloads", downloads.merge(rid, 1, Integer::sum));
                JsonArray ds = new JsonArray();
                ds.add(d);
                json(ex, 200, envelope("200", "OK", ds));
                return;
            case "feedback":
            case "request":
                List<JsonObject> kept = route.equals("feedback") ? feedback : requests;
                if (ex.getRequestMethod().equals("POST")) kept.add(body(ex));
                JsonArray all = new JsonArray();
                synchronized (kept) {
                    kept.forEach(all::add);
                }
                json(ex, 200, envelope("200", "OK", all));
                return;
            case "originstorage":
                JsonObject o = new JsonObject();
                String lang = catalog.getAsJsonObject("countries").entrySet().stream()
                        .filter(c -> c.getValue().getAsString().equalsIgnoreCase(q.getOrDefault("country", "")))
                        .map(c -> c.getKey() + "_" + c.getValue().getAsString()).findFirst().orElse("en_OT");
                o.addProperty("lang", lang);
                o.addProperty("folderSupport", "");
                o.addProperty("storageOrigin", base + STORAGE);
                json(ex, 200, o);
                return;
            default:
                json(ex, 404, envelope("404", "no route " + route, new JsonArray()));
        }
    }

    private int count(JsonObject r) {
        return downloads.get(str(r, "id"));
    }

    private Comparator<JsonObject> byDownloads() {
        return Comparator.comparingInt(r -> -count(r));
    }

    private static Comparator<JsonObject> byAge() {
        return Comparator.comparingInt(r -> r.get("age").getAsInt());
    }

    private List<JsonObject> sorted(Predicate<JsonObject> filter, Comparator<JsonObject> order) {
        return ringtones.stream().filter(filter).sorted(order).collect(Collectors.toList());
    }

    private void list(HttpExchange ex, List<JsonObject> found, int offset, int limit) throws IOException {
        JsonArray page = new JsonArray();
        for (JsonObject r : found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size()))) {
            JsonObject out = new JsonObject();
            r.entrySet().stream().filter(e -> !PRIVATE.contains(e.getKey())).forEach(e -> out.add(e.getKey(), e.getValue()));
            out.addProperty("createdDate", started - r.get("age").getAsLong() * 86_400_000L);
            page.add(out);
        }
        json(ex, 200, envelope("200", "OK", page));
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    private static boolean matches(JsonObject r, String keyword) {
        String text = (str(r, "name") + " " + str(r, "artist") + " " + str(r, "keywords")).toLowerCase();
        for (String word : keyword.split("\\s+"))
            if (!text.contains(word)) return false;
        return !keyword.isEmpty();
    }

    private static boolean hasTag(JsonObject r, String tag) {
        for (JsonElement t : r.getAsJsonArray("hashtags"))
            if (t.getAsString().equalsIgnoreCase(tag)) return true;
        return false;
    }

    private static boolean requested(JsonObject r, JsonObject req) {
        String title = str(req, "title").trim().toLowerCase();
        return !title.isEmpty() && str(r, "name").toLowerCase().contains(title);
    }

    private String find(String list, String key, String value, String wanted) {
        for (JsonElement e : catalog.getAsJsonArray(list))
            if (str(e.getAsJsonObject(), key).equals(value)) return str(e.getAsJsonObject(), wanted);
        return null;
    }

    /** Collections first, then ringtone names, then keywords, each containing the text; at most limit. */
    private JsonArray suggestions(String text, int limit) {
        Map<String, String[]> found = new LinkedHashMap<>();
        for (JsonElement e : catalog.getAsJsonArray("collections")) {
            JsonObject c = e.getAsJsonObject();
            if (!text.isEmpty() && (str(c, "name") + " " + str(c, "hashtag")).toLowerCase().contains(text))
                found.putIfAbsent(str(c, "name"), new String[]{str(c, "hashtag"), "collection"});
        }
        for (JsonObject r : sorted(r -> matches(r, text), byDownloads()))
            found.putIfAbsent(str(r, "name"), new String[]{str(r, "name"), "ringtone"});
        for (JsonObject r : ringtones)
            for (String word : str(r, "keywords").split(",\\s*"))
                if (!text.isEmpty() && word.contains(text)) found.putIfAbsent(word, new String[]{word, "keyword"});
        JsonArray out = new JsonArray();
        found.entrySet().stream().limit(limit).forEach(e -> {
            JsonObject s = new JsonObject();
            s.addProperty("name", e.getKey());
            s.addProperty("searchkey", e.getValue()[0]);
            s.addProperty("type", e.getValue()[1]);
            out.add(s);
        });
        return out;
    }

    /** The keywords of the catalog, weighted by the downloads of the ringtones that carry them. */
    private String topKeywords(int n) {
        Map<String, Integer> weight = new HashMap<>();
        for (JsonObject r : ringtones)
            for (String word : str(r, "keywords").split(",\\s*")) weight.merge(word, count(r), Integer::sum);
        return weight.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(n).map(Map.Entry::getKey).collect(Collectors.joining(", "));
    }

    /** The same config as assets/config_default, pointing at this server as the client reached it; its data date is the start. */
    private JsonObject config(String base) {
        JsonObject info = new JsonObject();
        for (String key : new String[]{"server", "reqServer", "serverClt"}) info.addProperty(key, base + API);
        for (String key : new String[]{"storage", "reqStorage", "urlStorageFailed"}) info.addProperty(key, base + STORAGE);
        info.addProperty("originStoragePattern", base + API + "originstorage?country=%s&ver=%s");
        info.addProperty("activeServer", true);
        info.addProperty("isCoordinator", false);
        info.addProperty("supportInter", true);
        info.addProperty("supportNative", true);
        info.addProperty("lastUpdate", started);
        JsonObject config = new JsonObject();
        config.add("commonInfo", info);
        config.add("ServerInfo", new JsonArray());
        return config;
    }

    // ---- storage: the audio of each ringtone and the images ----

    private void storage(HttpExchange ex, String file) throws IOException {
        if (file.endsWith(".png")) {
            BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
            Color colour = Color.getHSBColor((file.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
            for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++) img.setRGB(x, y, colour.getRGB());
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            send(ex, 200, "image/png", png.toByteArray());
            return;
        }
        for (JsonObject r : ringtones)
            if (str(r, "url").equals(file)) {
                send(ex, 200, "audio/wav", wav(r.get("tone").getAsInt()));
                return;
            }
        send(ex, 404, "text/plain", new byte[0]);
    }

    /** Two seconds of 16-bit mono PCM at 8 kHz: the tone and its fifth, ringing in quarter seconds. */
    static byte[] wav(int hz) {
        int rate = 8000, samples = rate * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            double f = (i / (rate / 4)) % 2 == 0 ? hz : hz * 1.5;
            double fade = 1 - (i % (rate / 4)) / (double) (rate / 4);
            b.putShort((short) (Math.sin(2 * Math.PI * f * i / rate) * 12000 * fade));
        }
        return b.array();
    }

    // ---- subscription server of com.tp.inappbilling ----

    private void iap(HttpExchange ex, String route, Map<String, String> q) throws IOException {
        if (!List.of("signin", "getsubcription", "purchase", "cancelsubcription").contains(route)) {
            json(ex, 404, envelope("404", "no route " + route, new JsonArray()));
            return;
        }
        JsonObject body = body(ex);
        String token = q.getOrDefault("token", ""), email = str(body, "email");
        if (token.isEmpty() || q.getOrDefault("appid", "").isEmpty()) {
            iapAnswer(ex, 512, "unauthorized", null, null);
            return;
        }
        if (route.equals("signin")) {
            if (email.isEmpty()) {
                iapAnswer(ex, 513, "sign in again", null, null);
                return;
            }
            sessions.put(token, email);
            JsonObject deviceSub = subscriptions.remove("device:" + token); // a purchase made before signing in
            if (deviceSub != null) {
                subscriptions.putIfAbsent(email, deviceSub);
                purchaseOwners.put(str(deviceSub, "purchaseToken"), email);
            }
        } else if (!email.isEmpty() && !email.equals(sessions.get(token))) {
            iapAnswer(ex, 513, "sign in again", null, null);
            return;
        }
        String user = email.isEmpty() ? "device:" + token : email;
        if (route.equals("purchase")) {
            String purchaseToken = str(body, "purchaseToken"), sku = str(body, "productId");
            if (purchaseToken.isEmpty() || sku.isEmpty()) {
                iapAnswer(ex, 516, "no purchase", null, null);
                return;
            }
            String owner = purchaseOwners.putIfAbsent(purchaseToken, user);
            if (owner != null && !owner.equals(user)) {
                JsonObject error = new JsonObject();
                error.addProperty("email", owner.startsWith("device:") ? "" : owner);
                iapAnswer(ex, 523, "purchase belongs to another account", null, error);
                return;
            }
            if (owner != null) {
                iapAnswer(ex, 522, "already registered", subscriptions.get(user), null);
                return;
            }
            long now = System.currentTimeMillis();
            JsonObject s = new JsonObject();
            s.addProperty("userId", subscriptions.size() + 1);
            s.addProperty("orderId", "GPA." + Math.abs(purchaseToken.hashCode()));
            s.addProperty("skuId", sku);
            s.addProperty("packageName", str(body, "packageName"));
            s.addProperty("priceCurrencyCode", "USD");
            s.addProperty("purchaseToken", purchaseToken);
            s.addProperty("acknowledgementState", 1);
            s.addProperty("startTimeMillis", now);
            s.addProperty("expiryTimeMillis", now + (sku.contains("year") ? 365L : 30L) * 86_400_000L);
            s.addProperty("autoRenewing", true);
            s.addProperty("paymentState", 1);
            s.addProperty("cancelReason", "");
            subscriptions.put(user, s);
        }
        JsonObject sub = subscriptions.get(user);
        if (sub == null) {
            iapAnswer(ex, 517, "no subscription", null, null);
            return;
        }
        if (route.equals("cancelsubcription")) {
            sub.addProperty("autoRenewing", false);
            sub.addProperty("cancelReason", "0");
        }
        iapAnswer(ex, 200, "OK", sub, null);
    }

    private void iapAnswer(HttpExchange ex, int status, String message, JsonObject sub, JsonObject error) throws IOException {
        JsonObject out = new JsonObject();
        out.addProperty("status", status);
        out.addProperty("message", message);
        if (sub != null) {
            long now = System.currentTimeMillis();
            sub.addProperty("currentTimeMillis", now);
            sub.addProperty("isVIP", sub.get("expiryTimeMillis").getAsLong() > now);
            out.add("data", sub);
        }
        out.add("dataError", error);
        json(ex, 200, out);
    }

    // ---- plumbing ----

    private static JsonObject envelope(String status, String message, JsonArray data) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("message", message);
        o.add("data", data);
        return o;
    }

    /** A JSON body, gunzipped when it starts with the gzip magic (the billing client labels plain bodies gzip). */
    private static JsonObject body(HttpExchange ex) throws IOException {
        byte[] raw = ex.getRequestBody().readAllBytes();
        if (raw.length > 1 && (raw[0] & 0xff) == 0x1f && (raw[1] & 0xff) == 0x8b)
            try (InputStream in = new GZIPInputStream(new java.io.ByteArrayInputStream(raw))) {
                raw = in.readAllBytes();
            }
        String text = new String(raw, StandardCharsets.UTF_8).trim();
        return text.startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : new JsonObject();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return q;
    }

    private static int num(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static void json(HttpExchange ex, int code, JsonObject o) throws IOException {
        send(ex, code, "application/json; charset=utf-8", new Gson().toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
