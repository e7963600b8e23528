/*
 * Stand-in for the app's own server, which can't be had here: a small working server on this
 * machine that answers every request the app's ApiCaller sends, from data it keeps in memory.
 */
package com.melromex.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;

/**
 * The stand-in server. It listens on 127.0.0.1, answers the app config at /config and every
 * request ApiCaller sends at /{key} (the config's urls map points each key there), and does the
 * work on data it keeps in memory, seeded from server-data.json beside it: a login opens a
 * session, later requests must carry it (tlp-sid and tlp-uid) and the app key (tlp-aid); created
 * records are stored and come back in their lists and details. Answers have the GenericResponse
 * envelope (s, rc, msg, ed, d); an unknown or missing session is answered 401, which ApiCaller
 * reads as an expired session; a refused request is answered s=false with the reason in ed.
 * Routes.java holds the table of key to handler.
 *
 * Start it alone with {@code java ... com.melromex.stub.StandInServer [port]} (README gives the
 * command); tests start it on port 0 with {@link #start(int)}.
 */
public class StandInServer {

    static final Gson GSON = new Gson();

    /** A request the server refuses: status 401 ends the session, any other is an s=false answer. */
    static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    interface Handler {
        JsonObject handle(Req req);
    }

    /** One request: its key, its JSON body with the query parameters, and its session. */
    static class Req {
        String key;
        JsonObject body;
        Map<String, String> query = new LinkedHashMap<>();
        JsonObject emp;
        String sid;
        HttpExchange exchange;
        byte[] raw;

        /** A body value, else a query parameter, as text. */
        String p(String name) {
            String v = text(body.get(name));
            return v != null ? v : query.get(name);
        }

        Long n(String name) {
            String v = p(name);
            if (v == null || v.isEmpty()) {
                return null;
            }
            try {
                return (long) Double.parseDouble(v);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        int i(String name, int def) {
            Long v = n(name);
            return v != null ? v.intValue() : def;
        }

        boolean b(String name) {
            return "true".equals(p(name));
        }

        /** A body list of strings (null when the request did not send it). */
        List<String> list(String name) {
            JsonElement e = body.get(name);
            if (e == null || e.isJsonNull()) {
                String q = query.get(name);
                return q == null ? null : List.of(q.split(","));
            }
            List<String> out = new ArrayList<>();
            if (e.isJsonArray()) {
                e.getAsJsonArray().forEach(x -> out.add(text(x)));
            } else {
                out.add(text(e));
            }
            return out;
        }

        String empId() {
            return text(emp.get("id"));
        }
    }

    final JsonObject seed;
    final Map<String, Map<String, JsonObject>> store = new ConcurrentHashMap<>();
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    final Map<String, Handler> routes = new LinkedHashMap<>();
    /** Keys answered without a session (the config, login steps, locale files, files). */
    final java.util.Set<String> open = new java.util.HashSet<>();
    private final AtomicLong ids = new AtomicLong(100);
    private HttpServer http;
    private ExecutorService executor;
    String base;

    public StandInServer() {
        try (InputStream in = StandInServer.class.getResourceAsStream("server-data.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("server-data.json is not on the class path", e);
        }
        for (String kind : seed.getAsJsonObject("records").keySet()) {
            for (JsonElement r : seed.getAsJsonObject("records").getAsJsonArray(kind)) {
                JsonObject rec = r.getAsJsonObject().deepCopy();
                if (!rec.has("_at")) {
                    rec.addProperty("_at", System.currentTimeMillis());
                }
                kind(kind).put(text(rec.get("id")), rec);
            }
        }
        // Started with -Dblock.belowVersionCode=N, the server blocks the app's versions below N
        // (its vcode, the manifest's versionCode); the seed blocks none.
        Long below = Long.getLong("block.belowVersionCode");
        if (below != null) {
            seed.getAsJsonObject("block").addProperty("belowVersionCode", below);
        }
        new Routes(this).register();
    }

    /** Starts a server on 127.0.0.1 at port (0: any free port). */
    public static StandInServer start(int port) throws IOException {
        StandInServer server = new StandInServer();
        server.listen(port);
        return server;
    }

    private void listen(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::exchange);
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The URL the app's config URL setting points at. */
    public String configUrl() {
        return base + "/config";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8585);
        JsonObject emp = server.seed.getAsJsonObject("records").getAsJsonArray("employee").get(0).getAsJsonObject();
        System.out.println("Stand-in server: " + server.configUrl());
        System.out.println("Log in as " + text(emp.get("email")) + " / " + text(emp.get("password")));
    }

    // HTTP

    private void exchange(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            Req req = read(ex);
            JsonObject answer = dispatch(req);
            if (answer.has("_file")) {
                // A file answer: stored bytes (base64) with their type.
                out = java.util.Base64.getDecoder().decode(text(answer.get("_file")));
                type = text(answer.get("_type"));
                if (answer.has("_name")) {
                    ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + text(answer.get("_name")) + "\"");
                }
            } else if (answer.has("_location")) {
                status = 302;
                ex.getResponseHeaders().set("Location", text(answer.get("_location")));
                out = new byte[0];
            } else if (answer.has("_status")) {
                status = answer.get("_status").getAsInt();
                out = new byte[0];
            } else {
                if (!answer.has("s")) {
                    answer.addProperty("s", true);
                }
                out = GSON.toJson(strip(answer)).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            if (f.status == 401 || f.status == 404 && f.getMessage() == null) {
                status = f.status;
                out = GSON.toJson(o("s", false, "rc", f.status, "ed", f.getMessage())).getBytes(StandardCharsets.UTF_8);
            } else {
                out = GSON.toJson(o("s", false, "rc", f.status, "ed", f.getMessage(), "msg", f.getMessage())).getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            status = 500;
            out = GSON.toJson(o("s", false, "rc", 500, "ed", String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, status == 204 ? -1 : out.length);
        if (status != 204) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
        ex.close();
    }

    private Req read(HttpExchange ex) throws IOException {
        Req req = new Req();
        req.exchange = ex;
        String path = ex.getRequestURI().getRawPath();
        req.key = path.startsWith("/") ? path.substring(1) : path;
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                req.query.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")) && !"GET".equals(ex.getRequestMethod())) {
            byte[] zipped = in.readAllBytes();
            in = zipped.length == 0 ? InputStream.nullInputStream() : new GZIPInputStream(new java.io.ByteArrayInputStream(zipped));
        }
        req.raw = in.readAllBytes();
        req.body = new JsonObject();
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (req.raw.length > 0 && (ct == null || !ct.startsWith("multipart/"))) {
            JsonElement json = JsonParser.parseString(new String(req.raw, StandardCharsets.UTF_8));
            if (json.isJsonObject()) {
                req.body = json.getAsJsonObject();
            }
        }
        return req;
    }

    /**
     * Checks what a request carries (the app key, the session) and runs its handler. The probe
     * (/generate_204) gets 204; the config and the login steps need no session.
     */
    private JsonObject dispatch(Req req) {
        if (req.key.isEmpty() || req.key.equals("generate_204")) {
            return o("_status", 204);
        }
        String route = req.key.startsWith("files/") ? "files/" : req.key;
        Handler handler = routes.get(route);
        if (handler == null) {
            throw new Fail(404, null);
        }
        // Files and the other sign-in's page are fetched by a browser, without the app's signature.
        if (!req.key.startsWith("files/") && !req.key.startsWith("sso/")) {
            String appKey = req.exchange.getRequestHeaders().getFirst("tlp-aid");
            if (!text(seed.get("appKey")).equals(appKey)) {
                throw new Fail(403, "This app is not registered with the server.");
            }
            if (req.exchange.getRequestHeaders().getFirst("tlp-t") == null || req.exchange.getRequestHeaders().getFirst("tlp-k") == null) {
                throw new Fail(400, "The request is not signed.");
            }
            if ("SDK".equals(req.exchange.getRequestHeaders().getFirst("tlk-type"))) {
                // Tracker uploads: the tracker id and session come from the user's sdkResponse.
                JsonObject emp = find("employee", e -> text(e.get("trackerId")) != null
                        && text(e.get("trackerId")).equals(req.exchange.getRequestHeaders().getFirst("tracker-id")));
                if (emp != null && route.equals("sdk/heartbeat") && !sessions.containsValue(text(emp.get("id")))) {
                    // Its user has logged out: the heartbeat's answer switches the tracker off.
                    return o("s", true, "sw", false);
                }
                if (emp == null || !sessions.containsValue(text(emp.get("id")))) {
                    throw new Fail(401, "The tracker session has ended.");
                }
                req.emp = emp;
                return handler.handle(req);
            }
        }
        String sid = req.exchange.getRequestHeaders().getFirst("tlp-sid");
        String uid = req.exchange.getRequestHeaders().getFirst("tlp-uid");
        if (sid != null && uid != null && uid.equals(sessions.get(sid))) {
            req.sid = sid;
            req.emp = kind("employee").get(uid);
        }
        if (req.emp == null && !open.contains(route)) {
            throw new Fail(401, "Your session has expired, please log in again.");
        }
        return handler.handle(req);
    }

    // The store: records of each kind by id, in the order they were added.

    Map<String, JsonObject> kind(String kind) {
        return store.computeIfAbsent(kind, k -> java.util.Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    /** Stores rec under a new id (kept when it has one), stamped with its owner and time. */
    JsonObject add(String kind, JsonObject rec, JsonObject owner) {
        if (text(rec.get("id")) == null) {
            rec.addProperty("id", newId(kind));
        }
        rec.addProperty("_at", System.currentTimeMillis());
        if (owner != null) {
            rec.addProperty("_emp", text(owner.get("id")));
        }
        kind(kind).put(text(rec.get("id")), rec);
        return rec;
    }

    String newId(String kind) {
        return kind.substring(0, Math.min(3, kind.length())).toUpperCase() + ids.incrementAndGet();
    }

    /** The record, or an s=false answer naming what is missing. */
    JsonObject get(String kind, String id) {
        JsonObject rec = id == null ? null : kind(kind).get(id);
        if (rec == null) {
            throw new Fail(404, "No such " + kind + ": " + id);
        }
        return rec;
    }

    JsonObject find(String kind, Predicate<JsonObject> test) {
        for (JsonObject rec : all(kind, test)) {
            return rec;
        }
        return null;
    }

    List<JsonObject> all(String kind, Predicate<JsonObject> test) {
        List<JsonObject> out = new ArrayList<>();
        synchronized (kind(kind)) {
            for (JsonObject rec : kind(kind).values()) {
                if (test == null || test.test(rec)) {
                    out.add(rec);
                }
            }
        }
        return out;
    }

    /** Records of kind owned by the request's employee, newest first. */
    List<JsonObject> own(String kind, Req req) {
        List<JsonObject> out = all(kind, r -> req.empId().equals(text(r.get("_emp"))));
        java.util.Collections.reverse(out);
        return out;
    }

    // Lists

    /**
     * One page of items with the list envelope (data, total, count, hm). The page is the
     * TableState's pagination (offset, limit) when sent, else page (from 0) and pageSize.
     */
    static JsonObject page(List<JsonObject> items, Req req, String field) {
        int offset;
        int limit;
        JsonObject pagination = req.body.has("pagination") && req.body.get("pagination").isJsonObject()
                ? req.body.getAsJsonObject("pagination") : null;
        if (pagination != null) {
            offset = pagination.has("offset") ? pagination.get("offset").getAsInt() : 0;
            limit = pagination.has("limit") ? pagination.get("limit").getAsInt() : 20;
        } else {
            limit = req.i("pageSize", 20);
            offset = req.i("page", 0) * limit;
        }
        List<JsonObject> slice = offset >= items.size() ? List.of() : items.subList(offset, Math.min(items.size(), offset + Math.max(limit, 1)));
        JsonArray data = new JsonArray();
        slice.forEach(data::add);
        return o(field, data, "total", items.size(), "count", slice.size(), "hm", offset + slice.size() < items.size());
    }

    static JsonObject page(List<JsonObject> items, Req req) {
        return page(items, req, "data");
    }

    /** Keeps the items that pass every column filter of the request's TableState. */
    static List<JsonObject> tableFilter(List<JsonObject> items, Req req) {
        if (!req.body.has("tableFilter") || !req.body.get("tableFilter").isJsonObject()) {
            return items;
        }
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject item : items) {
            boolean keep = true;
            for (Map.Entry<String, JsonElement> f : req.body.getAsJsonObject("tableFilter").entrySet()) {
                keep &= matches(item, f.getKey(), f.getValue().getAsJsonObject());
            }
            if (keep) {
                out.add(item);
            }
        }
        return out;
    }

    private static boolean matches(JsonObject item, String column, JsonObject filter) {
        String value = text(filter.get("value"));
        String op = text(filter.get("operation"));
        // createTime and createdBy name when and by whom the record was made; a form's field is
        // looked up among the record's form values.
        String name = column.equals("createTime") ? "_at" : column.equals("createdBy") ? "_emp" : column;
        JsonElement field = item.has(name) ? item.get(name) : obj(item, "_values").get(name);
        String have = text(field);
        if (op == null || value == null) {
            return true;
        }
        switch (op) {
            case "NOT_AVAILABLE":
                return have == null || have.isEmpty();
            case "EQUAL":
                if ("DATE".equals(text(filter.get("searchType")))) {
                    // A date is a day: any time of it, on this machine's calendar.
                    Long at = number(have);
                    return at != null && local(at).toLocalDate().equals(local(Long.parseLong(value.trim())).toLocalDate());
                }
                break;
            case "DATE_RANGE": {
                String[] range = value.split("-");
                Long at = number(have);
                return at != null && range.length == 2 && at >= Long.parseLong(range[0].trim()) && at <= Long.parseLong(range[1].trim());
            }
            case "GREATER_THAN":
            case "LESS_THAN": {
                Long a = number(have);
                Long b = number(value);
                return a != null && b != null && (op.equals("GREATER_THAN") ? a > b : a < b);
            }
            default:
                break;
        }
        if (have == null) {
            return false;
        }
        switch (op) {
            case "CONTAINS":
                return have.toLowerCase().contains(value.toLowerCase());
            case "START_WITH":
                return have.toLowerCase().startsWith(value.toLowerCase());
            case "NOT_EQUAL":
                return !List.of(value.split(",")).contains(have);
            default:
                return List.of(value.split(",")).contains(have);
        }
    }

    /** A time in ms on this machine's calendar and clock. */
    static java.time.LocalDateTime local(long ms) {
        return java.time.LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(ms), java.time.ZoneId.systemDefault());
    }

    /** Keeps the items whose field (a time in ms) lies in [start, end] when those are sent. */
    static List<JsonObject> between(List<JsonObject> items, Req req, String field) {
        Long start = req.n("start");
        Long end = req.n("end");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject item : items) {
            Long at = number(text(item.get(field)));
            if ((start == null || at != null && at >= start) && (end == null || at != null && at <= end)) {
                out.add(item);
            }
        }
        return out;
    }

    /** Keeps the items whose text fields contain search (all when it is empty). */
    static List<JsonObject> search(List<JsonObject> items, String search, String... fields) {
        if (search == null || search.trim().isEmpty()) {
            return items;
        }
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject item : items) {
            for (String f : fields) {
                String v = text(item.get(f));
                if (v != null && v.toLowerCase().contains(search.trim().toLowerCase())) {
                    out.add(item);
                    break;
                }
            }
        }
        return out;
    }

    /** Keeps the items whose field is one of values (all when values is null or empty). */
    static List<JsonObject> in(List<JsonObject> items, String field, Collection<String> values) {
        java.util.Set<String> wanted = values == null ? new java.util.HashSet<>() : new java.util.HashSet<>(values);
        wanted.remove(null);
        if (wanted.isEmpty()) {
            return items;
        }
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject item : items) {
            if (wanted.contains(text(item.get(field)))) {
                out.add(item);
            }
        }
        return out;
    }

    // JSON helpers

    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                o.add((String) kv[i], tree(kv[i + 1]));
            }
        }
        return o;
    }

    static JsonArray a(Object... items) {
        JsonArray a = new JsonArray();
        for (Object item : items) {
            a.add(tree(item));
        }
        return a;
    }

    static JsonElement tree(Object v) {
        if (v == null) {
            return JsonNull.INSTANCE;
        } else if (v instanceof JsonElement) {
            return (JsonElement) v;
        } else if (v instanceof String) {
            return new JsonPrimitive((String) v);
        } else if (v instanceof Number) {
            return new JsonPrimitive((Number) v);
        } else if (v instanceof Boolean) {
            return new JsonPrimitive((Boolean) v);
        } else if (v instanceof Collection) {
            JsonArray a = new JsonArray();
            ((Collection<?>) v).forEach(x -> a.add(tree(x)));
            return a;
        }
        return GSON.toJsonTree(v);
    }

    static String text(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static Long number(String v) {
        try {
            return v == null ? null : (long) Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static JsonObject obj(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : new JsonObject();
    }

    static JsonArray arr(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    /** A copy without the store's own fields (those starting with "_"). */
    static JsonElement strip(JsonElement e) {
        if (e.isJsonObject()) {
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                if (!m.getKey().startsWith("_")) {
                    out.add(m.getKey(), strip(m.getValue()));
                }
            }
            return out;
        } else if (e.isJsonArray()) {
            JsonArray out = new JsonArray();
            e.getAsJsonArray().forEach(x -> out.add(strip(x)));
            return out;
        }
        return e;
    }

    static String newSecret() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
