/*
 * Stand-in for the owner's web service (http://panel.webapp.example/php/webService/webServiceAPP.php and
 * http://panel.locator.example/php/webService/webServiceAPP.php) and its image host (http://panel.example/images/...):
 * not the real one. A small HTTP server on 127.0.0.1 that the app reaches as its HTTP proxy (http.proxyHost /
 * http.proxyPort), answering from the JSON files in data/ beside this file, and recording every call.
 *
 * Images: http://panel.example/images/<any/path/>NAME       -> data/images/NAME (looked up by its file name only)
 * Thumbs: http://panel.example/images/thumb/<size>/<path>  -> data/images/<last segment of path>, centre-cropped to a
 *         square and scaled to size x size, as PNG. <path> is the image's path under /images/ or a bare file name.
 * Data folder: system property "webservice.stub.data", else stubs/server/es/alrario/stubs/server/data relative to the
 * working directory (Maven runs tests in the project folder).
 */
package es.alrario.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

/**
 * Loads service.json and places.json once in the constructor and rewrites their translation maps
 * into lists. It then serves each request on the server's own thread through handle, which parses
 * the query into a Call, records it, and passes image paths to image and everything else to answer
 * by its op parameter. Ops listed with failOp, unknown ops and any RuntimeException while
 * answering all give {"error":1}, but image requests ignore failOp. Place lists are filtered per
 * op: events are split off by showAsEvent, and location lookups keep places within 20 km sorted by
 * distance, with an empty result giving an error with removeAll. Tests call start, read calls or
 * calls(op), and then call stop.
 */
public class WebServiceStub {

    /** One request: op ("image" for image requests), host, path and the decoded query parameters. */
    public static final class Call {
        public final String op, host, path;
        public final Map<String, String> params;

        Call(String op, String host, String path, Map<String, String> params) {
            this.op = op; this.host = host; this.path = path; this.params = Collections.unmodifiableMap(params);
        }

        @Override
        public String toString() { return op + " " + host + path + " " + params; }
    }

    private static final double RADIUS_KM = 20;
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final HttpServer server;
    private final File dataDir;
    private final JsonObject service;
    private final JsonArray places;
    private final List<Call> calls = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> failing = ConcurrentHashMap.newKeySet();

    private WebServiceStub(File dataDir) throws IOException {
        this.dataDir = dataDir;
        service = read("service.json").getAsJsonObject();
        places = read("places.json").getAsJsonArray();
        expandTranslations(service);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static WebServiceStub start() throws IOException {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        String dir = System.getProperty("webservice.stub.data", "stubs/server/es/alrario/stubs/server/data");
        return new WebServiceStub(new File(dir));
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /** Every call so far, oldest first. */
    public List<Call> calls() { synchronized (calls) { return new ArrayList<>(calls); } }

    public List<Call> calls(String op) { return calls().stream().filter(c -> c.op.equals(op)).collect(Collectors.toList()); }

    public void clear() { calls.clear(); }

    /** From now on this op answers {"error":1}. */
    public void failOp(String op) { failing.add(op); }

    public void clearFailures() { failing.clear(); }

    private JsonElement read(String name) throws IOException {
        try (Reader r = Files.newBufferedReader(new File(dataDir, name).toPath(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r);
        }
    }

    /** Data files hold "traduccions" as {lang:{field:text}}; the app reads [{"idioma","camp","text"}]. */
    private static void expandTranslations(JsonElement e) {
        if (e.isJsonArray()) e.getAsJsonArray().forEach(WebServiceStub::expandTranslations);
        if (!e.isJsonObject()) return;
        JsonObject o = e.getAsJsonObject();
        if (o.has("traduccions") && o.get("traduccions").isJsonObject()) {
            JsonArray list = new JsonArray();
            for (Map.Entry<String, JsonElement> lang : o.getAsJsonObject("traduccions").entrySet())
                for (Map.Entry<String, JsonElement> field : lang.getValue().getAsJsonObject().entrySet()) {
                    JsonObject t = new JsonObject();
                    t.addProperty("idioma", lang.getKey());
                    t.addProperty("camp", field.getKey());
                    t.add("text", field.getValue());
                    list.add(t);
                }
            o.add("traduccions", list);
        }
        o.entrySet().forEach(m -> expandTranslations(m.getValue()));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":.*", "");
            String path = uri.getRawPath();
            Map<String, String> params = new LinkedHashMap<>();
            for (String pair : (uri.getRawQuery() == null ? "" : uri.getRawQuery()).split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
            boolean image = path.startsWith("/images/");
            Call call = new Call(image ? "image" : params.getOrDefault("op", ""), host, path, params);
            calls.add(call);
            System.out.println("[WebServiceStub] " + call);
            if (image) { image(ex, path); return; }
            JsonObject out;
            try {
                out = failing.contains(call.op) ? error() : answer(call.op, params);
            } catch (RuntimeException e) {
                System.out.println("[WebServiceStub] answering {\"error\":1}: " + e);
                out = error();
            }
            // Non-ASCII as \\uXXXX: the app reads the body with the platform's default charset.
            StringBuilder sb = new StringBuilder();
            for (char c : out.toString().toCharArray()) sb.append(c < 127 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
            send(ex, 200, "application/json; charset=utf-8", sb.toString().getBytes(StandardCharsets.US_ASCII));
        } finally {
            ex.close();
        }
    }

    private static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    private static JsonObject error() { JsonObject o = new JsonObject(); o.addProperty("error", 1); return o; }

    private static JsonObject ok() { JsonObject o = new JsonObject(); o.addProperty("error", 0); return o; }

    private static JsonObject content(String name, List<JsonObject> list) {
        JsonArray a = new JsonArray();
        list.forEach(a::add);
        JsonObject c = new JsonObject();
        c.add(name, a);
        JsonObject o = ok();
        o.add("content", c);
        return o;
    }

    private JsonObject answer(String op, Map<String, String> p) {
        switch (op) {
            case "checkConnection": {
                JsonObject o = ok();
                o.add("hosts", service.get("hosts"));
                return o;
            }
            case "appConfig": {
                JsonObject app = service.getAsJsonObject("apps").getAsJsonObject(p.getOrDefault("appName", ""));
                if (app == null) return error();
                JsonObject o = ok();
                app.entrySet().forEach(m -> o.add(m.getKey(), m.getValue()));
                JsonArray mine = new JsonArray();
                for (JsonElement id : app.getAsJsonArray("mine"))
                    places().stream().filter(e -> e.get("id").getAsInt() == id.getAsInt()).forEach(mine::add);
                o.add("mine", mine);
                return o;
            }
            case "getBanners": {
                String lang = p.getOrDefault("langID", p.getOrDefault("lang", ""));
                LocalDate today = LocalDate.now();
                List<JsonObject> list = new ArrayList<>();
                for (JsonElement e : service.getAsJsonArray("banners")) {
                    JsonObject b = e.getAsJsonObject();
                    boolean ofLang = lang.equals(b.get("langCode").getAsString()) || lang.equals(b.get("lang").getAsString());
                    String from = b.get("dateFrom").getAsString(), to = b.get("dateTo").getAsString();
                    if (ofLang && (from.startsWith("0000") || !LocalDate.parse(from).isAfter(today))
                            && (to.startsWith("0000") || !LocalDate.parse(to).isBefore(today))) list.add(b);
                }
                return content("banners", list);
            }
            case "getMunicipalities": {
                Date since = since(p.get("date"), p.get("tz"));
                return content("establiments", places().stream().filter(e -> !isEvent(e))
                        .filter(e -> since == null || date(e.get("modificat").getAsString()).after(since))
                        .collect(Collectors.toList()));
            }
            case "getMunicipalityActivities": {
                Date now = new Date();
                return content("establiments", places().stream().filter(WebServiceStub::isEvent).filter(e -> {
                    // An end at midnight lasts the whole day, as the app reads it.
                    return !date(e.get("dateTo").getAsString().replace("00:00:00", "23:59:59")).before(now);
                }).collect(Collectors.toList()));
            }
            case "getListByLocation": {
                double lat = Double.parseDouble(p.get("p[lat]")), lng = Double.parseDouble(p.get("p[lng]"));
                List<String> disabled = Arrays.asList(p.getOrDefault("disableds", "").split(","));
                List<JsonObject> near = places().stream().filter(e -> !isEvent(e))
                        .filter(e -> !disabled.contains(e.get("id").getAsString()))
                        .filter(e -> km(lat, lng, e) <= RADIUS_KM)
                        .sorted(Comparator.comparingDouble(e -> km(lat, lng, e))).collect(Collectors.toList());
                if (near.isEmpty()) {
                    JsonObject o = error();
                    o.addProperty("removeAll", 1);
                    return o;
                }
                return content("establiments", near);
            }
            case "saveNotify":
            case "saveMine":
            case "setStatics":
            case "registerToken":
                return ok();
            default:
                return error();
        }
    }

    private List<JsonObject> places() {
        List<JsonObject> list = new ArrayList<>();
        places.forEach(e -> list.add(e.getAsJsonObject()));
        return list;
    }

    private static boolean isEvent(JsonObject e) { return e.has("showAsEvent") && e.get("showAsEvent").getAsInt() == 1; }

    /** Data dates, "yyyy-MM-dd HH:mm:ss", in the JVM's time zone (the app's, under Robolectric). */
    private static Date date(String s) {
        return Date.from(LocalDateTime.parse(s, DATE_TIME).atZone(ZoneId.systemDefault()).toInstant());
    }

    /** The app sends "yyyy/MM/dd HH:mm:ss z" (or all zeros: everything) and its zone id as tz. */
    private static Date since(String d, String tz) {
        if (d == null || d.isEmpty() || d.startsWith("0000")) return null;
        Date r = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z", Locale.ENGLISH).parse(d, new ParsePosition(0));
        if (r != null) return r;
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
        if (tz != null) f.setTimeZone(TimeZone.getTimeZone(tz));
        r = f.parse(d, new ParsePosition(0));
        if (r == null) throw new IllegalArgumentException("bad date " + d);
        return r;
    }

    private static double km(double lat, double lng, JsonObject e) {
        double la = Math.toRadians(e.get("lat").getAsDouble()), lb = Math.toRadians(lat);
        double h = Math.pow(Math.sin((la - lb) / 2), 2)
                + Math.cos(la) * Math.cos(lb) * Math.pow(Math.sin(Math.toRadians(e.get("lng").getAsDouble() - lng) / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    private void image(HttpExchange ex, String path) throws IOException {
        File f = new File(dataDir, "images/" + decode(path.substring(path.lastIndexOf('/') + 1)));
        String[] parts = path.split("/");
        if (!f.isFile()) { send(ex, 404, "text/plain", new byte[0]); return; }
        if (!path.startsWith("/images/thumb/")) { send(ex, 200, "image/png", Files.readAllBytes(f.toPath())); return; }
        int size;
        try {
            size = Math.max(1, Math.min(1024, Integer.parseInt(parts[3])));
        } catch (RuntimeException e) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        BufferedImage src = ImageIO.read(f), out = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        int side = Math.min(src.getWidth(), src.getHeight()), x = (src.getWidth() - side) / 2, y = (src.getHeight() - side) / 2;
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, size, size, x, y, x + side, y + side, null);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "png", bytes);
        send(ex, 200, "image/png", bytes.toByteArray());
    }
}
