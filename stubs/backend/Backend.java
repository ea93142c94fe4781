// Stand-in for the app's parking server (the services PangoServices calls, the parking-availability service,
// the upload storage and the 3-D Secure / RedSys / ACH / university web pages), over com.sun.net.httpserver on 127.0.0.1.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class Backend {

    interface Handler { Object handle(Req r) throws Exception; }

    static class Route { final String method; final boolean auth; final Handler h; Route(String m, boolean a, Handler h) { method = m; auth = a; this.h = h; } }

    /** A refused request: HTTP status with the Error-Code and Error-Message headers the app reads. */
    static class Fail extends RuntimeException {
        final int http, code;
        Fail(int http, int code, String msg) { super(msg); this.http = http; this.code = code; }
    }

    /** A raw answer (HTML page, bytes, redirect). */
    static class Raw {
        final int status; final String type; final byte[] body; final String location;
        Raw(int status, String type, byte[] body, String location) { this.status = status; this.type = type; this.body = body; this.location = location; }
        static Raw html(String s) { return new Raw(200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8), null); }
    }

    static class Req {
        String method, path, base, raw, token;
        Map<String, String> q = new HashMap<>();
        JsonObject body = new JsonObject();
        String[] basic;
        Store.Account acc;
        byte[] bytes;

        JsonElement get(String k) {
            if (body.has(k) && !body.get(k).isJsonNull()) return body.get(k);
            return q.containsKey(k) ? new JsonPrimitive(q.get(k)) : null;
        }
        String s(String k) { JsonElement e = get(k); return e == null ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString(); }
        int i(String k) { try { return (int) Double.parseDouble(s(k)); } catch (Exception e) { return 0; } }
        long l(String k) { try { return (long) Double.parseDouble(s(k)); } catch (Exception e) { return 0; } }
        double d(String k) { try { return Double.parseDouble(s(k)); } catch (Exception e) { return 0; } }
        boolean b(String k) { String v = s(k); return v.equals("true") || v.equals("1"); }
        boolean has(String k) { return get(k) != null && !s(k).isEmpty(); }
    }

    private static volatile Backend current;
    private final HttpServer server;
    final Store store;
    final Api api;
    final Map<String, Route> routes = new HashMap<>();
    final List<Object[]> prefixRoutes = new ArrayList<>();

    private Backend(int port) throws Exception {
        store = new Store(System.getProperty("backend.seed", "stubs/backend/seed.json"));
        api = Api.register(this);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    public static Backend start(int port) throws Exception {
        Backend b = new Backend(port);
        current = b;
        return b;
    }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws Exception {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Backend stand-in at " + b.baseUrl());
    }

    // ---- accessors for tests

    /** The last SMS code sent to a phone, given as prefix + number digits (e.g. "15551234"). */
    public static String lastCode(String phone) { synchronized (current.store) { return current.store.lastCodes.get(phone.replaceAll("\\D", "")); } }
    /** E-mails the app asked the server to send: objects with to, subject, body. */
    public static List<JsonObject> outbox() { synchronized (current.store) { return new ArrayList<>(current.store.outbox); } }
    /** SMS messages sent (codes and SEND_SMS_TYPE): objects with to, text. */
    public static List<JsonObject> smsOutbox() { synchronized (current.store) { return new ArrayList<>(current.store.sms); } }
    /** Every charge and refund made: accountId, source, tokenId, amount, what, time. */
    public static List<JsonObject> charges() { synchronized (current.store) { return new ArrayList<>(current.store.ledger); } }
    /** Events and push responses the app registered. */
    public static List<JsonObject> events() { synchronized (current.store) { return new ArrayList<>(current.store.events); } }
    /** Bytes stored by PUT /upload/key, or null. */
    public static byte[] upload(String key) { synchronized (current.store) { return current.store.uploads.get(key); } }
    public static List<String> uploads() { synchronized (current.store) { return new ArrayList<>(current.store.uploads.keySet()); } }
    /** Times the coupon's impressions were saved (coupon list shown or GET_COUPONS with saveImpressions). */
    public static int couponImpressions(String couponId) { synchronized (current.store) { return current.store.couponImpressions.getOrDefault(couponId, 0); } }
    /** A setting of the personal account that owns the phone (prefix + number digits), or null. */
    public static String setting(String phone, String key) { synchronized (current.store) { Store.Account a = current.store.byPhone(phone.replaceAll("\\D", ""), false); return a == null ? null : a.settings.get(key); } }
    /** Favourite coupon ids of the personal account that owns the phone. */
    public static List<String> favorites(String phone) { synchronized (current.store) { Store.Account a = current.store.byPhone(phone.replaceAll("\\D", ""), false); return a == null ? new ArrayList<>() : new ArrayList<>(a.favorites); } }
    /** Makes every service answer 540 (maintenance) while on. */
    public static void setMaintenance(boolean on) { synchronized (current.store) { current.store.maintenance = on; } }
    /** Approves every pending permit request (the city's admin step); returns how many. */
    public static int approvePermitRequests() {
        synchronized (current.store) {
            int n = 0;
            for (Store.PermitRequest r : current.store.requests.values()) if (r.status == 0) { r.status = 1; n++; }
            return n;
        }
    }
    /** The permit requests of the phone's account (prefix + number digits): defId, status (0 pending, 1 approved, 2 rejected), values. */
    public static List<JsonObject> permitRequests(String phone) {
        synchronized (current.store) {
            List<JsonObject> l = new ArrayList<>();
            Store.Account a = current.find(phone);
            for (Store.PermitRequest r : current.store.requests.values())
                if (a != null && r.accountId == a.id) l.add(o("defId", r.defId, "status", r.status, "values", r.values.deepCopy()));
            return l;
        }
    }

    /** The account that owns the phone (prefix + number digits) as getUserInfo gives it to the app, or null. */
    public static JsonObject account(String phone) { synchronized (current.store) { Store.Account a = current.find(phone); return a == null ? null : current.api.user(new Req(), a, ""); } }
    /** A back-office change to the account of the phone: "settings.k" a user setting, "sys.k" its own sysInfo value (JSON), else a Store.Account field. */
    public static void setAccount(String phone, String field, String value) throws Exception {
        synchronized (current.store) {
            Store.Account a = current.find(phone);
            if (field.startsWith("settings.")) { a.settings.put(field.substring(9), value); return; }
            if (field.startsWith("sys.")) { a.sys.add(field.substring(4), JsonParser.parseString(value)); return; }
            java.lang.reflect.Field f = Store.Account.class.getDeclaredField(field);
            Class<?> t = f.getType();
            f.set(a, t == int.class ? Integer.parseInt(value) : t == double.class ? Double.parseDouble(value) : t == boolean.class ? Boolean.parseBoolean(value)
                    : t == JsonObject.class ? JsonParser.parseString(value).getAsJsonObject() : value);
        }
    }
    private Store.Account find(String phone) {
        for (Store.Account a : store.accounts.values()) if (!a.deleted && a.fullPhone().equals(phone.replaceAll("\\D", ""))) return a;
        return null;
    }

    /** Push token the app last sent with a login of the phone's account (prefix + number digits), or null. */
    public static String deviceToken(String phone) {
        synchronized (current.store) {
            for (Store.Account a : current.store.accounts.values()) if (!a.deleted && a.fullPhone().equals(phone.replaceAll("\\D", ""))) return a.deviceToken;
            return null;
        }
    }
    /** Wallet balance of the account that owns the phone (prefix + number digits), or NaN. */
    public static double balance(String phone) {
        synchronized (current.store) {
            for (Store.Account a : current.store.accounts.values()) if (!a.deleted && a.fullPhone().equals(phone.replaceAll("\\D", ""))) return a.balance;
            return Double.NaN;
        }
    }
    /** Payment state of the account that owns the phone: cards, defaultPaymentMethod, wallet, paypal, venmo, univ, ach (null when none). */
    public static JsonObject payments(String phone) {
        synchronized (current.store) {
            Store.Account a = current.find(phone);
            return a == null ? null : o("cards", arr(a.cards), "defaultPaymentMethod", a.defaultPaymentMethod, "wallet", a.wallet, "paypal", a.paypal, "venmo", a.venmo, "univ", a.univ, "ach", a.ach).deepCopy();
        }
    }
    /** The city issues a parking ticket (like the seed's first one) to a plate; returns its TicketId. */
    public static long issueTicket(String plate, double amount) {
        synchronized (current.store) {
            JsonObject t = current.store.tickets.get(0).deepCopy();
            long id = current.store.next();
            t.addProperty("TicketId", id);
            t.addProperty("TicketCode", "NYC-" + id);
            t.addProperty("PlateNumber", plate.toUpperCase());
            t.addProperty("Amount", amount);
            t.addProperty("Added", Store.now());
            t.addProperty("IsPaid", false);
            t.remove("PaymentType");
            t.remove("PaymentDescription");
            current.store.tickets.add(t);
            return id;
        }
    }
    /** Sets a number in the sysInformation the server sends (e.g. enable3DS); returns the old value. */
    public static int setSys(String key, int value) {
        synchronized (current.store) {
            JsonObject sys = current.store.seed.getAsJsonObject("sysInfo");
            int old = sys.get(key).getAsInt();
            sys.addProperty(key, value);
            return old;
        }
    }

    // ---- routing

    void route(String method, String path, boolean auth, Handler h) { routes.put(path, new Route(method, auth, h)); }
    void prefix(String prefix, Handler h) { prefixRoutes.add(new Object[]{prefix, h}); }

    private void serve(HttpExchange ex) {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        Map<String, String> headers = new HashMap<>();
        try {
            Req r = read(ex);
            Object result;
            synchronized (store) {
                if (store.maintenance) throw new Fail(540, 540, store.seed.get("maintenanceMessage").getAsString());
                result = dispatch(r);
            }
            if (result instanceof Raw) {
                Raw raw = (Raw) result;
                status = raw.status;
                type = raw.type;
                out = raw.body;
                if (raw.location != null) headers.put("Location", raw.location);
            } else if (result instanceof String) {
                out = ((String) result).getBytes(StandardCharsets.UTF_8);
                type = "text/plain; charset=utf-8";
            } else {
                out = withBase(result instanceof JsonElement ? (JsonElement) result : Store.GSON.toJsonTree(result), r.base).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            status = f.http;
            headers.put("Error-Code", String.valueOf(f.code));
            headers.put("Error-Message", URLEncoder.encode(f.getMessage(), StandardCharsets.UTF_8));
            out = o("status", f.code, "message", f.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            headers.put("Error-Code", "500");
            headers.put("Error-Message", URLEncoder.encode("Server error: " + e, StandardCharsets.UTF_8));
            out = new byte[0];
        }
        try {
            ex.getResponseHeaders().set("Content-Type", type);
            headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            if (out.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private Object dispatch(Req r) throws Exception {
        Route route = routes.get(r.path);
        if (route == null) {
            for (Object[] p : prefixRoutes) if (r.path.startsWith((String) p[0])) return ((Handler) p[1]).handle(r);
            throw new Fail(404, 404, "No service at " + r.path);
        }
        if (!route.method.equals(r.method)) throw new Fail(405, 405, r.path + " takes " + route.method);
        r.acc = store.byToken(r.token);
        if (route.auth && r.acc == null) throw new Fail(580, 580, "Your session has expired. Please log in again.");
        return route.h.handle(r);
    }

    private static Req read(HttpExchange ex) throws Exception {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getRawPath();
        String host = ex.getRequestHeaders().getFirst("Host");
        r.base = "http://" + (host == null ? "127.0.0.1" : host);
        parseQuery(ex.getRequestURI().getRawQuery(), r.q);
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            in.transferTo(bo);
            r.bytes = bo.toByteArray();
        }
        r.raw = new String(r.bytes, StandardCharsets.UTF_8);
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (!r.path.startsWith("/upload/") && !r.raw.isBlank()) {
            if (r.raw.trim().startsWith("{")) r.body = JsonParser.parseString(r.raw).getAsJsonObject();
            else if (ct == null || ct.contains("form") || r.raw.contains("=")) parseQuery(r.raw, r.q);
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Token token=")) r.token = auth.substring("Token token=".length()).trim();
        else if (auth != null && auth.startsWith("Basic ")) {
            try { r.basic = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2); } catch (Exception ignored) { }
        }
        return r;
    }

    static void parseQuery(String q, Map<String, String> into) {
        if (q == null) return;
        for (String kv : q.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    // ---- JSON helpers

    static JsonElement el(Object v) { return v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v : Store.GSON.toJsonTree(v); }

    static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) j.add((String) kv[i], el(kv[i + 1]));
        return j;
    }

    static JsonArray arr(Collection<?> items) {
        JsonArray a = new JsonArray();
        for (Object x : items) a.add(el(x));
        return a;
    }

    /** Copies seed-derived JSON with "{base}" replaced by this server's base URL as the client reached it. */
    static JsonElement withBase(JsonElement e, String base) {
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().contains("{base}")) return new JsonPrimitive(e.getAsString().replace("{base}", base));
        if (e.isJsonArray()) { JsonArray a = new JsonArray(); for (JsonElement x : e.getAsJsonArray()) a.add(withBase(x, base)); return a; }
        if (e.isJsonObject()) { JsonObject o = new JsonObject(); for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) o.add(x.getKey(), withBase(x.getValue(), base)); return o; }
        return e;
    }

    static String esc(String s) { return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta name='viewport' content='width=device-width'><title>" + esc(title) + "</title></head>"
                + "<body style='font-family:sans-serif;font-size:40px;padding:20px'><h2>" + esc(title) + "</h2>" + body + "</body></html>";
    }

    /** A page that moves on to url by script, with a link as fallback; WebView clients see the navigation. */
    static Raw goTo(String title, String url) {
        return Raw.html(page(title, "<p><a id='next' href='" + esc(url) + "'>Continue</a></p><script>location.href=" + Store.GSON.toJson(url) + ";</script>"));
    }
}
