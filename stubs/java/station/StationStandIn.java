/*
 * Serves HTTP requests through a single handler. start binds the two ports, once per class loader,
 * and shares one thread pool between them. handle logs each request, parses its query into a map
 * and rereads the data file, then passes them to answer, which picks a reply by path and builds
 * JSON, HTML, PNG or MP3 bytes. Usage reports sent to the insert path are kept in memory until the
 * delete path or reset removes them, and tests read them and the request log through copies. A
 * /stream path sends the sound 1800 times in one reply.
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * A stand-in for the school radio station's servers, for the tests and the start command. It
 * answers the paths the app reads, on 127.0.0.1 ports 80 and 1351 (any Host), from the data file
 * stubs/station.json (system property station.data, read at each request) and the clock (system
 * property station.time, HH:mm, or setTime). The sound stubs/tone.mp3 was made with
 * {@code sox -n -r 22050 -c 1 /tmp/t.wav synth 2 sine 440} and
 * {@code lame --quiet -b 32 -t /tmp/t.wav stubs/tone.mp3} (no tag frame, so copies of it join
 * into one stream).
 */
public final class StationStandIn {
    private static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<>());
    private static final List<Map<String, String>> REPORTS = Collections.synchronizedList(new ArrayList<>());
    private static final String[] FIELDS = {"production_name", "production_description", "type_name",
            "zone", "frequency", "subjects", "school_name"};
    private static final String[] REPORT_FIELDS = {"mac_wlan", "mac_eth", "ipv4", "ipv6", "device_model",
            "android_version", "size"};
    private static final String[] NOW_IDS = {"song-artist-info", "music-zone-now", "now-show-id", "now-show-name",
            "now-show-start-time", "now-show-end-time", "now-show-school-name", "next-show-info", "next-show-id",
            "next-show-name", "next-show-start-time", "next-show-end-time", "next-show-school-name", "music-zone",
            "music-zone-limits"};
    private static final String JSON = "application/json; charset=utf-8", HTML = "text/html; charset=utf-8";
    private static JSONObject data;
    private static byte[] tone;
    private static boolean started;

    private record Reply(int code, String type, byte[] body) {}

    private StationStandIn() {}

    public static synchronized void start() {
        if (started) return;
        try {
            tone = Files.readAllBytes(Path.of("stubs/tone.mp3"));
            ExecutorService pool = Executors.newCachedThreadPool();
            for (int port : new int[] {80, 1351}) {
                try {
                    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                    server.createContext("/", StationStandIn::handle);
                    server.setExecutor(pool);
                    server.start();
                } catch (BindException e) {
                    // Already served by a StationStandIn loaded by another class loader of this JVM.
                }
            }
            started = true;
        } catch (Exception e) {
            throw new IllegalStateException("station stand-in did not start", e);
        }
    }

    public static List<String> requests() {
        return new ArrayList<>(REQUESTS);
    }

    public static List<Map<String, String>> reports() {
        return new ArrayList<>(REPORTS);
    }

    /** Fixes the time of day, "HH:mm"; null returns to the real clock. */
    public static void setTime(String hhmm) {
        if (hhmm == null) System.clearProperty("station.time");
        else System.setProperty("station.time", hhmm);
    }

    public static void reset() {
        REQUESTS.clear();
        REPORTS.clear();
    }

    private static void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath(), raw = x.getRequestURI().getRawQuery();
        String request = raw == null ? path : path + "?" + raw;
        REQUESTS.add(request);
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            q.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
        }
        Reply r;
        try {
            data = new JSONObject(Files.readString(Path.of(System.getProperty("station.data", "stubs/station.json"))));
            r = answer(path, q, "el".equals(q.get("lang")) ? "el" : "en");
        } catch (Exception e) {
            throw new IOException(e);
        }
        System.out.println("station: " + x.getRequestMethod() + " " + request + " -> " + r.code());
        x.getResponseHeaders().set("Content-Type", r.type());
        // A live stream is an hour of the sound, or less if the listener hangs up first.
        int times = path.startsWith("/stream") ? 1800 : 1;
        x.sendResponseHeaders(r.code(), (long) times * r.body().length);
        try (OutputStream out = x.getResponseBody()) {
            for (int i = 0; i < times; i++) out.write(r.body());
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, UTF_8);
    }

    private static Reply answer(String path, Map<String, String> q, String lang) throws Exception {
        if (path.matches("/mobile-app/(podcasts|latest-shows|latest-shows-activity|episodes|schedule"
                + "|mobile-data-insert|mobile-data-delete)\\.php") && !data.getString("api_key").equals(q.get("api-key")))
            return html(403, "Forbidden", "<h1>Forbidden</h1>");
        boolean el = lang.equals("el");
        switch (path) {
            case "/mobile-app/podcasts.php": {
                JSONArray out = new JSONArray();
                String name = q.get("name");
                for (JSONObject e : list("episodes")) {
                    JSONObject p = production(e.getString("production_id"));
                    if (name != null && !text(e, "name", lang).toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT)))
                        continue;
                    out.put(new JSONObject().put("mp3_id", e.get("id")).put("production_id", e.get("production_id"))
                            .put("name", text(e, "name", "en")).put("grname", text(e, "name", "el"))
                            .put("description", text(e, "description", "en")).put("grdesc", text(e, "description", "el"))
                            .put("entype", text(p, "type_name", "en")).put("grtype", text(p, "type_name", "el"))
                            .put("broadcast_day", e.get("broadcast_day")).put("start_time", e.get("start_time"))
                            .put("banner", e.get("id")).put("school_name", text(p, "school_name", lang)));
                }
                return json(out);
            }
            case "/mobile-app/latest-shows.php": {
                JSONArray out = new JSONArray();
                for (JSONObject b : bookings(false)) if (out.length() < 4)
                    out.put(show(b, lang).put("book_date", LocalDate.now().plusDays(b.getInt("day")).toString()));
                return json(out);
            }
            case "/mobile-app/schedule.php": {
                JSONArray out = new JSONArray();
                for (JSONObject b : bookings(true)) out.put(show(b, lang));
                return json(out);
            }
            case "/mobile-app/latest-shows-activity.php": {
                JSONObject p = production(q.get("id"));
                if (p == null) return json(new JSONArray());
                JSONObject o = new JSONObject().put("production_id", p.get("id"));
                for (String f : FIELDS) for (String l : new String[] {"el", "en"}) o.put(f + "_" + l, p.getJSONObject(f).get(l));
                return json(new JSONArray().put(o));
            }
            case "/mobile-app/episodes.php": {
                JSONArray out = new JSONArray();
                for (JSONObject e : list("episodes")) if (e.getString("production_id").equals(q.get("prod_id")))
                    out.put(new JSONObject().put("id", e.get("id")).put("2", text(e, "name", lang)).put("3", text(e, "description", lang)));
                return json(out);
            }
            case "/mobile-app/mobile-data-insert.php": {
                Map<String, String> report = new LinkedHashMap<>();
                for (String f : REPORT_FIELDS) report.put(f, q.getOrDefault(f, ""));
                REPORTS.add(Collections.unmodifiableMap(report));
                return json(new JSONArray().put(new JSONObject().put("message", "Data received")));
            }
            case "/mobile-app/mobile-data-delete.php": {
                String mac = q.containsKey("mac-wlan") ? q.get("mac-wlan") : q.getOrDefault("mac-lan", "");
                boolean deleted = !mac.isEmpty() && REPORTS.removeIf(r -> mac.equals(r.get("mac_wlan")) || mac.equals(r.get("mac_eth")));
                return json(new JSONArray().put(new JSONObject().put("Result", deleted ? "0" : "1")));
            }
            case "/mobile-app/news.php": {
                StringBuilder b = new StringBuilder(el ? "<h1>Νέα</h1>" : "<h1>News</h1>");
                for (JSONObject n : list("news"))
                    b.append("<article><h2>").append(esc(text(n, "title", lang))).append("</h2><p class=\"date\">")
                            .append(LocalDate.now().plusDays(n.getInt("day"))).append("</p><p>")
                            .append(esc(text(n, "text", lang))).append("</p></article>");
                return html(200, el ? "Νέα" : "News", b.toString());
            }
            case "/now-playing/song.php": case "/now-playing/song-en.php": {
                boolean gr = path.equals("/now-playing/song.php");
                // The leading space is the character the app replaces with its first newline.
                return html(200, gr ? "Τώρα παίζει" : "Now playing",
                        "<span class=\"caption\"> " + esc(song(gr)) + "</span>");
            }
            case "/now-playing/index-mobile.php": case "/now-playing/index-mobile-en.php":
                return nowPlaying(path.equals("/now-playing/index-mobile.php"));
            case "/stream.mp3": case "/stream56.mp3":
                return new Reply(200, "audio/mpeg", tone);
            default:
        }
        Matcher m;
        if ((m = match("/app/productions/get-image-banner/([^/]+)", path)).matches() && production(m.group(1)) != null
                || (m = match("/app/archives/get-banner/([^/]+)", path)).matches() && episode(m.group(1)) != null)
            return new Reply(200, "image/png", png(m.group(1).hashCode() * 0x9E3779B9 >>> 8));
        if ((m = match("/app/archives/get-episode/([^/]+)\\.mp3", path)).matches() && episode(m.group(1)) != null)
            return new Reply(200, "audio/mpeg", tone);
        if ((m = match("/app/productions/get-spot/([^/]+)", path)).matches()) {
            JSONObject p = production(m.group(1));
            if (p != null && p.getBoolean("spot")) return new Reply(200, "audio/mpeg", tone);
            return html(200, "Page not found", "<h1 class=\"header-title\">Page not found</h1>");
        }
        if ((m = match("/mobile-app/(terms|privacy-policy)-(en|el)\\.html", path)).matches()) {
            JSONObject page = data.getJSONObject("pages").getJSONObject(m.group(1));
            String title = text(page, "title", m.group(2));
            return html(200, title, "<h1>" + esc(title) + "</h1><p>" + esc(text(page, "text", m.group(2))) + "</p>");
        }
        return html(404, "Not found", "<h1>Not found</h1>");
    }

    /** The now-playing page: the show on air or else the song, the next show today, and the music zone. */
    private static Reply nowPlaying(boolean el) throws Exception {
        String lang = el ? "el" : "en", now = time().toString().substring(0, 5);
        JSONObject on = null, next = null;
        for (JSONObject b : bookings(true)) {
            if (b.getString("timestart").compareTo(now) <= 0 && now.compareTo(b.getString("timeend")) < 0) on = b;
            else if (next == null && b.getString("timestart").compareTo(now) > 0) next = b;
        }
        JSONObject zone = null;
        for (JSONObject z : list("zones"))
            if (z.getString("start").compareTo(now) <= 0 && now.compareTo(z.getString("end")) < 0) zone = z;
        Map<String, String> v = new HashMap<>();
        if (zone != null) {
            v.put("music-zone", text(zone, "name", lang));
            v.put("music-zone-limits", zone.getString("start") + " - " + zone.getString("end"));
        }
        if (on != null) put(v, "now-show-", on, lang);
        else {
            v.put("song-artist-info", song(el));
            v.put("music-zone-now", v.getOrDefault("music-zone", ""));
        }
        if (next != null) put(v, "next-show-", next, lang);
        else v.put("next-show-info", el ? "Δεν υπάρχει άλλη εκπομπή σήμερα." : "No more shows today.");
        StringBuilder b = new StringBuilder();
        for (String id : NOW_IDS)
            b.append("<p id=\"").append(id).append("\">").append(esc(v.getOrDefault(id, ""))).append("</p>\n");
        return html(200, el ? "Τώρα παίζει" : "Now playing", b.toString());
    }

    private static void put(Map<String, String> v, String prefix, JSONObject booking, String lang) throws Exception {
        JSONObject p = production(booking.getString("production_id"));
        v.put(prefix + "id", p.getString("id"));
        v.put(prefix + "name", text(p, "production_name", lang));
        v.put(prefix + "start-time", booking.getString("timestart"));
        v.put(prefix + "end-time", booking.getString("timeend"));
        v.put(prefix + "school-name", text(p, "school_name", lang));
    }

    /** The playlist's song for the current minute of the day, with the page's labels. */
    private static String song(boolean el) throws Exception {
        List<JSONObject> songs = list("playlist");
        LocalTime t = time();
        JSONObject s = songs.get((t.getHour() * 60 + t.getMinute()) % songs.size());
        return (el ? "Τραγούδι: " : "Song: ") + s.getString("title") + (el ? " Καλλιτέχνης: " : " Artist: ") + s.getString("artist");
    }

    private static JSONObject show(JSONObject b, String lang) throws Exception {
        JSONObject p = production(b.getString("production_id"));
        return new JSONObject().put("id", p.get("id")).put("prod_name", text(p, "production_name", lang))
                .put("school_name", text(p, "school_name", lang)).put("prod_type", b.get("prod_type"))
                .put("timestart", b.get("timestart")).put("timeend", b.get("timeend"));
    }

    /** Bookings from today on (only today's when todayOnly), in day then time order. */
    private static List<JSONObject> bookings(boolean todayOnly) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject b : list("bookings")) if (todayOnly ? b.getInt("day") == 0 : b.getInt("day") >= 0) out.add(b);
        out.sort(Comparator.comparingInt((JSONObject b) -> b.optInt("day")).thenComparing(b -> b.optString("timestart")));
        return out;
    }

    private static LocalTime time() {
        String t = System.getProperty("station.time");
        return t == null ? LocalTime.now() : LocalTime.parse(t);
    }

    private static List<JSONObject> list(String key) throws Exception {
        JSONArray a = data.getJSONArray(key);
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    private static JSONObject production(String id) throws Exception {
        for (JSONObject p : list("productions")) if (p.getString("id").equals(id)) return p;
        return null;
    }

    private static JSONObject episode(String id) throws Exception {
        for (JSONObject e : list("episodes")) if (e.getString("id").equals(id)) return e;
        return null;
    }

    /** The text in that language, or the English one where it is missing. */
    private static String text(JSONObject o, String key, String lang) throws Exception {
        JSONObject t = o.getJSONObject(key);
        return t.isNull(lang) ? t.getString("en") : t.getString(lang);
    }

    private static Matcher match(String regex, String path) {
        return Pattern.compile(regex).matcher(path);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Reply json(JSONArray a) {
        return new Reply(200, JSON, a.toString().getBytes(UTF_8));
    }

    private static Reply html(int code, String title, String body) {
        return new Reply(code, HTML, ("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title></head><body>\n" + body + "\n</body></html>\n").getBytes(UTF_8));
    }

    /** A 64x36 PNG of one colour (0xRRGGBB). */
    private static byte[] png(int rgb) {
        int w = 64, h = 36;
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int i = 0; i < raw.length; i++) {
            int x = i % (1 + 3 * w);
            raw[i] = x == 0 ? 0 : (byte) (rgb >> (16 - 8 * ((x - 1) % 3)));
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        byte[] z = new byte[raw.length + 64];
        int n = d.deflate(z);
        d.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] {8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", Arrays.copyOf(z, n));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(ISO_8859_1));
        crc.update(body);
        out.writeBytes(ByteBuffer.allocate(4).putInt(body.length).array());
        out.writeBytes(type.getBytes(ISO_8859_1));
        out.writeBytes(body);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
