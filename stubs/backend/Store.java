// Stand-in for the app's parking server: the in-memory state and rules behind Backend (accounts, payments,
// parking sessions, permits, tickets), seeded from stubs/backend/seed.json.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Store {

    static final Gson GSON = new Gson();
    static final SecureRandom RND = new SecureRandom();

    final JsonObject seed;
    final Map<Integer, Account> accounts = new LinkedHashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final Map<String, String> codes = new HashMap<>(), lastCodes = new HashMap<>();
    final List<Session> sessions = new ArrayList<>();
    final List<Reservation> permits = new ArrayList<>();
    final Map<String, PermitRequest> requests = new LinkedHashMap<>();
    final List<JsonObject> tickets = new ArrayList<>(), violations = new ArrayList<>(), coupons = new ArrayList<>();
    final List<JsonObject> outbox = new ArrayList<>(), sms = new ArrayList<>(), events = new ArrayList<>(), ledger = new ArrayList<>();
    final Map<String, byte[]> uploads = new LinkedHashMap<>();
    final Map<String, JsonObject> nonces = new HashMap<>();
    final Map<Integer, JsonObject> payments = new HashMap<>();
    final Map<String, Integer> univSessions = new HashMap<>();
    final Map<String, JsonObject> barcodes = new HashMap<>();
    final Map<String, Integer> couponClicks = new HashMap<>(), couponImpressions = new HashMap<>();
    final Map<String, JsonObject> validationCodes = new HashMap<>();
    boolean maintenance;
    private int seq = 1000;

    static class Account {
        int id, defaultPaymentMethod, reminder, isFirstTime = 1;
        String num, prefix = "", phone = "", email = "", pswd, first = "", last = "", zip = "", address = "", city = "", state = "", businessName = "", deviceToken = "";
        boolean business, deleted;
        double balance;
        long premiumUntil;
        JsonObject wallet, paypal, venmo, univ, ach, invoice, sys = new JsonObject(); // sys: this account's own sysInfo values
        JsonObject businessInfo = new JsonObject(); // this business account's own businessInfo values (isAdmin, menu flags)
        final List<Card> cards = new ArrayList<>();
        final List<Car> cars = new ArrayList<>();
        final List<JsonObject> drivers = new ArrayList<>(), inbox = new ArrayList<>();
        final Map<String, String> settings = new LinkedHashMap<>();
        final Set<String> favorites = new LinkedHashSet<>(), redeemed = new LinkedHashSet<>();
        String fullPhone() { return (prefix + phone).replaceAll("\\D", ""); }
    }

    /** Field names follow the app's CCInfo. */
    static class Card {
        int tokenId, account_id, prepaid_status;
        String first_name, last_name, address, city, country, email, expiry_date, last_4_digits, prepaid_card_id = "", token, state, zip_code, cvv = "", nickname, tokenizedCard;
        boolean active = true, isDefault;
    }

    static class Car { int car_id, vehicleType, vehicleFuelType, countryId; String car_no, nickName, state; }

    static class Session {
        int id, accountId, carId, zone, city, method, tokenId, parkingType, ticketId;
        String plate, space = "";
        long start, end;
        boolean open, active;
        double charged, validated, fee;
        final Set<String> codes = new LinkedHashSet<>();
    }

    /** Field names follow the app's MyReservation. */
    static class Reservation {
        transient int accountId;
        String Title, Description, City, QRCode, ZoneCode, ZoneName, PaymentDescription, PermitName, PlateNumber, PlateNumber2, PoolSpaceNumber;
        double Amount, Lat, Lon, VAT;
        float ConvFee;
        boolean AutoRenew, Parked, EditPlate, IsReservation, AllowExtension = true, AllowModifyRequest;
        long Start, End;
        int PermitId, ZoneId, PaymentMethod, TokenId, Type, PermitDefId;
    }

    static class PermitRequest { int id, accountId, defId, status; JsonArray values; }

    /** Outcome of a charge: status 1 paid, 109 wallet cannot pay, -1 refused. */
    static class Pay {
        final int status; final String message;
        Pay(int status, String message) { this.status = status; this.message = message; }
        boolean ok() { return status == 1; }
    }

    Store(String seedPath) throws Exception {
        seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8)).getAsJsonObject();
        long now = now();
        for (JsonElement e : seed.getAsJsonArray("tickets")) {
            JsonObject t = e.getAsJsonObject().deepCopy();
            t.addProperty("Added", now - t.remove("daysAgo").getAsLong() * 86400);
            t.addProperty("IsPaid", false);
            t.addProperty("IsCancel", false);
            t.addProperty("CurrencySymbol", sys("currencySymbol"));
            t.addProperty("City", cityName(t.get("CityId").getAsInt()));
            tickets.add(t);
        }
        for (JsonElement e : seed.getAsJsonArray("violations")) {
            JsonObject v = e.getAsJsonObject().deepCopy();
            v.addProperty("added", now - v.get("hoursAgo").getAsLong() * 3600);
            violations.add(v);
        }
        for (JsonElement e : seed.getAsJsonArray("coupons")) coupons.add(e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("validationCodes")) validationCodes.put(e.getAsJsonObject().get("code").getAsString(), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("accounts")) {
            JsonObject s = e.getAsJsonObject();
            Account a = newAccount(s.get("prefix").getAsString(), s.get("phone").getAsString(), s.get("business").getAsBoolean());
            a.first = s.get("first").getAsString();
            a.last = s.get("last").getAsString();
            a.email = s.get("email").getAsString();
            a.zip = s.get("zip").getAsString();
            a.businessName = s.has("businessName") ? s.get("businessName").getAsString() : "";
            if (s.has("businessInfo")) a.businessInfo = s.getAsJsonObject("businessInfo").deepCopy();
            a.balance = s.get("balance").getAsDouble();
            if (s.has("cards")) for (JsonElement c : s.getAsJsonArray("cards")) {
                Card card = GSON.fromJson(c, Card.class);
                card.tokenId = next();
                card.account_id = a.id;
                a.cards.add(card);
            }
        }
    }

    static long now() { return System.currentTimeMillis() / 1000; }
    int next() { return ++seq; }
    static String token() { byte[] b = new byte[16]; RND.nextBytes(b); StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format("%02x", x)); return s.toString(); }
    static double round2(double v) { return Math.round(v * 100.0) / 100.0; }
    String sys(String k) { return seed.getAsJsonObject("sysInfo").get(k).getAsString(); }

    // ---- accounts

    Account newAccount(String prefix, String phone, boolean business) {
        Account a = new Account();
        a.id = next();
        a.num = "A" + a.id;
        a.prefix = prefix == null ? "" : prefix;
        a.phone = phone == null ? "" : phone;
        a.business = business;
        accounts.put(a.id, a);
        a.inbox.addAll(seedInbox());
        return a;
    }

    private List<JsonObject> seedInbox() {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray("inbox"))
            l.add(message(e.getAsJsonObject().get("message").getAsString(), now() - e.getAsJsonObject().get("hoursAgo").getAsLong() * 3600));
        return l;
    }

    JsonObject message(String text, long time) {
        JsonObject m = new JsonObject();
        m.addProperty("message", text);
        m.addProperty("message_id", next());
        m.addProperty("sent_time", time);
        m.addProperty("read", false);
        return m;
    }

    void notify(Account a, String text) { a.inbox.add(message(text, now())); }

    Account byPhone(String fullPhone, boolean business) {
        for (Account a : accounts.values())
            if (!a.deleted && a.business == business && a.fullPhone().equals(fullPhone)) return a;
        return null;
    }

    Account byEmail(String email) {
        for (Account a : accounts.values())
            if (!a.deleted && email != null && email.equalsIgnoreCase(a.email)) return a;
        return null;
    }

    Account byToken(String token) {
        Integer id = token == null ? null : tokens.get(token);
        Account a = id == null ? null : accounts.get(id);
        return a == null || a.deleted ? null : a;
    }

    String issueToken(Account a) {
        String t = token();
        tokens.put(t, a.id);
        return t;
    }

    String newCode(String fullPhone) {
        String c = String.format("%04d", RND.nextInt(10000));
        codes.put(fullPhone, c);
        lastCodes.put(fullPhone, c);
        return c;
    }

    Car car(Account a, int id) { for (Car c : a.cars) if (c.car_id == id) return c; return null; }
    Car car(Account a, String plate) { for (Car c : a.cars) if (c.car_no.equalsIgnoreCase(plate == null ? "" : plate.trim())) return c; return null; }

    // ---- payments

    Card card(Account a, int tokenId) {
        Card first = null;
        for (Card c : a.cards) {
            if (!c.active) continue;
            if (tokenId > 0 && c.tokenId == tokenId) return c;
            if (tokenId <= 0 && c.isDefault) return c;
            if (first == null) first = c;
        }
        return tokenId <= 0 ? first : null;
    }

    static boolean expired(String mmyy) {
        try {
            String[] p = mmyy.replace(" ", "").split("/");
            int m = Integer.parseInt(p[0]), y = Integer.parseInt(p[1]);
            if (y < 100) y += 2000;
            java.time.YearMonth exp = java.time.YearMonth.of(y, m);
            return exp.isBefore(java.time.YearMonth.now());
        } catch (Exception e) {
            return true;
        }
    }

    static boolean luhn(String n) {
        if (!n.matches("\\d{12,19}")) return false;
        int sum = 0;
        for (int i = 0; i < n.length(); i++) {
            int d = n.charAt(n.length() - 1 - i) - '0';
            if (i % 2 == 1) { d *= 2; if (d > 9) d -= 9; }
            sum += d;
        }
        return sum % 10 == 0;
    }

    private void record(Account a, String source, int tokenId, double amount, String what) {
        JsonObject c = new JsonObject();
        c.addProperty("accountId", a.id);
        c.addProperty("source", source);
        c.addProperty("tokenId", tokenId);
        c.addProperty("amount", round2(amount));
        c.addProperty("what", what);
        c.addProperty("time", now());
        ledger.add(c);
    }

    static boolean active(JsonObject info) { return info != null && info.has("Active") && info.get("Active").getAsBoolean(); }

    /** Charges amount to a purchase payment method: 0 card, 1 wallet balance, 2 PayPal, 3 Venmo, 6 university card, 7 ACH. */
    Pay pay(Account a, int method, int tokenId, double amount, String what) { return pay(a, method, tokenId, amount, what, true); }

    /** With charge false, only tells whether the method could pay amount. */
    Pay pay(Account a, int method, int tokenId, double amount, String what, boolean charge) {
        amount = round2(amount);
        if (amount <= 0) return new Pay(1, "");
        switch (method) {
            case 0: {
                Card c = card(a, tokenId);
                if (c == null) return new Pay(-1, "No valid credit card on file.");
                if (expired(c.expiry_date)) return new Pay(-1, "The credit card ending in " + c.last_4_digits + " has expired.");
                if (charge) record(a, "card", c.tokenId, amount, what);
                return new Pay(1, "");
            }
            case 1: {
                boolean recharge = a.wallet != null && a.wallet.get("AutoRecharge").getAsBoolean() && a.wallet.get("PaymentMethod").getAsInt() > 0;
                if (!charge) return a.wallet != null && (a.balance + 1e-9 >= amount || recharge) ? new Pay(1, "")
                        : new Pay(109, String.format("Your wallet balance (%s%.2f) cannot pay %s%.2f. Please fund your wallet.", sys("currencySymbol"), a.balance, sys("currencySymbol"), amount));
                if (a.balance + 1e-9 < amount && recharge) {
                    double step = Math.max(a.wallet.get("Amount").getAsDouble(), 1);
                    for (int i = 0; i < 50 && a.balance + 1e-9 < amount; i++)
                        if (!fund(a, step, "Auto recharge").ok()) break;
                }
                if (a.wallet == null || a.balance + 1e-9 < amount)
                    return new Pay(109, String.format("Your wallet balance (%s%.2f) cannot pay %s%.2f. Please fund your wallet.", sys("currencySymbol"), a.balance, sys("currencySymbol"), amount));
                a.balance = round2(a.balance - amount);
                record(a, "wallet", 0, amount, what);
                return new Pay(1, "");
            }
            case 2: case 3: case 6: case 7: {
                JsonObject info = method == 2 ? a.paypal : method == 3 ? a.venmo : method == 6 ? a.univ : a.ach;
                if (!active(info) || (method == 7 && !info.get("AllowPurchase").getAsBoolean()))
                    return new Pay(-1, "The selected payment method is not available.");
                if (charge) record(a, method == 2 ? "paypal" : method == 3 ? "venmo" : method == 6 ? "univcard" : "ach", info.get("Id").getAsInt(), amount, what);
                return new Pay(1, "");
            }
            default:
                return new Pay(-1, "Unknown payment method.");
        }
    }

    /** Tops up the wallet balance from its funding source (wallet PaymentMethod 1 card, 2 PayPal, 3 Venmo, 7 ACH). */
    Pay fund(Account a, double amount, String what) {
        if (a.wallet == null) return new Pay(-1, "No wallet.");
        int fm = a.wallet.get("PaymentMethod").getAsInt();
        Pay p = pay(a, fm == 1 ? 0 : fm, fm == 1 ? a.wallet.get("TokenId").getAsInt() : 0, amount, "Wallet funding: " + what);
        if (!p.ok()) return p;
        a.balance = round2(a.balance + amount);
        JsonObject t = new JsonObject();
        t.addProperty("AccountId", a.id);
        t.addProperty("ActionDate", now());
        Card c = fm == 1 ? card(a, a.wallet.get("TokenId").getAsInt()) : null;
        t.addProperty("Card", c != null ? "****" + c.last_4_digits : fm == 2 ? a.paypal.get("email").getAsString() : fm == 3 ? a.venmo.get("username").getAsString()
                : fm == 7 ? "****" + a.ach.get("AccountNumber").getAsString() : a.univ.get("UnivCardName").getAsString());
        t.addProperty("Charge", round2(amount));
        t.addProperty("CurrencySymbol", sys("currencySymbol"));
        t.addProperty("CurrentBalance", a.balance);
        t.addProperty("Id", next());
        t.addProperty("Description", what);
        t.addProperty("PaymentMethod", String.valueOf(fm));
        t.addProperty("IsPending", fm == 7);
        if (fm == 7) a.ach.addProperty("HasPendingPayment", true);
        t.addProperty("accountId", a.id);
        topups.add(t);
        return p;
    }

    final List<JsonObject> topups = new ArrayList<>();

    /** Gives back a validated amount to where the session was paid from. */
    void refund(Account a, Session s, double amount) {
        if (s.method == 1) a.balance = round2(a.balance + amount);
        record(a, "refund", s.tokenId, -amount, "Validation for session " + s.id);
    }

    /** A 3-D Secure nonce, when given, must be one the verification page issued; it is used once. */
    boolean nonceOk(String nonce, boolean required) {
        if (nonce == null || nonce.isEmpty() || "null".equals(nonce)) return !required;
        return nonces.remove(nonce) != null;
    }

    boolean threeDS() { return seed.getAsJsonObject("sysInfo").get("enable3DS").getAsInt() == 1; }

    // ---- cities and zones

    JsonObject city(int id) {
        for (JsonElement e : seed.getAsJsonArray("cities")) if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    String cityName(int id) { JsonObject c = city(id); return c == null ? "" : c.get("name").getAsString(); }

    JsonObject zone(int code) {
        for (JsonElement c : seed.getAsJsonArray("cities"))
            for (JsonElement z : c.getAsJsonObject().getAsJsonArray("zones"))
                if (z.getAsJsonObject().get("code").getAsInt() == code) return z.getAsJsonObject();
        return null;
    }

    int cityOfZone(int code) {
        for (JsonElement c : seed.getAsJsonArray("cities"))
            for (JsonElement z : c.getAsJsonObject().getAsJsonArray("zones"))
                if (z.getAsJsonObject().get("code").getAsInt() == code) return c.getAsJsonObject().get("id").getAsInt();
        return 0;
    }

    List<JsonObject> allZones() {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement c : seed.getAsJsonArray("cities"))
            for (JsonElement z : c.getAsJsonObject().getAsJsonArray("zones")) l.add(z.getAsJsonObject());
        return l;
    }

    JsonObject zoneBySpace(String space) {
        try {
            int n = Integer.parseInt(space.trim());
            for (JsonObject z : allZones())
                if (z.has("spaceFrom") && n >= z.get("spaceFrom").getAsInt() && n <= z.get("spaceTo").getAsInt()) return z;
        } catch (Exception ignored) {
        }
        return null;
    }

    static boolean inside(JsonArray poly, double lat, double lng) {
        boolean in = false;
        for (int i = 0, j = poly.size() - 1; i < poly.size(); j = i++) {
            double yi = poly.get(i).getAsJsonArray().get(0).getAsDouble(), xi = poly.get(i).getAsJsonArray().get(1).getAsDouble();
            double yj = poly.get(j).getAsJsonArray().get(0).getAsDouble(), xj = poly.get(j).getAsJsonArray().get(1).getAsDouble();
            if ((yi > lat) != (yj > lat) && lng < (xj - xi) * (lat - yi) / (yj - yi) + xi) in = !in;
        }
        return in;
    }

    JsonObject zoneAt(double lat, double lng) {
        for (JsonObject z : allZones()) if (inside(z.getAsJsonArray("polygon"), lat, lng)) return z;
        return null;
    }

    static double[] centroid(JsonArray poly) {
        double la = 0, ln = 0;
        for (JsonElement p : poly) { la += p.getAsJsonArray().get(0).getAsDouble(); ln += p.getAsJsonArray().get(1).getAsDouble(); }
        return new double[]{la / poly.size(), ln / poly.size()};
    }

    static double meters(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000, dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.sqrt(h));
    }

    static boolean pretime(JsonObject zone) { String t = zone.get("parkingType").getAsString(); return t.equals("PRETIME") || t.equals("BY_SPACE"); }

    static int parkingTypeInt(JsonObject zone) {
        switch (zone.get("parkingType").getAsString()) {
            case "PRETIME": case "BY_SPACE": return 4;
            case "PERMIT": return 3;
            case "OFF_STREET": return 1;
            case "XAC_PARKING": return 7;
            default: return 0;
        }
    }

    /** Price of minutes in a zone: rates are used in index order, each covering its duration (as the app's own price display). */
    static double cost(JsonObject zone, int minutes) {
        List<JsonObject> rates = new ArrayList<>();
        for (JsonElement e : zone.getAsJsonArray("rates")) rates.add(e.getAsJsonObject());
        rates.sort((x, y) -> x.get("index").getAsInt() - y.get("index").getAsInt());
        boolean pre = pretime(zone);
        double total = 0;
        int covered = 0;
        for (JsonObject r : rates) {
            int dur = r.get("duration").getAsInt(), cu = r.get("charge_unit").getAsInt(), lim = r.get("parkingLimitMin").getAsInt();
            int dcp = r.get("durationChargePrice").getAsInt() == 0 ? dur : r.get("durationChargePrice").getAsInt();
            double ppu = r.get("price_per_unit").getAsDouble();
            int left = Math.max(0, minutes - covered);
            if (pre) {
                int step = Math.max(1, cu / 60);
                total += Math.ceil(Math.min(dur, Math.max(left, lim)) / (double) step) * ppu;
            } else if (dur == lim) {
                total += ppu;
            } else if (lim > 0 && dur > lim) {
                total += (double) cu * ppu * Math.min(Math.max(left - lim, 0), dur - lim) / dcp;
            } else {
                total += (double) cu * ppu * Math.min(left, dur) / dcp;
            }
            covered += dur;
            if (covered >= minutes) break;
        }
        return round2(total);
    }

    static int maxMinutes(JsonObject zone) {
        int m = 0;
        for (JsonElement e : zone.getAsJsonArray("rates")) m += e.getAsJsonObject().get("duration").getAsInt();
        return zone.has("parkingLimit") ? Math.min(m, zone.get("parkingLimit").getAsInt()) : m;
    }

    double fee() { return seed.get("convenienceFee").getAsDouble(); }

    /** The running session of a plate; timed sessions end at their end time, open ones at the zone's longest stay. */
    Session activeSession(String plate) {
        for (Session s : sessions) if (s.active && s.plate.equalsIgnoreCase(plate)) {
            if (!s.open && s.end <= now()) s.active = false;
            else if (s.open && now() >= s.start + maxMinutes(zone(s.zone)) * 60L) { stop(accounts.get(s.accountId), s); s.active = false; }
            else return s;
        }
        return null;
    }

    /** Ends a session now; an open (pay-on-stop) session is charged for the minutes used. */
    Pay stop(Account a, Session s) {
        long end = Math.min(now(), s.open ? s.start + maxMinutes(zone(s.zone)) * 60L : s.end);
        if (s.open) {
            int minutes = (int) Math.max(1, Math.min(maxMinutes(zone(s.zone)), Math.ceil((end - s.start) / 60.0)));
            double c = cost(zone(s.zone), minutes);
            s.validated = Math.min(s.validated, c);
            Pay p = pay(a, s.method, s.tokenId, Math.max(0, c - s.validated) + s.fee, "Parking session " + s.id);
            if (!p.ok()) return p;
            s.charged = c;
        }
        s.end = end;
        s.active = false;
        return new Pay(1, "");
    }

    // ---- permits

    JsonObject permitDef(int id) {
        for (JsonElement e : seed.getAsJsonArray("permitDefs")) if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    /** amount, convFee, total and vat for a permit from its dates (seconds): days, or 30-day months for "M"/"N" units. */
    static double[] permitRate(JsonObject def, long from, long to) {
        String u = def.get("period_units").getAsString();
        long units = (u.equals("M") || u.equals("N")) ? Math.round((to - from) / 86400.0 / 30.0) : (to + 60 - from) / 86400;
        if (units <= 0) units = 1;
        double amount = def.get("price").getAsDouble() * units;
        double fee = def.get("isConvenience_fee_percent").getAsBoolean() ? amount * def.get("convenience_fee_percent").getAsDouble()
                : units * def.get("permit_convenience_fee").getAsDouble();
        return new double[]{round2(amount), round2(fee), round2(amount + fee), 0};
    }

    PermitRequest request(Account a, int defId) {
        for (PermitRequest r : requests.values()) if (r.accountId == a.id && r.defId == defId) return r;
        return null;
    }

    boolean overlaps(String plate, int defId, long from, long to, int exceptId) {
        for (Reservation r : permits)
            if (r.PermitId != exceptId && r.PermitDefId == defId && plate != null && plate.equalsIgnoreCase(r.PlateNumber) && r.Start < to && from < r.End) return true;
        return false;
    }

    Reservation permit(Account a, int id) {
        for (Reservation r : permits) if (r.PermitId == id && r.accountId == a.id) return r;
        return null;
    }

    List<String> plates(Account a) {
        List<String> l = new ArrayList<>();
        for (Car c : a.cars) l.add(c.car_no.toUpperCase());
        return l;
    }
}
