// Stand-in for the app's parking server: one handler per service that PangoServices (and the app's web views) call,
// computing each answer from the request and the Store state.
package backend;

import static backend.Backend.Fail;
import static backend.Backend.Raw;
import static backend.Backend.Req;
import static backend.Backend.arr;
import static backend.Backend.esc;
import static backend.Backend.goTo;
import static backend.Backend.o;
import static backend.Backend.page;

import backend.Store.Account;
import backend.Store.Car;
import backend.Store.Card;
import backend.Store.Pay;
import backend.Store.PermitRequest;
import backend.Store.Reservation;
import backend.Store.Session;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Api {

    private final Backend b;
    private final Store st;

    private Api(Backend b) { this.b = b; this.st = b.store; }

    static Api register(Backend b) { Api a = new Api(b); a.routes(); return a; }

    static Fail fail(String msg) { return new Fail(500, 500, msg); }
    static Fail fail(Pay p) { return new Fail(500, p.status == 109 ? 109 : 500, p.message); }
    static JsonObject generic(int status, String msg) { return o("status", status, "message", msg); }
    static String digits(String s) { return s == null ? "" : s.replaceAll("\\D", ""); }
    String money(double v) { return st.sys("currencySymbol") + String.format("%.2f", v); }
    static String day(long sec) { return Instant.ofEpochSecond(sec).atZone(ZoneId.systemDefault()).toLocalDate().toString(); }

    void mail(String to, String subject, String body) {
        if (to == null || !to.contains("@")) throw fail("Please enter a valid e-mail address.");
        st.outbox.add(o("to", to, "subject", subject, "body", body, "time", Store.now()));
    }

    private void routes() {
        accounts();
        data();
        payments();
        parking();
        permits();
        ticketsAndCoupons();
        pages();
    }

    // ================================================================= accounts

    JsonObject emptyInfo(Account a, Object... kv) {
        JsonObject j = o("Id", 0, "AccountId", 0, "Active", false);
        for (int i = 0; i < kv.length; i += 2) j.add((String) kv[i], Backend.el(kv[i + 1]));
        return j;
    }

    JsonObject sysInfo(Account a) { JsonObject s = st.seed.getAsJsonObject("sysInfo").deepCopy(); a.sys.entrySet().forEach(e -> s.add(e.getKey(), e.getValue())); return s; }

    /** AES as the app's utils.AES decrypts it: key = SHA-256 of the key text, ECB, PKCS5, Base64. */
    static String aes(String key, String text) throws Exception {
        javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(java.security.MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES"));
        return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    boolean canPay(Account a) { return st.card(a, 0) != null || a.wallet != null || Store.active(a.univ); }

    JsonObject user(Req r, Account a, String token) {
        Card def = st.card(a, 0);
        JsonObject center = st.seed.getAsJsonObject("center");
        JsonArray cars = new JsonArray();
        for (Car c : a.cars) cars.add(carStatus(a, c, st.activeSession(c.car_no)));
        JsonArray settings = new JsonArray();
        a.settings.forEach((k, v) -> settings.add(o("k", k, "v", v)));
        settings.add(o("k", "showPayingTickets", "v", unpaidTickets(a).isEmpty() ? "0" : "1"));
        JsonArray permits = new JsonArray();
        for (Reservation p : st.permits)
            if (p.accountId == a.id && p.End > Store.now())
                permits.add(o("permit_id", p.PermitId, "permit_name", p.PermitName, "permit_type", p.Type, "start_time", p.Start, "end_time", p.End,
                        "authRenew", p.AutoRenew ? 1 : 0, "isSupportAutoRenew", st.permitDef(p.PermitDefId).get("auto_renew").getAsInt(), "isReadOnly", false, "content", p.QRCode));
        JsonArray canPayCities = new JsonArray();
        for (JsonElement c : st.seed.getAsJsonArray("cities"))
            canPayCities.add(o("cityId", c.getAsJsonObject().get("id").getAsInt(), "canPayTickets", c.getAsJsonObject().get("canPayTickets").getAsInt()));
        JsonObject premium = st.seed.getAsJsonObject("premium");
        JsonObject u = o("token", token, "account_id", a.id, "account_num", a.num, "first_name", a.first, "last_name", a.last, "email", a.email,
                "phoneNumber", a.phone, "prefix", a.prefix, "zip_code", a.zip, "address", a.address, "city", a.city, "state", a.state, "country", "US",
                "balance", a.balance, "baseURL", "", "baseUrlAvailability", r.base, "isBusiness", a.business,
                "canPark", canPay(a) ? 1 : -4, "canParkToken", def == null ? 0 : def.tokenId,
                "cannotParkMessage", canPay(a) ? "" : "Add a payment method to start parking.",
                "last_4_digits", def == null ? "" : def.last_4_digits, "expiry_date", def == null ? "" : def.expiry_date,
                "carsStatus", cars, "hasCars", !a.cars.isEmpty(), "driverInformation", arr(a.drivers), "contact_id", a.num, "web_user_id", a.id,
                "hasReminderService", a.reminder, "isFirstTime", a.isFirstTime, "isRegistrationFinished", !a.first.isEmpty() || !a.email.isEmpty(),
                "permits", permits, "prepaid_card_id", a.wallet == null ? "" : a.wallet.get("Id").getAsString(), "prepaid_status", a.wallet == null ? 0 : 1,
                "prepaid_expiry", "", "reminderServicePrice", st.seed.get("reminderPrice").getAsDouble(), "restrictions", new JsonArray(), "settings", settings,
                "sysInformation", sysInfo(a), "defaultPaymentMethod", a.defaultPaymentMethod,
                "numberOfDaysForSaveTrial", premium.get("trialDays").getAsInt(), "pangoSaveServicePrice", premium.get("price").getAsDouble(),
                "payingTickets", o("citiesList", canPayCities, "lastTimeParkingCityId", "", "msgCityNotAllowed", "Tickets of this city cannot be paid in the app.",
                        "msgPayingTicket", "Pay your parking tickets in the app.", "msgUserTicketNotFound", "No tickets were found for your vehicles.",
                        "msgPayingCancelViolation", "You can cancel this violation by paying the fee."),
                "walletPackage", st.seed.getAsJsonArray("walletPackages"), "ccInfo", arr(a.cards),
                "lat", center.get("lat").getAsString(), "lng", center.get("lng").getAsString(),
                "walletInfo", a.wallet != null ? a.wallet : emptyInfo(a, "Amount", 0, "AutoRecharge", false, "PaymentMethod", 0, "TokenId", 0, "Message", "", "ActiveFrom", "", "ActiveTo", ""),
                "paypalInfo", a.paypal != null ? a.paypal : emptyInfo(a, "email", "", "nonce", "", "paypalToken", ""),
                "venmoInfo", a.venmo != null ? a.venmo : emptyInfo(a, "username", "", "nonce", "", "venmoToken", ""),
                "ACHInfo", a.ach != null ? a.ach : emptyInfo(a, "AllowPurchase", false, "HasPendingPayment", false, "FirstName", "", "LastName", "", "AccountNumber", ""),
                "univCardInfo", a.univ != null ? a.univ : emptyInfo(a, "SessionKey", "", "UnivCardName", "", "UnivCardType", 0),
                "googlePayInfo", emptyInfo(a, "Token", "", "description", "", "nonce", ""));
        if (a.business) {
            Account twin = st.byPhone(a.fullPhone(), false);
            u.add("businessInfo", o("firstBusinessName", a.businessName, "lastBusinessName", "", "urlImage", "", "myAccount", 1, "paymentMethod", 1, "vehicles", 1,
                    "parkingSession", 1, "myReservation", 1, "purchaseReservation", 1, "pangoExtras", 1, "parkingTickets", 1, "save", 1, "additionalDrivers", 1,
                    "settings", 1, "Id", a.id, "map", 1, "pId", twin == null ? 0 : twin.id, "isAdmin", true, "inbox", 1));
            a.businessInfo.entrySet().forEach(e -> u.getAsJsonObject("businessInfo").add(e.getKey(), e.getValue()));
        }
        return u;
    }

    /** The account a phone registers into: the one asked for when it belongs to that phone, else its personal account. */
    Account accountFor(String full, int accountId, boolean business) {
        Account a = accountId > 0 ? st.accounts.get(accountId) : null;
        if (a != null && (a.deleted || !a.fullPhone().equals(full))) a = null;
        if (a == null) a = st.byPhone(full, business);
        if (a == null && business) a = st.byPhone(full, false);
        return a;
    }

    private void accounts() {
        b.route("PUT", "/SignupWithPhone", false, r -> {
            String full = digits(r.s("prefix") + r.s("phoneNumber"));
            if (digits(r.s("phoneNumber")).length() < 6) throw fail("Please enter a valid phone number.");
            Account a = accountFor(full, r.i("accountId"), false);
            String code = st.newCode(full);
            System.out.println("SMS code for +" + digits(r.s("prefix")) + " " + digits(r.s("phoneNumber")) + ": " + code);
            st.sms.add(o("to", full, "text", "Your verification code is " + code));
            return o("account_id", a == null ? 0 : a.id, "prefix", r.s("prefix"), "phoneNumber", r.s("phoneNumber"), "first_name", a == null ? "" : a.first,
                    "isBusiness", a != null && a.business, "baseURL", "");
        });
        b.route("PUT", "/codeValidationWithPhoneAndType", false, r -> {
            String full = digits(r.s("prefix") + r.s("phone"));
            String expected = st.codes.get(full);
            if (expected == null || !expected.equals(r.s("code").trim())) throw fail("The code is not correct.");
            st.codes.remove(full);
            Account a = accountFor(full, r.i("accountId"), r.b("isBusiness"));
            if (a == null) {
                if (r.s("firstName").isEmpty() || !r.s("email").contains("@")) throw fail("Please fill in your name and e-mail.");
                if (st.byEmail(r.s("email")) != null) throw fail("This e-mail is already used by another account.");
                a = st.newAccount(digits(r.s("prefix")), digits(r.s("phone")), false);
                a.first = r.s("firstName");
                a.last = r.s("lastName");
                a.email = r.s("email");
                a.zip = r.s("zipCode");
            }
            if (r.has("devicetoken")) a.deviceToken = r.s("devicetoken");
            return user(r, a, st.issueToken(a));
        });
        b.route("PUT", "/loginWithPhoneAndType", true, r -> {
            r.acc.settings.put("last_login_app_version", r.s("appVer"));
            if (r.has("devicetoken")) r.acc.deviceToken = r.s("devicetoken");
            return user(r, r.acc, r.token);
        });
        b.route("PUT", "/loginEmail", false, r -> {
            Account a = st.byEmail(r.s("email"));
            if (a == null || a.pswd == null || !a.pswd.equals(r.s("pswd"))) throw fail("Wrong e-mail or password.");
            return user(r, a, st.issueToken(a));
        });
        b.route("PUT", "/signUpEmail", false, r -> {
            if (!r.s("email").contains("@") || r.s("pswd").isEmpty()) return generic(-1, "Please enter an e-mail and a password.");
            if (st.byEmail(r.s("email")) != null) return generic(-1, "An account with this e-mail already exists.");
            Account a = st.byPhone(digits(r.s("phoneNumber")), false);
            if (a == null || !a.email.isEmpty()) a = st.newAccount("", digits(r.s("phoneNumber")), false);
            a.email = r.s("email");
            a.pswd = r.s("pswd");
            a.first = r.s("firstName");
            a.last = r.s("lastName");
            a.zip = r.s("zipCode");
            mail(a.email, "Welcome", "Your account was created. Sign in with " + a.email + ".");
            return generic(1, "Your account was created. You can sign in now.");
        });
        b.route("PUT", "/signUpSocial", false, r -> {
            if (!r.s("email").contains("@") || r.s("emailHash").isEmpty()) throw fail("The sign-in did not return an e-mail.");
            Account a = st.byEmail(r.s("email"));
            if (a == null) {
                a = st.newAccount("", "", false);
                a.email = r.s("email");
                a.first = r.s("firstName");
                a.last = r.s("lastName");
                a.address = r.s("address");
                a.city = r.s("city");
                a.zip = r.s("zipCode");
            }
            return user(r, a, st.issueToken(a));
        });
        b.route("PUT", "/forgotPasswd", false, r -> {
            Account a = st.byEmail(r.s("email"));
            if (a == null) return generic(-1, "No account uses this e-mail.");
            mail(a.email, "Password reset", "Reset your password: " + r.base + "/info/reset?key=" + Store.token());
            return generic(1, "We sent you an e-mail to reset your password.");
        });
        b.route("PUT", "/checkBusinessAccount", false, r -> {
            String full = digits(r.s("prefix") + r.s("phoneNumber"));
            Account p = st.byPhone(full, false), bz = st.byPhone(full, true);
            return o("hasBusiness", bz != null, "personalAccount", p == null ? 0 : p.id, "businessAccount", bz == null ? 0 : bz.id, "status", 1, "message", "");
        });
        b.route("PUT", "/loginBetweenAccounts", true, r -> {
            Account t = st.accounts.get(r.i("accountId"));
            if (t == null || t.deleted || !t.fullPhone().equals(r.acc.fullPhone()) || t == r.acc) throw fail("This account is not available.");
            return user(r, t, st.issueToken(t));
        });
        b.route("PUT", "/createAccount", true, r -> {
            if (!r.acc.business) throw fail("You already have a personal account.");
            if (st.byPhone(r.acc.fullPhone(), false) != null) throw fail("A personal account already exists for this phone.");
            if (r.s("firstName").isEmpty() || !r.s("email").contains("@")) throw fail("Please fill in your name and e-mail.");
            Account a = st.newAccount(r.acc.prefix, r.acc.phone, false);
            a.first = r.s("firstName");
            a.last = r.s("lastName");
            a.email = r.s("email");
            a.zip = r.s("zipCode");
            return user(r, a, st.issueToken(a));
        });
        b.route("PUT", "/deleteAccount", true, r -> {
            for (Car c : r.acc.cars) if (st.activeSession(c.car_no) != null) return generic(-1, "Please stop your active parking before closing the account.");
            r.acc.deleted = true;
            st.tokens.values().removeIf(id -> id == r.acc.id);
            return generic(1, "Your account was closed.");
        });
        b.route("PUT", "/upgradeFromOlderVersion", false, r -> {
            Account a = null;
            if (r.i("oldAuthenticationMode") == 1) a = st.byToken(r.s("oldAuthenticationValue"));
            else try {
                String[] up = new String(Base64.getDecoder().decode(r.s("oldAuthenticationValue")), StandardCharsets.UTF_8).split(":", 2);
                Account c = st.byPhone(digits(up[0]), false);
                if (c != null && c.pswd != null && c.pswd.equals(up[1])) a = c;
            } catch (Exception ignored) { }
            if (a == null) throw fail("The old credentials are not valid.");
            String code = st.newCode(a.fullPhone());
            return o("newAuthenticationMode", 0, "newAuthenticationValue", Base64.getEncoder().encodeToString((a.fullPhone() + ":" + code).getBytes(StandardCharsets.UTF_8)));
        });
        b.route("GET", "/getUserInfo", true, r -> user(r, r.acc, r.token));
        b.route("GET", "/getParkingInfo", true, r -> o("getParkingInfoResult", user(r, r.acc, r.token)));
        b.route("PUT", "/updateUserDetails", true, r -> {
            Account a = r.acc;
            if (r.has("email")) {
                Account other = st.byEmail(r.s("email"));
                if (other != null && other != a) throw fail("This e-mail is already used by another account.");
                if (!r.s("email").contains("@")) throw fail("Please enter a valid e-mail address.");
                a.email = r.s("email");
            }
            if (r.has("FirstName")) a.first = r.s("FirstName");
            if (r.has("LastName")) a.last = r.s("LastName");
            if (r.has("zipCode")) a.zip = r.s("zipCode");
            if (r.has("phoneNumber") && a.phone.isEmpty()) a.phone = digits(r.s("phoneNumber"));
            return user(r, a, r.token);
        });
        b.route("POST", "/setSettings", true, r -> {
            JsonElement s = r.get("settings");
            if (s != null && s.isJsonArray())
                for (JsonElement e : s.getAsJsonArray()) r.acc.settings.put(e.getAsJsonObject().get("k").getAsString(), e.getAsJsonObject().get("v").getAsString());
            return user(r, r.acc, r.token);
        });
        b.route("PUT", "/addDriver", true, r -> {
            String phone = digits(r.s("phone"));
            if (phone.length() < 6) throw fail("Please enter the driver's phone number.");
            for (JsonObject d : r.acc.drivers) if (d.get("phone").getAsString().equals(phone)) throw fail("This driver is already on your account.");
            r.acc.drivers.add(o("FirstName", r.s("FirstName"), "LastName", r.s("LastName"), "phone", phone, "prefix", r.acc.prefix, "email", r.s("email")));
            return user(r, r.acc, r.token);
        });
        b.route("PUT", "/UpdateDriver", true, r -> {
            JsonObject d = driver(r.acc, r.s("old_phone"));
            d.addProperty("FirstName", r.s("FirstName"));
            d.addProperty("LastName", r.s("LastName"));
            d.addProperty("email", r.s("email"));
            if (digits(r.s("new_phone")).length() >= 6 && !digits(r.s("new_phone")).equals(digits(r.s("old_phone")))) d.addProperty("phone", digits(r.s("new_phone")));
            return user(r, r.acc, r.token);
        });
        b.route("PUT", "/deleteDriver", true, r -> { r.acc.drivers.remove(driver(r.acc, r.s("Phone"))); return user(r, r.acc, r.token); });
        b.route("PUT", "/addVehicleV2", true, r -> {
            String plate = r.s("Vehicle").trim().toUpperCase();
            if (!plate.matches("[A-Z0-9 -]{2,10}")) return vehicles(r.acc, -1, "Please enter a valid plate number.");
            if (st.car(r.acc, plate) != null) return vehicles(r.acc, -1, "This vehicle is already on your account.");
            Car c = new Car();
            c.car_id = st.next();
            fillCar(c, r, plate);
            r.acc.cars.add(c);
            return vehicles(r.acc, 1, "The vehicle was added.");
        });
        b.route("PUT", "/updateVehicleV2", true, r -> {
            Car c = st.car(r.acc, r.i("carId"));
            String plate = r.s("Vehicle").trim().toUpperCase();
            if (c == null) return vehicles(r.acc, -1, "Unknown vehicle.");
            if (!plate.matches("[A-Z0-9 -]{2,10}")) return vehicles(r.acc, -1, "Please enter a valid plate number.");
            Car same = st.car(r.acc, plate);
            if (same != null && same != c) return vehicles(r.acc, -1, "This vehicle is already on your account.");
            if (!c.car_no.equals(plate) && st.activeSession(c.car_no) != null) return vehicles(r.acc, -1, "The plate cannot change while the vehicle is parked.");
            fillCar(c, r, plate);
            return vehicles(r.acc, 1, "The vehicle was updated.");
        });
        b.route("PUT", "/deleteVehicleV2", true, r -> {
            Car c = st.car(r.acc, r.i("carId"));
            if (c == null) return vehicles(r.acc, -1, "Unknown vehicle.");
            if (st.activeSession(c.car_no) != null) return vehicles(r.acc, -1, "The vehicle is parked. Stop the parking first.");
            r.acc.cars.remove(c);
            return vehicles(r.acc, 1, "The vehicle was deleted.");
        });
        b.route("PUT", "/updateAdditionalServicesV3", true, r -> {
            Account a = r.acc;
            int type = r.i("serviceType"), action = r.i("action");
            long now = Store.now();
            if (type != 0 && type != 2) return o("status", -1, "message", "Unknown service.", "startDate", "", "endDate", "");
            if (action == 0) {
                if (type == 0) { a.premiumUntil = 0; a.settings.put("pango_save_opt_in", "0"); } else a.reminder = 0;
                return o("status", type == 0 ? 0 : 1, "message", "The service was turned off.", "startDate", "", "endDate", "");
            }
            if (type == 0 && a.premiumUntil > now) return o("status", 1, "message", "The premium service is already active.", "startDate", "", "endDate", day(a.premiumUntil));
            double price = type != 0 ? st.seed.get("reminderPrice").getAsDouble() : a.wallet != null && a.wallet.get("Active").getAsBoolean()
                    ? st.seed.getAsJsonObject("sysInfo").get("LowSavePrice").getAsDouble() : st.seed.getAsJsonObject("premium").get("price").getAsDouble();
            Pay p = st.pay(a, a.defaultPaymentMethod == 1 ? 1 : 0, 0, price, type == 0 ? "Premium service" : "Reminder service");
            if (!p.ok()) return o("status", p.status, "message", p.message, "startDate", "", "endDate", "");
            if (type == 0) {
                a.premiumUntil = now + st.seed.getAsJsonObject("premium").get("days").getAsLong() * 86400;
                a.settings.put("pango_save_opt_in", "1");
                return o("status", 1, "message", "Premium service active until " + day(a.premiumUntil) + " (" + money(price) + ").", "startDate", day(now), "endDate", day(a.premiumUntil));
            }
            a.reminder = 1;
            return o("status", 1, "message", "Reminder service activated (" + money(price) + ").", "startDate", day(now), "endDate", "");
        });
    }

    JsonObject driver(Account a, String phone) {
        // The app names a driver by prefix + phone (DriverInformation.getFullePhone); the bare phone is taken too.
        for (JsonObject d : a.drivers) if (d.get("phone").getAsString().equals(digits(phone)) || (d.get("prefix").getAsString() + d.get("phone").getAsString()).equals(digits(phone))) return d;
        throw fail("Unknown driver.");
    }

    void fillCar(Car c, Req r, String plate) {
        c.car_no = plate;
        c.state = r.s("State");
        c.nickName = r.s("NickName");
        c.countryId = r.i("CountryId");
        c.vehicleType = r.i("VehicleType");
    }

    JsonObject vehicles(Account a, int status, String msg) {
        JsonArray cars = new JsonArray();
        for (Car c : a.cars) cars.add(carStatus(a, c, st.activeSession(c.car_no)));
        int unpaid = unpaidTickets(a).size();
        return o("status", status, "message", msg, "carStatus", cars, "showPayingTickets", unpaid > 0 ? 1 : 0, "unpaidParkingTickets", unpaid);
    }

    // ================================================================= reference data

    JsonArray countries(String mcc) {
        JsonArray l = new JsonArray();
        boolean matched = false;
        for (JsonElement e : st.seed.getAsJsonArray("countries")) matched |= mcc != null && e.getAsJsonObject().getAsJsonArray("mcc").contains(new JsonPrimitive(mcc));
        for (JsonElement e : st.seed.getAsJsonArray("countries")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            if (matched) c.addProperty("isDefault", c.getAsJsonArray("mcc").contains(new JsonPrimitive(mcc)));
            c.remove("mcc");
            l.add(c);
        }
        return l;
    }

    JsonArray coords(JsonArray poly) {
        JsonArray l = new JsonArray();
        int i = 0;
        for (JsonElement p : poly) l.add(o("Latitude", p.getAsJsonArray().get(0).getAsDouble(), "Longitude", p.getAsJsonArray().get(1).getAsDouble(), "Id", ++i));
        return l;
    }

    JsonArray quadrants() {
        JsonArray l = new JsonArray();
        for (JsonElement e : st.seed.getAsJsonArray("quadrants")) {
            JsonObject q = e.getAsJsonObject();
            l.add(o("Id", q.get("Id").getAsInt(), "Version", q.get("Version").getAsString(), "Coordinates", coords(q.getAsJsonArray("Coordinates"))));
        }
        return l;
    }

    JsonObject zonePolygon(JsonObject z) {
        int city = st.cityOfZone(z.get("code").getAsInt());
        String color = Store.pretime(z) ? "#2E7D32" : z.get("parkingType").getAsString().matches("OFF_STREET|XAC_PARKING") ? "#1565C0" : "#F9A825";
        return o("ZoneId", z.get("code").getAsString(), "NameZone", z.get("name").getAsString(), "ZoneCode", z.get("code").getAsString(),
                "Coordinates", coords(z.getAsJsonArray("polygon")), "CityId", String.valueOf(city), "NameCity", st.cityName(city),
                "BorderColor", color, "FilledColor", "#55" + color.substring(1), "SelectedColor", "#AA" + color.substring(1), "ParkingType", Store.parkingTypeInt(z), "HideOnPay", false);
    }

    JsonArray cityZonesXY(List<JsonObject> zones) {
        Map<Integer, JsonArray> byCity = new LinkedHashMap<>();
        for (JsonObject z : zones) byCity.computeIfAbsent(st.cityOfZone(z.get("code").getAsInt()), k -> new JsonArray()).add(zonePolygon(z));
        JsonArray l = new JsonArray();
        byCity.forEach((c, zs) -> l.add(o("CityId", String.valueOf(c), "NameCity", st.cityName(c), "Zones", zs, "Sections", new JsonArray(), "Spaces", new JsonArray())));
        return l;
    }

    /** A zone as the app's Zone model reads it; canPark tells whether this account can pay here. */
    JsonObject zoneJson(Account a, JsonObject z, String space) {
        if (z == null) {
            String msg = "No parking zone was found here.";
            return o("code", 0, "name", "", "canPark", 0, "message", msg, "resultStatus", generic(-1, msg), "rates", new JsonArray(), "polygon", new JsonArray(), "parkingType", "");
        }
        int code = z.get("code").getAsInt(), city = st.cityOfZone(code);
        double[] c = Store.centroid(z.getAsJsonArray("polygon"));
        boolean can = a == null || canPay(a);
        String msg = can ? "" : "Add a payment method to start parking.";
        JsonArray vt = st.seed.getAsJsonObject("masterData").getAsJsonArray("TypesVehicle");
        // A BY_SPACE zone looked up by one of its spaces is named by that space (the app parks "in" the zone's name).
        boolean bySpace = z.get("parkingType").getAsString().equals("BY_SPACE") && space != null && st.zoneBySpace(space) == z;
        return o("code", code, "name", bySpace ? space.trim() : z.get("name").getAsString(), "parkingType", z.get("parkingType").getAsString(), "rates", z.getAsJsonArray("rates"),
                "parkingLimit", z.get("parkingLimit").getAsInt(), "parkingLimitMin", z.get("parkingLimitMin").getAsInt(), "parkingLimitStep", z.get("parkingLimitStep").getAsInt(),
                "price_per_hour", z.get("price_per_hour").getAsDouble(), "latitude", c[0], "longtitude", c[1], "polygon", coords(z.getAsJsonArray("polygon")),
                "cityId", city, "zoneSpaceCode", space == null || space.isEmpty() ? String.valueOf(code) : space, "init_message", z.get("init_message").getAsString(),
                "alert_message", z.has("permitDef") ? "Buy a <period> <unit> permit for <car_no> in <zone_id> for <Total>?" : Store.pretime(z) ? "Park <vehicle> in <zone> for <duration>?" : "Park <vehicle> in <zone>? You pay for the time used, up to <duration>.", "isDefault", 0, "isNewParking", 1, "multipleCity", false, "allowUnivCard", a != null && Store.active(a.univ),
                "cities", arr(List.of(o("id", city, "name", st.cityName(city)))), "vehicleTypes", vt, "PaymentMethod", st.seed.getAsJsonObject("sysInfo").get("paymentOptions").getAsInt(),
                "barriers", new JsonArray(), "canPark", can ? 1 : 0, "message", msg, "resultStatus", generic(can ? 1 : -4, msg), "sectionId", 0, "permit", permitZone(z));
    }

    /** The permit sold in a PERMIT zone, as the app's PermitZone. */
    JsonObject permitZone(JsonObject z) {
        if (!z.has("permitDef")) return null;
        JsonObject d = st.permitDef(z.get("permitDef").getAsInt());
        return o("permitId", d.get("id").getAsInt(), "permitName", d.get("name").getAsString(), "price", d.get("price").getAsDouble(),
                "convenience_fee", d.get("permit_convenience_fee").getAsDouble(), "isConvenience_fee_percent", false, "convenience_fee_percent", 0,
                "period_units", d.get("period_units").getAsString(), "period_length", d.get("period_length").getAsInt(), "period_start", d.get("period_start").getAsInt(),
                "max_periods", d.get("max_periods").getAsInt(), "can_auto_renew", d.get("auto_renew").getAsInt(), "validity", d.get("validity").getAsInt(),
                "permit_type", d.get("type").getAsInt(), "locationName", z.get("name").getAsString(), "cityPermit", d.get("cityPermitName").getAsString(), "isReadOnly", false);
    }

    JsonObject cityJson(Account a, JsonObject c, boolean isDefault) {
        JsonObject j = c.deepCopy();
        JsonArray zones = new JsonArray();
        for (JsonElement z : c.getAsJsonArray("zones")) zones.add(zoneJson(a, z.getAsJsonObject(), null));
        j.add("zones", zones);
        j.addProperty("isDeafult", isDefault ? 1 : 0);
        j.remove("redsys");
        j.remove("canPayTickets");
        return j;
    }

    private void data() {
        b.route("GET", "/mandatoryUpdateV3", false, r -> String.valueOf(older(r.s("appVer"), st.seed.get("minAppVersion").getAsString())));
        b.route("GET", "/getAppDataLogin", false, r -> {
            JsonArray l = new JsonArray();
            for (JsonElement e : countries(r.s("mcc"))) {
                JsonObject c = e.getAsJsonObject();
                JsonArray phones = new JsonArray();
                for (JsonElement x : st.seed.getAsJsonArray("countries"))
                    phones.add(o("CountryPrefix", x.getAsJsonObject().get("CountryPrefix").getAsString(), "CountryCode", x.getAsJsonObject().get("CountryCode").getAsString()));
                l.add(o("countryInfo", c, "countriesPhones", phones, "BaseURL", r.base));
            }
            return o("getAppDataLoginResult", l);
        });
        b.route("GET", "/getCountriesWithGPS", false, r -> o("GetCountriesPrefixesWithGPSResult", countries(null)));
        b.route("GET", "/getCountriesEmailWithGPS", false, r -> o("GetCountriesEmailWithGPSResult", countries(null)));
        b.route("GET", "/getCountriesWithGPSGlobal", false, r -> o("GetCountriesWithGPSGlobalResult", countries(null)));
        b.route("GET", "/citiesOnlyV3_1", false, r -> {
            JsonObject nearest = null;
            double best = Double.MAX_VALUE;
            for (JsonElement e : st.seed.getAsJsonArray("cities")) {
                JsonObject c = e.getAsJsonObject();
                double m = Store.meters(r.d("lat"), r.d("lng"), c.get("Latitude").getAsDouble(), c.get("Longitude").getAsDouble());
                if (m < best) { best = m; nearest = c; }
            }
            JsonArray l = new JsonArray();
            for (JsonElement e : st.seed.getAsJsonArray("cities")) {
                JsonObject c = e.getAsJsonObject();
                boolean def = r.has("lat") ? c == nearest : c.get("isDeafult").getAsInt() == 1;
                l.add(cityJson(st.byToken(r.token), c, def));
            }
            return l;
        });
        for (String path : new String[]{"/getBasicZonesDataV3", "/getBasicZonesDataMin"})
            b.route("GET", path, false, r -> {
                JsonObject c = st.city(r.i("city"));
                if (c == null) throw fail("Unknown city.");
                List<JsonObject> zones = new ArrayList<>();
                for (JsonElement z : c.getAsJsonArray("zones"))
                    if (!r.has("mode") || z.getAsJsonObject().get("mode").getAsInt() == r.i("mode")) zones.add(z.getAsJsonObject());
                JsonArray l = new JsonArray();
                for (JsonObject z : zones) l.add(zoneJson(st.byToken(r.token), z, null));
                return l;
            });
        b.route("POST", "/getZoneCoordinates", true, r -> {
            List<JsonObject> zones = new ArrayList<>();
            for (JsonObject z : st.allZones()) if (r.i("CityId") == 0 || st.cityOfZone(z.get("code").getAsInt()) == r.i("CityId")) zones.add(z);
            return cityZonesXY(zones);
        });
        b.route("POST", "/getZoneCoordinatesByQuadrant", true, r -> {
            JsonArray poly = null;
            for (JsonElement q : st.seed.getAsJsonArray("quadrants")) if (q.getAsJsonObject().get("Id").getAsInt() == r.i("QuadrantId")) poly = q.getAsJsonObject().getAsJsonArray("Coordinates");
            if (poly == null) throw fail("Unknown quadrant.");
            List<JsonObject> zones = new ArrayList<>();
            for (JsonObject z : st.allZones()) { double[] c = Store.centroid(z.getAsJsonArray("polygon")); if (Store.inside(poly, c[0], c[1])) zones.add(z); }
            return cityZonesXY(zones);
        });
        b.route("GET", "/getQuadrants", false, r -> quadrants());
        b.route("GET", "/getMasterData", false, r -> {
            JsonObject m = st.seed.getAsJsonObject("masterData").deepCopy();
            m.add("Quadrant", quadrants());
            JsonArray pay = new JsonArray();
            for (JsonElement c : st.seed.getAsJsonArray("cities"))
                pay.add(o("cityId", c.getAsJsonObject().get("id").getAsInt(), "canPayTickets", c.getAsJsonObject().get("canPayTickets").getAsInt()));
            m.add("CitiesCanPayTickets", pay);
            return m;
        });
        b.route("GET", "/getAccountSummaryInformation", true, r -> {
            Account a = r.acc;
            long monthStart = LocalDate.now().withDayOfMonth(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
            double charge = 0;
            for (JsonObject c : st.ledger)
                if (c.get("accountId").getAsInt() == a.id && c.get("time").getAsLong() >= monthStart && !c.get("what").getAsString().startsWith("Wallet funding")) charge += c.get("amount").getAsDouble();
            int minutes = 0, qr = 0, unseen = 0;
            for (Session s : st.sessions)
                if (s.accountId == a.id) {
                    if (s.start >= monthStart) minutes += (int) ((Math.min(Store.now(), s.end) - s.start) / 60);
                    if (s.active && s.ticketId > 0) qr++;
                    if (!s.active) unseen++;
                }
            int unread = 0;
            for (JsonObject m : a.inbox) if (!m.get("read").getAsBoolean()) unread++;
            return o("monthlyCharge", Store.round2(charge), "monthlyMinutes", minutes, "unreadMessages", unread, "unseenParkingSessions", unseen - seen(a),
                    "unpaidParkingTickets", unpaidTickets(a).size(), "balance", a.balance, "qrParkedVehicles", qr);
        });
        b.route("GET", "/getInboxMessages", true, r -> {
            Map<String, JsonArray> days = new LinkedHashMap<>();
            List<JsonObject> msgs = new ArrayList<>(r.acc.inbox);
            msgs.sort((x, y) -> Long.compare(y.get("sent_time").getAsLong(), x.get("sent_time").getAsLong()));
            for (JsonObject m : msgs) {
                m.addProperty("read", true);
                days.computeIfAbsent(day(m.get("sent_time").getAsLong()), k -> new JsonArray())
                        .add(o("message", m.get("message").getAsString(), "message_id", m.get("message_id").getAsInt(), "sent_time", m.get("sent_time").getAsLong()));
            }
            JsonArray l = new JsonArray();
            days.forEach((d, ms) -> l.add(o("date", LocalDate.parse(d).atStartOfDay(ZoneId.systemDefault()).toEpochSecond() * 1000, "messages", ms)));
            return l;
        });
        b.route("PUT", "/registerEventActivity", true, r -> { st.events.add(o("kind", "event", "accountId", r.acc.id, "eventId", r.i("eventId"), "json", r.s("json"))); return generic(1, ""); });
        b.route("PUT", "/registerPushNotificationResponse", true, r -> { st.events.add(o("kind", "push", "accountId", r.acc.id, "pushId", r.s("pushId"), "value", r.s("value"))); return generic(1, ""); });
        b.route("PUT", "/updateUserRating", true, r -> {
            if (r.i("starLevel") < 1 || r.i("starLevel") > 5) return generic(-1, "The rating must be 1 to 5.");
            st.events.add(o("kind", "rating", "accountId", r.acc.id, "starLevel", r.i("starLevel"), "description", r.s("description")));
            return generic(1, "Thank you for your rating.");
        });
        b.route("PUT", "/sendSMSType", true, r -> {
            String to = digits(r.s("MobileNumber"));
            if (to.length() < 6) throw fail("Please enter a valid phone number.");
            String text = "[" + r.i("TypeSMS") + "] " + String.join(" ", r.s("Param1"), r.s("Param2"), r.s("Param3")).trim();
            st.sms.add(o("to", to, "text", text, "sendDate", r.s("SendDate")));
            System.out.println("SMS to " + to + ": " + text);
            return "SMS sent to " + to;
        });
        // Encrypted with the key text the app's AWSKeys.parse decrypts with.
        b.route("GET", "/GetAWSKeys", true, r -> aes("REPLACE_WITH_KEY", o("AWSAccessKey", "AKSTANDIN" + Store.token().substring(0, 11).toUpperCase(), "AWSSecretKey", Store.token() + Store.token()).toString()));
        b.route("GET", "/getInvoiceMexData", true, r -> r.acc.invoice != null ? r.acc.invoice : o("Email", "", "Name", "", "RFC", "", "ZipCode", "", "MonthlyActive", false));
        b.route("PUT", "/addOrUpdateInvoiceMexData", true, r -> {
            if (!r.s("RFC").toUpperCase().matches("[A-Z&Ñ]{3,4}\\d{6}[A-Z0-9]{3}")) return generic(-1, "The RFC is not valid.");
            if (!r.s("email").contains("@")) return generic(-1, "Please enter a valid e-mail address.");
            r.acc.invoice = o("Email", r.s("email"), "Name", r.s("name"), "RFC", r.s("RFC").toUpperCase(), "ZipCode", r.s("zipCode"), "MonthlyActive", r.b("active"));
            return generic(1, "Your invoice data was saved.");
        });
        b.prefix("/parking/availability/api/v1/city/location/lat/", r -> {
            String[] p = r.path.substring("/parking/availability/api/v1/city/location/lat/".length()).split("/");
            if (p.length < 3 || !p[1].equals("lon")) throw new Fail(404, 404, "Bad location");
            return availability(Double.parseDouble(p[0]), Double.parseDouble(p[2]));
        });
    }

    private final Map<Integer, Integer> seenSessions = new LinkedHashMap<>();
    int seen(Account a) { return seenSessions.getOrDefault(a.id, 0); }

    static boolean older(String ver, String min) {
        String[] v = ver.split("\\."), m = min.split("\\.");
        for (int i = 0; i < Math.max(v.length, m.length); i++) {
            int x = i < v.length ? parse(v[i]) : 0, y = i < m.length ? parse(m[i]) : 0;
            if (x != y) return x < y;
        }
        return false;
    }

    static int parse(String s) { try { return Integer.parseInt(s.replaceAll("\\D.*", "")); } catch (Exception e) { return 0; } }

    JsonArray availability(double lat, double lng) {
        JsonArray l = new JsonArray();
        for (JsonElement e : st.seed.getAsJsonArray("cities")) {
            JsonObject c = e.getAsJsonObject();
            if (!c.get("availability").getAsBoolean() || Store.meters(lat, lng, c.get("Latitude").getAsDouble(), c.get("Longitude").getAsDouble()) > c.get("radius").getAsDouble()) continue;
            JsonArray zones = new JsonArray();
            for (JsonElement ze : c.getAsJsonArray("zones")) {
                JsonObject z = ze.getAsJsonObject();
                int code = z.get("code").getAsInt(), spots = z.get("capacity").getAsInt(), used = 0, soon = 0;
                for (Session s : st.sessions)
                    if (s.zone == code && st.activeSession(s.plate) == s) { used++; if (!s.open && s.end - Store.now() < 900) soon++; }
                double ratio = spots == 0 ? 1 : used / (double) spots;
                String color = ratio < 0.5 ? "#4CAF50" : ratio < 0.85 ? "#FFC107" : "#F44336";
                double[] ctr = Store.centroid(z.getAsJsonArray("polygon"));
                JsonArray pts = new JsonArray();
                for (JsonElement p : z.getAsJsonArray("polygon")) pts.add(p);
                zones.add(o("id", code, "location", o("lat", ctr[0], "lon", ctr[1]), "spots", spots, "spotsActives", used, "free", Math.max(0, spots - used),
                        "freeSoon", soon, "occupancy", o("color", color, "message", Math.max(0, spots - used) + " of " + spots + " free", "selected", "#FF" + color.substring(1)),
                        "lines", arr(List.of(o("points", pts, "stroke", 3)))));
            }
            l.add(o("id", c.get("id").getAsInt(), "name", c.get("name").getAsString(), "location", o("lat", c.get("Latitude").getAsDouble(), "lon", c.get("Longitude").getAsDouble()),
                    "sectionEnabled", false, "spaceEnabled", false, "stroke", 3, "zones", zones, "availTypes", arr(List.of("Lot", "Street"))));
        }
        return l;
    }

    // ================================================================= payment methods

    Card cardOf(Account a, int tokenId) {
        for (Card c : a.cards) if (c.tokenId == tokenId) return c;
        throw fail("Unknown card.");
    }

    JsonObject walletInfoOr(Account a) { return a.wallet != null ? a.wallet : emptyInfo(a, "Amount", 0, "AutoRecharge", false, "PaymentMethod", 0, "TokenId", 0); }

    /** A wallet funded by a removed source keeps its balance but can no longer recharge. */
    void unfund(Account a, int method, int id) {
        if (a.wallet != null && a.wallet.get("PaymentMethod").getAsInt() == method && a.wallet.get("TokenId").getAsInt() == id) {
            a.wallet.addProperty("PaymentMethod", 0);
            a.wallet.addProperty("TokenId", 0);
            a.wallet.addProperty("AutoRecharge", false);
        }
    }

    boolean fundingOk(Account a, int method, int tokenId) {
        switch (method) {
            case 1: return st.card(a, tokenId) != null && tokenId > 0;
            case 2: return Store.active(a.paypal);
            case 3: return Store.active(a.venmo);
            case 7: return Store.active(a.ach);
            default: return false;
        }
    }

    private void payments() {
        b.route("PUT", "/addOrUpdateCreditCardDetailsWithCVV", true, r -> {
            Account a = r.acc;
            Card c = r.i("tokenId") > 0 ? cardOf(a, r.i("tokenId")) : null;
            String number = digits(r.s("cc_number"));
            boolean newNumber = c == null || (number.length() >= 12 && !r.s("cc_number").contains("*"));
            if (newNumber && !Store.luhn(number)) throw fail("The card number is not valid.");
            if (Store.expired(r.s("expiry_date"))) throw fail("The expiration date is not valid.");
            if (newNumber && !r.s("cvv").matches("\\d{3,4}")) throw fail("The CVV is not valid.");
            if (!st.nonceOk(r.s("authNonce"), st.threeDS() && st.seed.getAsJsonObject("sysInfo").get("enable3DSVerifyCC").getAsInt() == 1)) throw fail("The card could not be verified.");
            if (c == null) {
                if (a.cards.size() >= st.seed.getAsJsonObject("sysInfo").get("MaxCC").getAsInt()) throw fail("You cannot add more cards.");
                c = new Card();
                c.tokenId = st.next();
                c.account_id = a.id;
                c.isDefault = st.card(a, 0) == null;
                c.token = "card_" + Store.token();
                a.cards.add(c);
            }
            if (newNumber) { c.last_4_digits = number.substring(number.length() - 4); c.tokenizedCard = "tok_" + Store.token(); }
            c.first_name = r.s("first_name");
            c.last_name = r.s("last_name");
            c.expiry_date = r.s("expiry_date");
            c.zip_code = r.s("zip_code");
            c.address = r.s("address");
            c.city = r.s("city");
            c.country = r.s("country");
            c.state = r.s("state");
            c.email = r.s("email");
            c.nickname = r.s("nickname");
            c.active = true;
            return user(r, a, r.token);
        });
        for (String path : new String[]{"/processPaymentAddOrUpdateCCWith3DSMethod", "/processPaymentAddOrUpdateCC"})
            b.route("PUT", path, true, r -> {
                JsonObject p = authorized(r, r.has("paymTransId") ? r.i("paymTransId") : r.i("id"), "card");
                Card c = cardOf(r.acc, p.getAsJsonObject("params").get("tokenId").getAsInt());
                c.active = true;
                return user(r, r.acc, r.token);
            });
        b.route("PUT", "/getCCInfo", true, r -> {
            Card c = cardOf(r.acc, r.i("tokenId"));
            if (c.tokenizedCard == null) c.tokenizedCard = "tok_" + Store.token();
            return c;
        });
        b.route("PUT", "/tokenizeCard", true, r -> {
            Card c = cardOf(r.acc, r.i("tokenId"));
            c.tokenizedCard = "tok_" + Store.token();
            return generic(1, c.tokenizedCard);
        });
        b.route("PUT", "/deleteCreditCard", true, r -> {
            Card c = cardOf(r.acc, r.i("tokenId"));
            for (Session s : st.sessions) if (s.accountId == r.acc.id && s.method == 0 && s.tokenId == c.tokenId && st.activeSession(s.plate) == s)
                return o("status", -1, "message", "This card pays an active parking session.", "isDefault", c.isDefault, "userInfo", user(r, r.acc, r.token));
            r.acc.cards.remove(c);
            unfund(r.acc, 1, c.tokenId);
            if (c.isDefault && !r.acc.cards.isEmpty()) r.acc.cards.get(0).isDefault = true;
            return o("status", 1, "message", "The card was deleted.", "isDefault", c.isDefault, "userInfo", user(r, r.acc, r.token));
        });
        b.route("PUT", "/updatePaymentMethod", true, r -> {
            int m = r.i("chargeMethod");
            if (m == 0) {
                Card c = cardOf(r.acc, r.i("tokenId"));
                for (Card x : r.acc.cards) x.isDefault = x == c;
            } else if (m == 1 && r.acc.wallet == null) return generic(-1, "Open a wallet first.");
            else if (m != 1 && m != 6) return generic(-1, "This payment method cannot be the default.");
            else if (m == 6 && !Store.active(r.acc.univ)) return generic(-1, "Link a university card first.");
            r.acc.defaultPaymentMethod = m;
            return generic(1, "Your default payment method was updated.");
        });
        b.route("PUT", "/addOrUpdateWalletInfoV2", true, r -> {
            Account a = r.acc;
            JsonObject w = r.body.has("walletInfo") ? r.body.getAsJsonObject("walletInfo") : new JsonObject();
            int fm = w.has("PaymentMethod") ? w.get("PaymentMethod").getAsInt() : 0, token = w.has("TokenId") ? w.get("TokenId").getAsInt() : 0;
            double amount = w.has("Amount") ? w.get("Amount").getAsDouble() : 0;
            if (!w.has("AccountId") || w.get("AccountId").getAsInt() != a.id) return o("status", -1, "message", "Wrong account.", "id", 0);
            if (!fundingOk(a, fm, token)) return o("status", -1, "message", "Please choose a funding source for the wallet.", "id", 0);
            String nonce = w.has("AuthNonce") && !w.get("AuthNonce").isJsonNull() ? w.get("AuthNonce").getAsString() : "";
            if (!st.nonceOk(nonce, st.threeDS() && fm == 1 && a.wallet == null)) return o("status", -1, "message", "3-D Secure authentication failed.", "id", 0);
            boolean opening = a.wallet == null;
            JsonObject prev = a.wallet;
            if (opening) a.wallet = o("AccountId", a.id, "Active", true, "ActiveFrom", day(Store.now()), "ActiveTo", "", "Id", st.next(), "Message", "");
            a.wallet.addProperty("Amount", amount);
            a.wallet.addProperty("AutoRecharge", w.has("AutoRecharge") && w.get("AutoRecharge").getAsBoolean() && fm != 7);
            a.wallet.addProperty("PaymentMethod", fm);
            a.wallet.addProperty("TokenId", token);
            a.wallet.addProperty("Active", !w.has("Active") || w.get("Active").getAsBoolean() || opening);
            if (opening) {
                double min = st.seed.getAsJsonObject("sysInfo").get("minPrepaidAmount").getAsDouble();
                Pay p = amount < min ? new Pay(-1, "The first deposit must be at least " + money(min) + ".") : st.fund(a, amount, "Wallet opening deposit");
                if (!p.ok()) { a.wallet = prev; return o("status", -1, "message", p.message, "id", 0); }
            }
            return o("status", 1, "message", opening ? "Your wallet is open. Balance: " + money(a.balance) : "Your wallet settings were saved.", "id", a.wallet.get("Id").getAsInt(),
                    "walletInfo", a.wallet, "balance", a.balance);
        });
        b.route("PUT", "/prepaidTopUp", true, r -> {
            Account a = r.acc;
            if (a.wallet == null) return o("status", -1, "message", "Open a wallet first.", "balance", a.balance);
            JsonObject sys = st.seed.getAsJsonObject("sysInfo");
            double amount = r.d("amount");
            if (amount < sys.get("minPrepaidAmount").getAsDouble() || amount > sys.get("maxPrepaidAmount").getAsDouble())
                return o("status", -1, "message", "The amount must be between " + money(sys.get("minPrepaidAmount").getAsDouble()) + " and " + money(sys.get("maxPrepaidAmount").getAsDouble()) + ".", "balance", a.balance);
            int fm = r.i("paymentMethod") > 0 ? r.i("paymentMethod") : a.wallet.get("PaymentMethod").getAsInt();
            if (fm != a.wallet.get("PaymentMethod").getAsInt() || !fundingOk(a, fm, a.wallet.get("TokenId").getAsInt()))
                return o("status", -1, "message", "Please choose a funding source for the wallet.", "balance", a.balance);
            if (!st.nonceOk(r.s("authNonce"), st.threeDS() && fm == 1)) return o("status", -1, "message", "3-D Secure authentication failed.", "balance", a.balance);
            Pay p = st.fund(a, amount, "Wallet top-up");
            if (!p.ok()) return o("status", -1, "message", p.message, "balance", a.balance);
            a.wallet.addProperty("AutoRecharge", r.b("autoRenew") && fm != 7);
            a.wallet.addProperty("Amount", amount);
            JsonObject t = st.topups.get(st.topups.size() - 1);
            return o("status", 1, "message", "Your wallet was topped up with " + money(amount) + ". Balance: " + money(a.balance), "balance", a.balance,
                    "prepaid_card_id", a.wallet.get("Id").getAsInt(), "payment_id", t.get("Id").getAsInt());
        });
        for (String path : new String[]{"/processPaymentTopUpWith3DSMethod", "/processPaymentTopUp"})
            b.route("PUT", path, true, r -> {
                JsonObject p = authorized(r, r.has("paymentId") ? r.i("paymentId") : r.i("id"), "topup");
                Pay pay = st.fund(r.acc, p.get("amount").getAsDouble(), "Wallet top-up");
                return o("status", pay.ok() ? 1 : -1, "message", pay.ok() ? "Your wallet was topped up." : pay.message, "balance", r.acc.balance);
            });
        b.route("POST", "/getTopUpList", true, r -> {
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject t : st.topups) if (t.get("accountId").getAsInt() == r.acc.id) l.add(t);
            l.sort((x, y) -> Long.compare(y.get("ActionDate").getAsLong(), x.get("ActionDate").getAsLong()));
            return o("Message", l.isEmpty() ? "No top-ups yet." : "", "TopUpList", arr(l));
        });
        b.route("PUT", "/SendTopUpReceipt", true, r -> {
            StringBuilder sb = new StringBuilder();
            for (JsonElement id : array(r, "PrePaidActionID"))
                for (JsonObject t : st.topups)
                    if (t.get("accountId").getAsInt() == r.acc.id && t.get("Id").getAsLong() == id.getAsLong())
                        sb.append(day(t.get("ActionDate").getAsLong())).append("  ").append(t.get("Description").getAsString()).append("  ").append(money(t.get("Charge").getAsDouble())).append('\n');
            if (sb.length() == 0) return generic(-1, "No top-up was selected.");
            mail(r.s("email"), "Top-up receipt", sb.toString());
            return generic(1, "The receipt was sent to " + r.s("email") + ".");
        });
        b.route("PUT", "/addOrUpdatePaypal", true, r -> {
            JsonObject in = r.body.has("paypalInfo") ? r.body.getAsJsonObject("paypalInfo") : new JsonObject();
            String nonce = str(in, "nonce");
            if (r.acc.paypal == null && nonce.isEmpty()) return o("status", -1, "message", "PayPal did not authorise the account.");
            JsonObject pp = r.acc.paypal != null ? r.acc.paypal : o("Id", st.next(), "AccountId", r.acc.id, "ActiveFrom", Store.now(), "ActiveTo", 0);
            for (String k : new String[]{"email", "firstName", "lastName", "phone", "billingAddress", "shippingAddress"}) pp.addProperty(k, str(in, k));
            if (!nonce.isEmpty()) pp.addProperty("paypalToken", "pp_" + Store.token());
            pp.addProperty("nonce", "");
            pp.addProperty("Active", true);
            r.acc.paypal = pp;
            return o("status", 1, "message", "Your PayPal account was linked.", "paypalInfo", pp);
        });
        b.route("PUT", "/addOrUpdateVenmo", true, r -> {
            JsonObject in = r.body.has("venmoInfo") ? r.body.getAsJsonObject("venmoInfo") : new JsonObject();
            String nonce = str(in, "nonce");
            if (r.acc.venmo == null && nonce.isEmpty()) return o("status", -1, "message", "Venmo did not authorise the account.");
            JsonObject v = r.acc.venmo != null ? r.acc.venmo : o("Id", st.next(), "AccountId", r.acc.id, "ActiveFrom", Store.now(), "ActiveTo", 0);
            for (String k : new String[]{"username", "typeLabel", "description"}) v.addProperty(k, str(in, k));
            if (!nonce.isEmpty()) v.addProperty("venmoToken", "vm_" + Store.token());
            v.addProperty("nonce", "");
            v.addProperty("Active", true);
            r.acc.venmo = v;
            return o("status", 1, "message", "Your Venmo account was linked.", "venmoInfo", v);
        });
        b.route("PUT", "/addOrUpdateUnivCard", true, r -> {
            JsonObject in = r.body.has("cardInfo") ? r.body.getAsJsonObject("cardInfo") : new JsonObject();
            Integer cid = st.univSessions.remove(str(in, "SessionKey"));
            int type = in.has("UnivCardType") ? in.get("UnivCardType").getAsInt() : 0;
            if (cid == null || cid != type) return o("status", -1, "message", "The university did not confirm the card.", "defaultPaymentMethod", r.acc.defaultPaymentMethod);
            String name = "";
            for (JsonElement u : st.seed.getAsJsonObject("masterData").getAsJsonArray("UniversityCards")) if (u.getAsJsonObject().get("Id").getAsInt() == cid) name = u.getAsJsonObject().get("Name").getAsString();
            r.acc.univ = o("Id", r.acc.univ != null ? r.acc.univ.get("Id").getAsInt() : st.next(), "AccountId", r.acc.id, "Active", true, "ActiveFrom", Store.now(), "ActiveTo", 0,
                    "UnivCardType", cid, "SessionKey", str(in, "SessionKey"), "UnivCardName", name);
            return o("status", 1, "message", "Your university card was linked.", "univCardInfo", r.acc.univ, "defaultPaymentMethod", r.acc.defaultPaymentMethod);
        });
        b.route("PUT", "/deletePaypal", true, r -> {
            if (r.acc.paypal == null || r.acc.paypal.get("Id").getAsInt() != r.i("paypalId")) return o("status", -1, "message", "Unknown PayPal account.", "walletInfo", walletInfoOr(r.acc));
            unfund(r.acc, 2, r.i("paypalId"));
            r.acc.paypal = null;
            return o("status", 1, "message", "Your PayPal account was removed.", "walletInfo", walletInfoOr(r.acc));
        });
        b.route("PUT", "/deleteVenmo", true, r -> {
            if (r.acc.venmo == null || r.acc.venmo.get("Id").getAsInt() != r.i("venmoId")) return o("status", -1, "message", "Unknown Venmo account.", "walletInfo", walletInfoOr(r.acc));
            unfund(r.acc, 3, r.i("venmoId"));
            r.acc.venmo = null;
            return o("status", 1, "message", "Your Venmo account was removed.", "walletInfo", walletInfoOr(r.acc));
        });
        b.route("PUT", "/deleteUniversityCard", true, r -> {
            if (r.acc.univ == null || r.acc.univ.get("Id").getAsInt() != r.i("univCardId")) return o("status", -1, "message", "Unknown university card.", "defaultPaymentMethod", r.acc.defaultPaymentMethod);
            r.acc.univ = null;
            if (r.acc.defaultPaymentMethod == 6) r.acc.defaultPaymentMethod = 0;
            return o("status", 1, "message", "Your university card was removed.", "univCardInfo", emptyInfo(r.acc, "SessionKey", "", "UnivCardName", ""), "defaultPaymentMethod", r.acc.defaultPaymentMethod);
        });
        b.route("PUT", "/deleteACH", true, r -> {
            if (r.acc.ach == null || r.acc.ach.get("Id").getAsInt() != r.i("ACHId")) return o("status", -1, "message", "Unknown bank account.", "walletInfo", walletInfoOr(r.acc));
            unfund(r.acc, 7, r.i("ACHId"));
            r.acc.ach = null;
            return o("status", 1, "message", "Your bank account was removed.", "walletInfo", walletInfoOr(r.acc));
        });
        b.route("PUT", "/getPaymentToken", true, r -> new JsonPrimitive(Base64.getEncoder().encodeToString(o("version", 2, "authorizationFingerprint", Store.token(),
                "merchantId", "standin", "environment", "sandbox", "customerId", r.acc.num, "configUrl", r.base + "/info/braintree").toString().getBytes(StandardCharsets.UTF_8))));
    }

    static String str(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }

    static JsonArray array(Req r, String k) { JsonElement e = r.get(k); return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray(); }

    // ================================================================= RedSys pending payments

    JsonObject pending(Req r, String kind, double amount) {
        int id = st.next();
        JsonObject p = o("id", id, "kind", kind, "accountId", r.acc.id, "amount", amount, "params", r.body.deepCopy(), "authorized", false);
        st.payments.put(id, p);
        return p;
    }

    JsonObject authData(Req r, int id) { return o("URL", r.base + "/redsys/pay", "has3DSmethod", false, "id", id, "parameters2", "req=" + id); }

    JsonObject authorized(Req r, int id, String kind) {
        JsonObject p = st.payments.get(id);
        if (p == null || !p.get("kind").getAsString().equals(kind) || p.get("accountId").getAsInt() != r.acc.id) throw fail("Unknown payment.");
        if (!p.get("authorized").getAsBoolean()) throw fail("The payment was not authorised by the bank.");
        st.payments.remove(id);
        return p;
    }

    boolean redsys(int cityId) { JsonObject c = st.city(cityId); return c != null && c.get("redsys").getAsBoolean(); }

    // ================================================================= parking

    String hhmm(long seconds) { long m = Math.max(0, seconds) / 60; return String.format("%02d:%02d", m / 60, m % 60); }

    JsonObject carStatus(Account a, Car car, Session s) {
        JsonObject j = o("car_id", car.car_id, "car_no", car.car_no, "nickName", car.nickName == null ? "" : car.nickName, "vehicleType", car.vehicleType,
                "vehicleFuelType", car.vehicleFuelType, "countryId", car.countryId, "currencySymbol", st.sys("currencySymbol"), "balance", a.balance,
                "parked", false, "status_code", 1, "lastModifiedTime", Store.now(), "enableAlert", 1, "hasReminderService", a.reminder,
                "enable7MinLocalAlert", "0".equals(a.settings.get("7_min_alert")) ? 0 : 1, "allow_extend", 0, "allow_stop", 0, "parkingTime", "00:00", "stop_message", "");
        if (s == null) return j;
        JsonObject z = st.zone(s.zone);
        boolean live = s.active && st.activeSession(s.plate) == s;
        long now = Store.now();
        double price = live && s.open ? Store.cost(z, (int) Math.max(1, Math.ceil((now - s.start) / 60.0))) : s.charged;
        j.addProperty("parked", live);
        j.addProperty("sessionsId", s.id);
        j.addProperty("parkingType", s.parkingType);
        j.addProperty("start_time", s.start);
        j.addProperty("end_time", s.open && live ? s.start + Store.maxMinutes(z) * 60L : s.end);
        j.addProperty("parkingTime", hhmm((live && s.open ? now : s.end) - s.start));
        j.addProperty("actual_charge", Store.round2(Math.max(0, price - s.validated)));
        j.addProperty("charge_validated", s.validated);
        j.addProperty("convenienceFee", s.fee);
        j.addProperty("allow_extend", live && !s.open && s.ticketId == 0 ? 1 : 0);
        j.addProperty("allow_stop", live ? 1 : 0);
        j.addProperty("validation_enabled", z.has("validation") && z.get("validation").getAsBoolean());
        j.addProperty("paymentMethod", s.method);
        j.addProperty("paymentMethodDesc", s.method == 1 ? "Wallet" : s.method == 0 ? "Credit card" : s.method == 6 ? "University card" : "Other");
        j.addProperty("meterId", s.ticketId);
        j.add("location", o("cityId", s.city, "cityName", st.cityName(s.city), "zoneId", s.zone, "zoneName", z.get("name").getAsString(), "space_number", s.space, "sectionId", 0));
        if (!live) j.addProperty("stop_message", "Parking ended. Total " + money(Math.max(0, s.charged - s.validated) + s.fee) + ".");
        return j;
    }

    JsonObject zoneFor(Req r, String zoneKey, String spaceKey) {
        JsonObject z = r.i(zoneKey) > 0 ? st.zone(r.i(zoneKey)) : null;
        if (z == null && !r.s(spaceKey).isEmpty()) z = st.zoneBySpace(r.s(spaceKey));
        return z;
    }

    Session session(Account a, String plate) {
        Car c = st.car(a, plate);
        if (c == null) throw fail("This vehicle is not on your account.");
        return st.activeSession(c.car_no);
    }

    /** Starts parking (or extends it when the payment method is -1); a RedSys city answers with the bank step first. */
    JsonObject startParking(Req r, JsonObject params, boolean bankAuthorized) {
        Req q = new Req();
        q.body = params;
        Account a = r.acc;
        Car car = st.car(a, q.s("carNo"));
        if (car == null) throw fail("This vehicle is not on your account.");
        int method = q.has("payment_method") ? q.i("payment_method") : q.i("paymentMethod"), token = q.has("token_id") ? q.i("token_id") : q.i("tokenId");
        int minutes = q.has("Duration") ? q.i("Duration") : q.i("duration");
        Session cur = st.activeSession(car.car_no);
        if (method == -1) {
            if (cur == null) throw fail("The vehicle is not parked.");
            return extend(a, car, cur, minutes);
        }
        if (cur != null) throw fail("Vehicle " + car.car_no + " is already parked in " + st.zone(cur.zone).get("name").getAsString() + ".");
        JsonObject z = zoneFor(q, "zoneId", "space");
        if (z == null) throw fail("Unknown parking zone.");
        int max = Store.maxMinutes(z);
        if (minutes > max) throw fail("The longest parking time here is " + max + " minutes.");
        if (minutes <= 0 && Store.pretime(z)) throw fail("Please choose the parking time.");
        int city = st.cityOfZone(z.get("code").getAsInt());
        if (method == 0 && redsys(city) && !bankAuthorized) {
            JsonObject p = pending(r, "parking", Store.cost(z, Math.max(minutes, 1)) + st.fee());
            p.add("params", params.deepCopy());
            JsonObject cs = carStatus(a, car, null);
            cs.addProperty("status_code", 0);
            cs.add("authentication_data", authData(r, p.get("id").getAsInt()));
            return cs;
        }
        Session s = new Session();
        s.id = st.next();
        s.accountId = a.id;
        s.carId = car.car_id;
        s.plate = car.car_no;
        s.zone = z.get("code").getAsInt();
        s.city = city;
        s.space = q.s("space");
        s.method = method;
        s.tokenId = token;
        s.parkingType = Store.parkingTypeInt(z);
        s.start = Store.now();
        s.fee = st.fee();
        s.open = minutes <= 0;
        Pay p;
        if (s.open) p = st.pay(a, method, token, Store.cost(z, max) + s.fee, "check", false);
        else {
            s.charged = Store.cost(z, minutes);
            s.end = s.start + minutes * 60L;
            p = st.pay(a, method, token, s.charged + s.fee, "Parking session " + s.id);
        }
        if (!p.ok()) throw fail(p);
        s.active = true;
        st.sessions.add(s);
        a.isFirstTime = 0;
        st.notify(a, "Parking started for " + car.car_no + " in " + z.get("name").getAsString() + (s.open ? "." : " until " + Instant.ofEpochSecond(s.end) + "."));
        return carStatus(a, car, s);
    }

    JsonObject extend(Account a, Car car, Session s, int minutes) {
        if (s.open) throw fail("This parking has no end time; stop it when you leave.");
        if (s.ticketId > 0) throw fail("A ticket parking cannot be extended.");
        if (minutes <= 0) throw fail("Please choose the extra time.");
        JsonObject z = st.zone(s.zone);
        int old = (int) ((s.end - s.start) / 60), total = old + minutes;
        if (total > Store.maxMinutes(z)) throw fail("The longest parking time here is " + Store.maxMinutes(z) + " minutes.");
        double extra = Store.round2(Store.cost(z, total) - Store.cost(z, old));
        Pay p = st.pay(a, s.method, s.tokenId, extra, "Extension of parking session " + s.id);
        if (!p.ok()) throw fail(p);
        s.end += minutes * 60L;
        s.charged = Store.round2(s.charged + extra);
        return carStatus(a, car, s);
    }

    private void parking() {
        b.route("PUT", "/checkParkingLocationWithRates", true, r -> {
            JsonObject z = zoneFor(r, "zoneId", "space");
            if (z == null && r.i("zoneId") == 0 && r.s("space").isEmpty()) z = st.zoneAt(r.d("lat"), r.d("lng"));
            return zoneJson(r.acc, z, r.s("space"));
        });
        b.route("PUT", "/getZoneDetails", true, r -> zoneJson(r.acc, zoneFor(r, "zoneId", "space"), r.s("space")));
        b.route("PUT", "/getZoneDetailsByZoneCode", true, r -> {
            JsonObject z = st.zone(parse(r.s("zoneSpaceCode")));
            if (z == null) z = st.zoneBySpace(r.s("zoneSpaceCode"));
            return zoneJson(r.acc, z, r.s("zoneSpaceCode"));
        });
        b.route("PUT", "/getZoneDetailsMeter", true, r -> {
            String meter = r.s("parkingMeterId");
            JsonObject z = st.zone(parse(meter));
            if (z == null) z = st.zoneBySpace(meter);
            JsonObject j = zoneJson(r.acc, z, meter);
            j.addProperty("PaymentMethod", r.i("paymentMethod"));
            return j;
        });
        b.route("PUT", "/getZoneDetailsByQRCode", true, r -> {
            JsonObject z = null;
            for (JsonObject x : st.allZones()) if (x.has("qr") && x.get("qr").getAsString().equals(r.s("QrCode").trim())) z = x;
            JsonObject j = zoneJson(r.acc, z, null);
            if (z == null) return j;
            Car free = null;
            for (Car c : r.acc.cars) if (free == null && st.activeSession(c.car_no) == null) free = c;
            int ticket = st.next();
            long now = Store.now();
            st.barcodes.put("QR-TICKET-" + ticket, o("TicketId", ticket, "zone", z.get("code").getAsInt(), "InitDate", now, "used", false, "accountId", r.acc.id));
            j.addProperty("TicketId", ticket);
            j.addProperty("TicketDateTime", now);
            j.addProperty("carId", free == null ? 0 : free.car_id);
            j.addProperty("car_no", free == null ? "" : free.car_no);
            return j;
        });
        b.route("PUT", "/checkHectwinBarCode", true, r -> {
            JsonObject z = st.zone(r.i("zoneId"));
            String code = r.s("barCode").trim();
            if (z == null || !z.has("barcodePrefix") || !code.startsWith(z.get("barcodePrefix").getAsString()))
                return o("status", -1, "message", "This ticket does not belong to this garage.", "TicketId", 0, "InitDate", 0);
            JsonObject t = st.barcodes.get(code);
            if (t != null && t.get("used").getAsBoolean()) return o("status", -1, "message", "This ticket was already paid.", "TicketId", 0, "InitDate", 0);
            if (t == null) {
                long entry = parse(code.substring(z.get("barcodePrefix").getAsString().length()));
                if (entry <= 0 || entry > Store.now() || Store.now() - entry > 7 * 86400) return o("status", -1, "message", "This ticket cannot be read.", "TicketId", 0, "InitDate", 0);
                t = o("TicketId", st.next(), "zone", z.get("code").getAsInt(), "InitDate", entry, "used", false, "accountId", r.acc.id);
                st.barcodes.put(code, t);
            }
            return o("status", 1, "message", "", "TicketId", t.get("TicketId").getAsInt(), "InitDate", t.get("InitDate").getAsLong());
        });
        b.route("PUT", "/startParkingWithTimeSpaceV4", true, r -> startParking(r, r.body, false));
        for (String path : new String[]{"/processPaymentParkingWith3DSMethod", "/processPaymentParking"})
            b.route("PUT", path, true, r -> {
                JsonObject p = st.payments.get(r.has("paymentId") ? r.i("paymentId") : r.i("id"));
                if (p == null || !p.get("authorized").getAsBoolean()) {
                    Car car = st.car(r.acc, r.s("carNo"));
                    if (car == null) throw fail("This vehicle is not on your account.");
                    JsonObject cs = carStatus(r.acc, car, st.activeSession(car.car_no));
                    cs.addProperty("status_code", -1);
                    return cs;
                }
                authorized(r, p.get("id").getAsInt(), "parking");
                return startParking(r, p.getAsJsonObject("params"), true);
            });
        b.route("PUT", "/startParkingWithTicket", true, r -> {
            Car car = st.car(r.acc, r.s("licensePlate"));
            if (car == null) throw fail("This vehicle is not on your account.");
            if (st.activeSession(car.car_no) != null) throw fail("Vehicle " + car.car_no + " is already parked.");
            JsonObject t = null;
            for (JsonObject x : st.barcodes.values()) if (x.get("TicketId").getAsInt() == r.i("ticketId")) t = x;
            if (t == null || t.get("used").getAsBoolean() || t.get("zone").getAsInt() != parse(r.s("zoneId"))) throw fail("This ticket is not valid.");
            JsonObject z = st.zone(t.get("zone").getAsInt());
            Session s = new Session();
            s.id = st.next();
            s.accountId = r.acc.id;
            s.carId = car.car_id;
            s.plate = car.car_no;
            s.zone = z.get("code").getAsInt();
            s.city = st.cityOfZone(s.zone);
            s.method = r.i("paymentMethod");
            s.tokenId = r.i("tokenId");
            s.parkingType = Store.parkingTypeInt(z);
            s.start = t.get("InitDate").getAsLong();
            s.end = Store.now() + 15 * 60;
            s.ticketId = t.get("TicketId").getAsInt();
            s.fee = st.fee();
            s.charged = Store.cost(z, (int) Math.max(1, Math.ceil((Store.now() - s.start) / 60.0)));
            Pay p = st.pay(r.acc, s.method, s.tokenId, s.charged + s.fee, "Garage ticket " + s.ticketId);
            if (!p.ok()) throw fail(p);
            t.addProperty("used", true);
            s.active = true;
            st.sessions.add(s);
            st.notify(r.acc, "Garage ticket paid for " + car.car_no + ": " + money(s.charged + s.fee) + ". Please leave within 15 minutes.");
            return carStatus(r.acc, car, s);
        });
        b.route("PUT", "/stopParkingWithSpace", true, r -> {
            Session s = session(r.acc, r.s("carNo"));
            if (s == null) throw fail("The vehicle is not parked.");
            Pay p = st.stop(r.acc, s);
            if (!p.ok()) throw fail(p);
            st.notify(r.acc, "Parking ended for " + s.plate + ". Total " + money(Math.max(0, s.charged - s.validated) + s.fee) + ".");
            return carStatus(r.acc, st.car(r.acc, s.plate), s);
        });
        b.route("PUT", "/extendParking", true, r -> {
            Session s = session(r.acc, r.s("carNo"));
            if (s == null) throw fail("The vehicle is not parked.");
            return extend(r.acc, st.car(r.acc, s.plate), s, r.i("Duration"));
        });
        b.route("PUT", "/getStartParkingMessageWithSpaceAndType", true, r -> {
            JsonObject z = zoneFor(r, "zoneId", "space");
            if (z == null) throw fail("Unknown parking zone.");
            int m = r.i("Duration");
            return m > 0 ? "Parking in " + z.get("name").getAsString() + " for " + m + " minutes costs " + money(Store.cost(z, m) + st.fee()) + "."
                    : "Parking in " + z.get("name").getAsString() + " is charged when you stop, up to " + money(Store.cost(z, Store.maxMinutes(z)) + st.fee()) + ".";
        });
        b.route("GET", "/getParkingData", true, r -> {
            JsonArray l = new JsonArray();
            for (Car c : r.acc.cars) l.add(carStatus(r.acc, c, st.activeSession(c.car_no)));
            return l;
        });
        for (String path : new String[]{"/getParkingHistoryWithActiveSessionsV3", "/getParkingHistoryWithActiveSessionsBusinessMember"})
            b.route("GET", path, true, r -> {
                JsonArray l = new JsonArray();
                int done = 0;
                for (int i = st.sessions.size() - 1; i >= 0; i--) {
                    Session s = st.sessions.get(i);
                    if (s.accountId != r.acc.id) continue;
                    Car c = st.car(r.acc, s.carId);
                    if (c == null) { c = new Car(); c.car_id = s.carId; c.car_no = s.plate; c.nickName = ""; }
                    st.activeSession(s.plate);
                    if (!s.active) done++;
                    l.add(carStatus(r.acc, c, s));
                }
                seenSessions.put(r.acc.id, done);
                return l;
            });
        b.route("GET", "/parking/validate", true, r -> {
            Session s = session(r.acc, r.s("carId"));
            if (s == null) throw fail("Validation needs an active parking for " + r.s("carId") + ".");
            String code = r.s("code").trim();
            JsonObject v = st.validationCodes.get(code);
            if (v == null) throw fail("The validation code " + code + " is not valid.");
            if (v.has("zone") && v.get("zone").getAsInt() != s.zone) throw fail("This code is not valid in " + st.zone(s.zone).get("name").getAsString() + ".");
            if (!s.codes.add(code) || (v.has("used") && v.get("used").getAsBoolean())) throw fail("This code was already used.");
            if (v.has("single")) v.addProperty("used", true);
            double price = s.open ? Store.cost(st.zone(s.zone), (int) Math.max(1, Math.ceil((Store.now() - s.start) / 60.0))) : s.charged;
            double amount = Store.round2(Math.min(v.get("amount").getAsDouble(), Math.max(0, (s.open ? Store.cost(st.zone(s.zone), Store.maxMinutes(st.zone(s.zone))) : price) - s.validated)));
            s.validated = Store.round2(s.validated + amount);
            if (!s.open) st.refund(r.acc, s, amount);
            return new JsonPrimitive("Validated: " + money(amount) + " off the parking of " + s.plate + ".");
        });
        b.route("PUT", "/SendRecieptEmailWithType", true, r -> {
            StringBuilder sb = new StringBuilder();
            for (JsonElement e : array(r, "sessionIDs")) {
                int id = parse(e.getAsJsonObject().get("v").getAsString());
                for (Session s : st.sessions)
                    if (s.id == id && s.accountId == r.acc.id)
                        sb.append(String.format("Session %d  %s  %s  %s to %s  %s%n", s.id, s.plate, st.zone(s.zone).get("name").getAsString(),
                                Instant.ofEpochSecond(s.start), Instant.ofEpochSecond(s.end), money(Math.max(0, s.charged - s.validated) + s.fee)));
            }
            if (sb.length() == 0) return new JsonPrimitive("No parking session was selected.");
            mail(r.s("toEmail"), "Parking receipts", sb.toString());
            return new JsonPrimitive("The receipts were sent to " + r.s("toEmail") + ".");
        });
    }

    // ================================================================= permits

    JsonObject defJson(JsonObject d) {
        JsonObject j = d.deepCopy();
        j.remove("form");
        j.remove("poolSpaces");
        for (String k : new String[]{"discount", "start_date", "end_date", "offset", "VAT"}) if (!j.has(k)) j.addProperty(k, 0);
        j.addProperty("ExtraWeekEnd", "");
        j.addProperty("lastPurchaseDay", "");
        j.addProperty("onlyExtend", false);
        j.add("QuestionForm", new JsonArray());
        return j;
    }

    JsonObject wkf(Account a, JsonObject def, PermitRequest req) {
        JsonArray qs = new JsonArray();
        int i = 0;
        if (def.has("form"))
            for (JsonElement e : def.getAsJsonArray("form")) {
                JsonObject f = e.getAsJsonObject();
                int type = f.get("WKFQuestionType").getAsInt();
                String value = "";
                if (req != null) for (JsonElement v : req.values)
                    if (str(v.getAsJsonObject(), "Title").equals(f.get("Title").getAsString())) value = str(v.getAsJsonObject(), "Value");
                JsonArray options = new JsonArray();
                if (type == 8) for (String p : st.plates(a)) options.add(o("Value", p, "Text", p));
                if (type == 7) for (JsonElement d : st.seed.getAsJsonArray("permitDefs"))
                    if (d.getAsJsonObject().get("cityPermit").getAsInt() == def.get("cityPermit").getAsInt() && d.getAsJsonObject().get("admin_approve").getAsInt() == 1)
                        options.add(o("Value", d.getAsJsonObject().get("id").getAsString(), "Text", d.getAsJsonObject().get("name").getAsString()));
                if (type == 9) for (JsonElement s : st.seed.getAsJsonObject("masterData").getAsJsonArray("States"))
                    options.add(o("Value", s.getAsJsonObject().get("StateShortName").getAsString(), "Text", s.getAsJsonObject().get("StateName").getAsString()));
                qs.add(o("WKFQuestionType", type, "Title", f.get("Title").getAsString(), "Value", value, "DefaultValue", "", "Multiple", false,
                        "Optional", f.get("Optional").getAsBoolean(), "Options", options, "MinItems", 0, "MaxItems", 1, "GroupOrder", "", "GroupLocal", "",
                        "TitleParent", "", "IsHidden", false, "ShowAdd", false, "ShowDelete", false, "formID", ++i, "lstTexts", new JsonArray(), "lstValues", new JsonArray()));
            }
        return o("WKFPermitDefId", def.get("id").getAsInt(), "PermitId", req == null ? 0 : req.id, "CityId", def.get("cityPermit").getAsInt(), "WKFQuestion", qs);
    }

    JsonObject defOf(int id) { JsonObject d = st.permitDef(id); if (d == null) throw fail("Unknown permit type."); return d; }

    boolean approved(Account a, JsonObject def) {
        if (def.get("admin_approve").getAsInt() == 0) return true;
        PermitRequest req = st.request(a, def.get("id").getAsInt());
        return req != null && req.status == 1;
    }

    JsonObject p3ds(int status, String msg, Account a) { return o("status", status, "message", msg, "balance", a.balance, "PoolSpaceNumber", ""); }

    /** Buys a permit after the approval, overlap and payment checks; answers as ProcessPayment3DSResponse. */
    JsonObject purchasePermit(Req r, JsonObject params, boolean bankAuthorized) {
        Req q = new Req();
        q.body = params;
        Account a = r.acc;
        JsonObject def = defOf(q.i("permitDefId"));
        long from = q.l("startDate"), to = q.l("endDate");
        if (to == 0 && q.b("autoRenew")) to = from + 86400L * def.get("period_length").getAsInt() * ("MN".contains(def.get("period_units").getAsString()) ? 30 : 1);
        String plate = q.s("plateNumber").trim().toUpperCase();
        int method = q.i("paymentMethod"), token = q.has("tokenID") ? q.i("tokenID") : q.i("tokenId");
        if (!approved(a, def)) return p3ds(-2, "This permit needs the city's approval. Please send a request first.", a);
        if (!plate.isEmpty() && st.car(a, plate) == null) return p3ds(-1, "Vehicle " + plate + " is not on your account.", a);
        if (to <= from) return p3ds(-1, "The end date must be after the start date.", a);
        if (st.overlaps(plate, def.get("id").getAsInt(), from, to, 0)) return p3ds(-1, "Vehicle " + plate + " already has this permit for these dates.", a);
        int mine = 0;
        for (Reservation p : st.permits) if (p.accountId == a.id && p.PermitDefId == def.get("id").getAsInt() && p.End > Store.now()) mine++;
        if (mine >= def.get("per_account").getAsInt()) return p3ds(-1, "You already have the most permits of this type.", a);
        int prepaid = def.get("prepaid").getAsInt();
        if ((prepaid == 2 && method != 1) || (prepaid == 0 && method == 1)) return p3ds(-1, "This permit cannot be paid with the chosen method.", a);
        double[] rate = q.i("paymentType") == 3 ? Store.permitRate(def, from, from + 30 * 86400L) : Store.permitRate(def, from, to);
        if (method == 0 && redsys(def.get("cityPermit").getAsInt()) && !bankAuthorized) {
            JsonObject p = pending(r, "permit", rate[2]);
            p.add("params", params.deepCopy());
            JsonObject res = p3ds(0, "Bank authentication needed.", a);
            res.add("authentication_data", authData(r, p.get("id").getAsInt()));
            return res;
        }
        if (!st.nonceOk(q.s("authNonce"), st.threeDS() && method == 0 && !bankAuthorized)) return p3ds(-1, "3-D Secure authentication failed.", a);
        Pay pay = st.pay(a, method, token, rate[2], "Permit " + def.get("name").getAsString());
        if (!pay.ok()) return p3ds(pay.status, pay.message, a);
        Reservation res = new Reservation();
        res.accountId = a.id;
        res.PermitId = st.next();
        res.PermitDefId = def.get("id").getAsInt();
        res.Title = res.PermitName = def.get("name").getAsString();
        res.Description = def.get("description").getAsString();
        res.Amount = rate[0];
        res.ConvFee = (float) rate[1];
        res.AutoRenew = q.b("autoRenew") && def.get("auto_renew").getAsInt() == 1;
        res.Start = from;
        res.End = to;
        JsonObject z = st.zone(def.get("zonePermit").getAsInt());
        double[] c = Store.centroid(z.getAsJsonArray("polygon"));
        res.Lat = c[0];
        res.Lon = c[1];
        res.City = st.cityName(def.get("cityPermit").getAsInt());
        res.ZoneId = z.get("code").getAsInt();
        res.ZoneCode = z.get("code").getAsString();
        res.ZoneName = z.get("name").getAsString();
        res.QRCode = "PERMIT-" + res.PermitId + "-" + Store.token().substring(0, 8).toUpperCase();
        res.EditPlate = def.get("allow_car_change").getAsInt() == 1;
        res.IsReservation = def.get("isReservation").getAsBoolean();
        res.AllowExtension = !res.IsReservation;
        res.AllowModifyRequest = def.get("admin_approve").getAsInt() == 1;
        res.PaymentMethod = method;
        res.TokenId = token;
        res.PaymentDescription = method == 1 ? "Wallet" : method == 0 ? "Credit card" : "Other";
        res.PlateNumber = plate;
        res.PlateNumber2 = q.s("plateNumber2").toUpperCase();
        res.Type = def.get("type").getAsInt();
        if (def.has("poolSpaces")) {
            int used = 0;
            for (Reservation p : st.permits) if (p.PermitDefId == res.PermitDefId && p.Start < to && from < p.End) used++;
            if (used >= def.get("poolSpaces").getAsInt()) { st.refund(a, fakeSession(method), rate[2]); return p3ds(-1, "No space is free for these dates.", a); }
            res.PoolSpaceNumber = "P" + (used + 1);
        }
        st.permits.add(res);
        st.notify(a, res.PermitName + " bought for " + (plate.isEmpty() ? "your account" : plate) + ": " + money(rate[2]) + ".");
        JsonObject out = p3ds(1, res.PermitName + " is active from " + day(from) + " to " + day(to) + ". Charged " + money(rate[2]) + ".", a);
        out.addProperty("PoolSpaceNumber", res.PoolSpaceNumber == null ? "" : res.PoolSpaceNumber);
        return out;
    }

    static Session fakeSession(int method) { Session s = new Session(); s.method = method; return s; }

    private void permits() {
        b.route("GET", "/getPermitsDefList", true, r -> {
            JsonArray defs = new JsonArray(), zones = new JsonArray(), cities = new JsonArray();
            List<Integer> seenCities = new ArrayList<>();
            for (JsonElement e : st.seed.getAsJsonArray("permitDefs")) {
                JsonObject d = e.getAsJsonObject();
                if (!d.get("active").getAsBoolean() || (d.get("business").getAsInt() == 1 && !r.acc.business)) continue;
                defs.add(defJson(d));
                JsonObject z = st.zone(d.get("zonePermit").getAsInt());
                int city = d.get("cityPermit").getAsInt();
                zones.add(o("cityId", city, "permitZoneId", d.get("zonePermit").getAsInt(), "zoneCode", z.get("code").getAsString(), "zoneId", z.get("code").getAsInt(), "zoneName", z.get("name").getAsString()));
                if (!seenCities.contains(city)) {
                    seenCities.add(city);
                    JsonObject c = st.city(city);
                    cities.add(o("cityId", city, "city", c.get("name").getAsString(), "latitude", c.get("Latitude").getAsDouble(), "longitude", c.get("Longitude").getAsDouble()));
                }
            }
            return o("Id", 1, "Version", st.seed.getAsJsonObject("masterData").get("PermitsVersion").getAsString(), "cities", cities, "permitDef", defs, "permitZone", zones);
        });
        b.route("GET", "/checkPermitAdminApproval", true, r -> {
            JsonObject def = defOf(r.i("permitDefId"));
            if (def.get("admin_approve").getAsInt() == 0) return o("status", 1, "message", "", "RequestPlates", new JsonArray());
            PermitRequest req = st.request(r.acc, def.get("id").getAsInt());
            if (req == null || req.status == 2 || r.b("isNew"))
                return o("status", -3, "message", req != null && req.status == 2 ? "Your last request was rejected. You can send a new one." : "This permit needs the city's approval. Please fill in the request.",
                        "WKFRequest", wkf(r.acc, def, null));
            if (req.status == 0) return o("status", -4, "message", "Your request is waiting for the city's approval.", "WKFRequest", wkf(r.acc, def, req));
            JsonArray plates = new JsonArray();
            for (JsonElement v : req.values) if (v.getAsJsonObject().has("WKFQuestionType") && v.getAsJsonObject().get("WKFQuestionType").getAsInt() == 8) plates.add(str(v.getAsJsonObject(), "Value"));
            return o("status", 1, "message", "", "RequestPlates", plates);
        });
        b.route("GET", "/checkActivePermits", true, r -> st.overlaps(r.s("plateNumber").toUpperCase(), r.i("permitDefId"), r.l("startDate"), r.l("endDate"), 0)
                ? generic(-1, "Vehicle " + r.s("plateNumber").toUpperCase() + " already has this permit for these dates.") : generic(1, ""));
        b.route("GET", "/getPermitRateCalculate", true, r -> {
            JsonObject def = defOf(r.i("permitDefId"));
            long from = r.l("initDate"), to = r.l("endDate");
            if (r.i("permitId") > 0) { Reservation p = st.permit(r.acc, r.i("permitId")); if (p == null) throw fail("Unknown permit."); from = p.End; }
            if (to <= from) to = from + 86400;
            double[] v = r.i("paymentType") == 3 ? Store.permitRate(def, from, from + 30 * 86400L) : Store.permitRate(def, from, to);
            return o("amount", v[0], "convFee", v[1], "total", v[2], "vat", v[3]);
        });
        b.route("PUT", "/purchasePermitAppNew", true, r -> purchasePermit(r, r.body, false));
        for (String path : new String[]{"/processPaymentPermitWith3DSMethod", "/processPaymentPermit"})
            b.route("PUT", path, true, r -> {
                JsonObject p = st.payments.get(r.has("paymentId") ? r.i("paymentId") : r.i("id"));
                if (p == null || !p.get("authorized").getAsBoolean()) return p3ds(-1, "The payment was not authorised by the bank.", r.acc);
                authorized(r, p.get("id").getAsInt(), "permit");
                return purchasePermit(r, p.getAsJsonObject("params"), true);
            });
        b.route("PUT", "/UpdatePermitApp", true, r -> {
            Reservation p = st.permit(r.acc, r.i("permitId"));
            if (p == null) return generic(-1, "Unknown permit.");
            String plate = r.s("plateNumber").trim().toUpperCase();
            if (!plate.isEmpty() && !plate.equals(p.PlateNumber)) {
                if (!p.EditPlate) return generic(-1, "The vehicle of this permit cannot be changed.");
                if (st.car(r.acc, plate) == null) return generic(-1, "Vehicle " + plate + " is not on your account.");
                if (st.overlaps(plate, p.PermitDefId, Math.max(p.Start, Store.now()), p.End, p.PermitId)) return generic(-1, "Vehicle " + plate + " already has this permit.");
                p.PlateNumber = plate;
            }
            boolean renew = r.b("autoRenew");
            if (renew && st.permitDef(p.PermitDefId).get("auto_renew").getAsInt() != 1) return generic(-1, "This permit cannot renew automatically.");
            if (renew && !st.pay(r.acc, r.i("paymentMethod"), r.i("tokenId"), 0.01, "check", false).ok()) return generic(-1, "The chosen payment method cannot pay the renewals.");
            p.AutoRenew = renew;
            if (renew) { p.PaymentMethod = r.i("paymentMethod"); p.TokenId = r.i("tokenId"); }
            return generic(1, "Your permit was updated.");
        });
        b.route("PUT", "/extendPermitApp", true, r -> {
            Reservation p = st.permit(r.acc, r.i("permitId"));
            if (p == null || !p.AllowExtension) return p3ds(-1, "This permit cannot be extended.", r.acc);
            JsonObject def = defOf(p.PermitDefId);
            long to = r.l("endDate");
            if (to <= p.End) return p3ds(-1, "The new end date must be after " + day(p.End) + ".", r.acc);
            if (st.overlaps(p.PlateNumber, p.PermitDefId, p.End, to, p.PermitId)) return p3ds(-1, "The vehicle already has this permit for these dates.", r.acc);
            if (!st.nonceOk(r.s("authNonce"), st.threeDS() && r.i("paymentMethod") == 0)) return p3ds(-1, "3-D Secure authentication failed.", r.acc);
            double[] rate = Store.permitRate(def, p.End, to);
            Pay pay = st.pay(r.acc, r.i("paymentMethod"), r.i("tokenID"), rate[2], "Permit extension " + p.PermitId);
            if (!pay.ok()) return p3ds(pay.status, pay.message, r.acc);
            p.End = to;
            p.Amount = Store.round2(p.Amount + rate[0]);
            p.ConvFee = (float) Store.round2(p.ConvFee + rate[1]);
            return p3ds(1, p.PermitName + " now ends on " + day(to) + ". Charged " + money(rate[2]) + ".", r.acc);
        });
        b.route("POST", "/purchasePermitAPP", true, r -> {
            JsonObject def = defOf(r.i("permitID"));
            long from = r.l("fromDate") > 0 ? r.l("fromDate") : Store.now();
            int periods = Math.max(1, r.i("periodLength"));
            long to = from + periods * 86400L * (def.get("period_units").getAsString().equals("M") ? 30 : 1);
            JsonObject params = o("permitDefId", def.get("id").getAsInt(), "startDate", from, "endDate", to, "plateNumber", r.s("vehicle"),
                    "paymentMethod", r.acc.defaultPaymentMethod == 1 ? 1 : 0, "tokenID", 0, "autoRenew", r.i("autoRenew") == 1);
            JsonObject res = purchasePermit(r, params, false);
            return generic(res.get("status").getAsInt(), res.get("message").getAsString());
        });
        b.route("POST", "/getMyReservations", true, r -> {
            JsonArray l = new JsonArray();
            for (Reservation p : st.permits)
                if (p.accountId == r.acc.id) {
                    p.Parked = p.Start <= Store.now() && Store.now() < p.End;
                    l.add(Backend.el(p));
                }
            return l;
        });
        b.route("PUT", "/sendMyReservations", true, r -> {
            StringBuilder sb = new StringBuilder();
            for (JsonElement id : array(r, "permitId")) {
                Reservation p = st.permit(r.acc, id.getAsInt());
                if (p != null) sb.append(p.PermitName).append("  ").append(p.PlateNumber).append("  ").append(day(p.Start)).append(" - ").append(day(p.End)).append("  ").append(money(p.Amount)).append('\n');
            }
            if (sb.length() == 0) return generic(-1, "No reservation was selected.");
            mail(r.s("email"), "Your reservations", sb.toString());
            return generic(1, "Your reservations were sent to " + r.s("email") + ".");
        });
        b.route("PUT", "/addQRtoWallet", true, r -> {
            Reservation p = st.permit(r.acc, r.i("permitId"));
            if (p == null) return generic(-1, "Unknown permit.");
            return generic(1, r.base + "/passes/" + p.QRCode + ".pkpass");
        });
        b.prefix("/passes/", r -> {
            for (Reservation p : st.permits)
                if (r.path.equals("/passes/" + p.QRCode + ".pkpass")) {
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(bo)) {
                        z.putNextEntry(new java.util.zip.ZipEntry("pass.json"));
                        z.write(o("formatVersion", 1, "serialNumber", String.valueOf(p.PermitId), "description", p.PermitName, "organizationName", p.City,
                                "relevantDate", Instant.ofEpochSecond(p.End).toString(), "barcode", o("format", "PKBarcodeFormatQR", "message", p.QRCode, "messageEncoding", "iso-8859-1"))
                                .toString().getBytes(StandardCharsets.UTF_8));
                    }
                    return new Raw(200, "application/vnd.apple.pkpass", bo.toByteArray(), null);
                }
            throw new Fail(404, 404, "No such pass");
        });
        b.route("POST", "/savePermitRequestData", true, r -> {
            JsonObject def = defOf(r.i("WKFPermitDefId"));
            JsonArray values = array(r, "WKFValues");
            if (def.has("form"))
                for (JsonElement e : def.getAsJsonArray("form")) {
                    JsonObject f = e.getAsJsonObject();
                    boolean answered = false;
                    for (JsonElement v : values) answered |= str(v.getAsJsonObject(), "Title").equals(f.get("Title").getAsString()) && !str(v.getAsJsonObject(), "Value").isEmpty();
                    if (!f.get("Optional").getAsBoolean() && !answered) return generic(-1, "Please answer: " + f.get("Title").getAsString());
                }
            PermitRequest req = st.request(r.acc, def.get("id").getAsInt());
            if (req == null || (r.i("PermitId") == 0 && req.status != 0)) {
                req = new PermitRequest();
                req.id = st.next();
                req.accountId = r.acc.id;
                req.defId = def.get("id").getAsInt();
                st.requests.put(String.valueOf(req.id), req);
            }
            req.values = values;
            req.status = r.b("SkipApproval") && def.get("admin_approve").getAsInt() == 0 ? 1 : 0;
            st.notify(r.acc, "Your request for " + def.get("name").getAsString() + " was received.");
            return generic(1, "Your request was sent. You will be told when the city has reviewed it.");
        });
        b.route("GET", "/getPermitRequest", true, r -> {
            PermitRequest req = st.requests.get(r.s("permitId"));
            if (req == null || req.accountId != r.acc.id) {
                Reservation p = st.permit(r.acc, r.i("permitId"));
                req = p == null ? null : st.request(r.acc, p.PermitDefId);
            }
            if (req == null) throw fail("Unknown request.");
            return wkf(r.acc, defOf(req.defId), req);
        });
    }

    // ================================================================= tickets, violations, coupons

    List<JsonObject> unpaidTickets(Account a) {
        List<JsonObject> l = new ArrayList<>();
        List<String> plates = st.plates(a);
        for (JsonObject t : st.tickets) if (plates.contains(t.get("PlateNumber").getAsString()) && !t.get("IsPaid").getAsBoolean()) l.add(t);
        return l;
    }

    JsonObject ticketOf(Account a, long id) {
        for (JsonObject t : st.tickets) if (t.get("TicketId").getAsLong() == id && st.plates(a).contains(t.get("PlateNumber").getAsString())) return t;
        throw fail("Unknown ticket.");
    }

    JsonObject violationJson(JsonObject v) {
        JsonObject j = o("Codigo", str(v, "Codigo"), "Matricula", str(v, "Matricula"), "Calle", str(v, "Calle"), "Portal", str(v, "Portal"), "Letra", str(v, "Letra"),
                "Marca", str(v, "Marca"), "Color", str(v, "Color"), "TipoVehiculo", str(v, "TipoVehiculo"), "FechaHora", Instant.ofEpochSecond(v.get("added").getAsLong()).toString());
        if (v.has("paid")) {
            j.addProperty("Id", v.get("Id").getAsInt());
            j.addProperty("FechaDenuncia", v.get("added").getAsLong());
            j.addProperty("FechaHoraPago", v.get("paid").getAsLong());
            j.addProperty("Numero", str(v, "Portal"));
            j.addProperty("Precio", v.get("Precio").getAsDouble());
            j.addProperty("convFee", v.get("convFee").getAsDouble());
            j.addProperty("TipoPago", v.get("TipoPago").getAsInt());
            j.addProperty("DescripcionPago", str(v, "DescripcionPago"));
        }
        return j;
    }

    JsonObject coupon(String id) {
        for (JsonObject c : st.coupons) if (c.get("CouponId").getAsString().equals(id)) return c;
        return null;
    }

    /** A card payment is described by the card's last digits, as the app shows them after its card prefix. */
    String payDesc(Account a, int method, int tokenId) { return method == 1 ? "Wallet" : method == 0 ? st.card(a, tokenId).last_4_digits : method == 6 ? "University card" : "Other"; }

    private void ticketsAndCoupons() {
        b.route("POST", "/getTicketList", true, r -> {
            JsonArray l = new JsonArray();
            List<String> plates = st.plates(r.acc);
            for (JsonObject t : st.tickets) if (plates.contains(t.get("PlateNumber").getAsString())) l.add(t);
            return l;
        });
        b.route("PUT", "/payForTicket", true, r -> {
            JsonObject t = ticketOf(r.acc, r.l("ticketId"));
            if (t.get("IsPaid").getAsBoolean()) return generic(-1, "This ticket is already paid.");
            JsonObject city = st.city(t.get("CityId").getAsInt());
            if (city == null || city.get("canPayTickets").getAsInt() != 1) return generic(-1, "Tickets of this city cannot be paid in the app.");
            if (!st.nonceOk(r.s("authNonce"), st.threeDS() && r.i("paymentMethod") == 0)) return generic(-1, "3-D Secure authentication failed.");
            Pay p = st.pay(r.acc, r.i("paymentMethod"), r.i("tokenId"), t.get("Amount").getAsDouble() + t.get("ConvenienceFee").getAsDouble(), "Ticket " + t.get("TicketCode").getAsString());
            if (!p.ok()) return generic(p.status, p.message);
            t.addProperty("IsPaid", true);
            t.addProperty("PaymentType", r.i("paymentMethod"));
            t.addProperty("PaymentDescription", payDesc(r.acc, r.i("paymentMethod"), r.i("tokenId")));
            return generic(1, "Ticket " + t.get("TicketCode").getAsString() + " was paid: " + money(t.get("Amount").getAsDouble() + t.get("ConvenienceFee").getAsDouble()) + ".");
        });
        b.route("PUT", "/sendMailTicketPaid", true, r -> {
            StringBuilder sb = new StringBuilder();
            for (JsonElement id : array(r, "ticketsId")) {
                JsonObject t = ticketOf(r.acc, id.getAsLong());
                if (t.get("IsPaid").getAsBoolean()) sb.append(t.get("TicketCode").getAsString()).append("  ").append(t.get("PlateNumber").getAsString()).append("  ").append(money(t.get("Amount").getAsDouble() + t.get("ConvenienceFee").getAsDouble())).append('\n');
            }
            if (sb.length() == 0) return generic(-1, "No paid ticket was selected.");
            mail(r.s("email"), "Paid tickets", sb.toString());
            return generic(1, "The receipt was sent to " + r.s("email") + ".");
        });
        b.route("GET", "/GetTicketImage", true, r -> {
            JsonObject t = ticketOf(r.acc, r.l("ticketid"));
            return o("Status", 1, "Message", "", "TicketId", t.get("TicketId").getAsLong(), "Image64", ticketImage(t));
        });
        b.route("GET", "/getViolationCarsAndHistoryPaid", true, r -> {
            JsonArray act = new JsonArray(), paid = new JsonArray();
            List<String> plates = st.plates(r.acc);
            for (JsonObject v : st.violations)
                if (plates.contains(str(v, "Matricula")) && v.get("CityId").getAsInt() == r.i("cityId")) (v.has("paid") ? paid : act).add(violationJson(v));
            return o("status", 1, "message", act.size() == 0 ? "No violations to cancel." : "", "ViolationsActive", act, "ViolationsPaid", paid);
        });
        b.route("GET", "/getViolation", true, r -> {
            JsonArray l = new JsonArray();
            for (JsonObject v : st.violations)
                if (str(v, "Matricula").equalsIgnoreCase(r.s("plate").trim()) && v.get("CityId").getAsInt() == r.i("cityId") && !v.has("paid")) l.add(violationJson(v));
            return o("status", l.size() > 0 ? 1 : -1, "message", l.size() > 0 ? "" : "No violation was found for " + r.s("plate") + ".", "violationList", l);
        });
        b.route("PUT", "/cancelViolation", true, r -> cancelViolation(r, r.body, false));
        for (String path : new String[]{"/processPaymentCancelViolationWith3DSMethod", "/processPaymentCancelViolation"})
            b.route("PUT", path, true, r -> {
                JsonObject p = st.payments.get(r.has("paymentId") ? r.i("paymentId") : r.i("id"));
                if (p == null || !p.get("authorized").getAsBoolean()) return p3ds(-1, "The payment was not authorised by the bank.", r.acc);
                authorized(r, p.get("id").getAsInt(), "violation");
                return cancelViolation(r, p.getAsJsonObject("params"), true);
            });
        b.route("PUT", "/sendCanceledViolations", true, r -> {
            StringBuilder sb = new StringBuilder();
            for (JsonElement id : array(r, "violationsId"))
                for (JsonObject v : st.violations)
                    if (v.has("paid") && v.get("Id").getAsInt() == id.getAsInt() && v.get("accountId").getAsInt() == r.acc.id)
                        sb.append(str(v, "Codigo")).append("  ").append(str(v, "Matricula")).append("  ").append(money(v.get("Precio").getAsDouble() + v.get("convFee").getAsDouble())).append('\n');
            if (sb.length() == 0) return generic(-1, "No cancelled violation was selected.");
            mail(r.s("email"), "Cancelled violations", sb.toString());
            return generic(1, "The receipt was sent to " + r.s("email") + ".");
        });
        b.route("GET", "/getCouponsListV3", true, r -> {
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject c : st.coupons) {
                double m = Store.meters(r.d("lat"), r.d("lng"), c.get("Lat").getAsDouble(), c.get("Lon").getAsDouble());
                if (m > 5000) continue;
                JsonObject j = c.deepCopy();
                j.remove("discount");
                j.addProperty("DistanceMeters", Math.round(m));
                j.addProperty("NameCoupon", c.get("Title").getAsString());
                j.addProperty("description", c.get("Description").getAsString());
                l.add(j);
                if (r.i("saveImpressions") == 1) st.couponImpressions.merge(c.get("CouponId").getAsString(), 1, Integer::sum);
            }
            l.sort((x, y) -> Double.compare(x.get("DistanceMeters").getAsDouble(), y.get("DistanceMeters").getAsDouble()));
            return arr(l);
        });
        b.route("GET", "/getFavoriteCoupons", true, r -> arr(r.acc.favorites));
        b.route("POST", "/updateFavoriteCoupon", true, r -> {
            if (coupon(r.s("coupon_id")) == null) return generic(-1, "Unknown coupon.");
            if (r.i("active") == 1) r.acc.favorites.add(r.s("coupon_id")); else r.acc.favorites.remove(r.s("coupon_id"));
            return generic(1, "");
        });
        b.route("POST", "/reportCouponClicked", true, r -> {
            if (coupon(r.s("couponId")) == null) return generic(-1, "Unknown coupon.");
            st.couponClicks.merge(r.s("couponId") + ":" + r.s("action"), 1, Integer::sum);
            return generic(1, "");
        });
        b.route("POST", "/saveCouponsImpressions", true, r -> {
            int n = 0;
            for (JsonElement id : array(r, "couponIds")) if (coupon(id.getAsString()) != null) { st.couponImpressions.merge(id.getAsString(), 1, Integer::sum); n++; }
            return generic(1, n + " impressions saved.");
        });
        b.route("POST", "/couponScanned", true, r -> {
            JsonObject c = coupon(r.s("couponID"));
            if (c == null) throw fail("Unknown coupon.");
            if (c.get("CouponTypeId").getAsInt() == 1) {
                String code = "CPN-" + Store.token().substring(0, 6).toUpperCase();
                st.validationCodes.put(code, o("code", code, "amount", c.get("discount").getAsDouble(), "single", true, "coupon", c.get("CouponId").getAsString()));
                return code;
            }
            String code = Store.token().substring(0, 6).toUpperCase();
            r.acc.redeemed.add(c.get("CouponId").getAsString() + ":" + code);
            return c.get("Title").getAsString() + ": " + c.get("PromoText").getAsString() + ". Show code " + code + " at " + c.get("Address").getAsString() + ".";
        });
        b.route("POST", "/RedeemCoupon", true, r -> {
            JsonObject c = null;
            for (JsonObject x : st.coupons) if (x.has("image_id") && x.get("image_id").getAsInt() == r.i("imageID")) c = x;
            if (c == null) throw fail("Unknown coupon.");
            if (!r.s("CodeValue").trim().equalsIgnoreCase(str(c, "Barcode"))) throw fail("This code does not belong to this coupon.");
            if (!r.acc.redeemed.add(c.get("CouponId").getAsString() + ":" + str(c, "Barcode"))) throw fail("You already redeemed this coupon.");
            return "Coupon redeemed: " + c.get("PromoText").getAsString() + " at " + c.get("organizationName").getAsString() + ".";
        });
    }

    JsonObject cancelViolation(Req r, JsonObject params, boolean bankAuthorized) {
        Req q = new Req();
        q.body = params;
        JsonObject v = null;
        for (JsonObject x : st.violations)
            if (str(x, "Codigo").equals(q.s("code")) && str(x, "Matricula").equalsIgnoreCase(q.s("plate").trim()) && x.get("CityId").getAsInt() == q.i("cityId")) v = x;
        if (v == null) return p3ds(-1, "Unknown violation.", r.acc);
        if (v.has("paid")) return p3ds(-1, "This violation is already cancelled.", r.acc);
        JsonObject city = st.city(q.i("cityId"));
        if (!city.get("cancelViolation").getAsBoolean()) return p3ds(-1, "Violations of this city cannot be cancelled in the app.", r.acc);
        double amount = city.get("AmountViolation").getAsDouble(), fee = city.get("ConvFeeViolation").getAsDouble();
        int method = q.i("paymentMethod");
        if (method == 0 && redsys(q.i("cityId")) && !bankAuthorized) {
            JsonObject p = pending(r, "violation", amount + fee);
            p.add("params", params.deepCopy());
            JsonObject res = p3ds(0, "Bank authentication needed.", r.acc);
            res.add("authentication_data", authData(r, p.get("id").getAsInt()));
            return res;
        }
        if (!st.nonceOk(q.s("authNonce"), st.threeDS() && method == 0 && !bankAuthorized)) return p3ds(-1, "3-D Secure authentication failed.", r.acc);
        Pay p = st.pay(r.acc, method, q.i("tokenId"), amount + fee, "Violation " + str(v, "Codigo"));
        if (!p.ok()) return p3ds(p.status, p.message, r.acc);
        v.addProperty("paid", Store.now());
        v.addProperty("Id", st.next());
        v.addProperty("accountId", r.acc.id);
        v.addProperty("Precio", amount);
        v.addProperty("convFee", fee);
        v.addProperty("TipoPago", method);
        v.addProperty("DescripcionPago", payDesc(r.acc, method, q.i("tokenId")));
        return p3ds(1, "Violation " + str(v, "Codigo") + " was cancelled: " + money(amount + fee) + ".", r.acc);
    }

    static String ticketImage(JsonObject t) throws Exception {
        BufferedImage img = new BufferedImage(400, 220, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 400, 220);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
        g.drawString("PARKING TICKET " + t.get("TicketCode").getAsString(), 16, 36);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 16));
        g.drawString("Plate: " + t.get("PlateNumber").getAsString(), 16, 76);
        g.drawString(t.get("ViolationType").getAsString(), 16, 106);
        g.drawString(t.get("Location").getAsString(), 16, 136);
        g.drawString("Amount: " + String.format("%.2f", t.get("Amount").getAsDouble()) + (t.get("IsPaid").getAsBoolean() ? "  PAID" : ""), 16, 166);
        g.drawString(Instant.ofEpochSecond(t.get("Added").getAsLong()).toString(), 16, 196);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    // ================================================================= web pages and storage

    String form(String action, String method, String fields, String submit) {
        return "<form action='" + action + "' method='" + method + "'>" + fields + "<p><button type='submit' style='font-size:40px'>" + esc(submit) + "</button></p></form>";
    }

    static String hidden(String k, String v) { return "<input type='hidden' name='" + k + "' value='" + esc(v) + "'>"; }
    static String input(String label, String k) { return "<p>" + esc(label) + "<br><input name='" + k + "' style='font-size:40px'></p>"; }

    private void pages() {
        b.prefix("/3ds/", r -> {
            String step = r.path.substring(5);
            if (step.equals("Result")) return Raw.html(page("3-D Secure", "<p>" + esc(r.q.getOrDefault("message", "")) + "</p>"));
            String cancel = r.base + "/3ds/Result?status=0&nonce=NA&message=Canceled";
            if (step.equals("confirm")) {
                String nonce = "3ds_" + Store.token();
                st.nonces.put(nonce, o("card", r.s("cardTokenize"), "amount", r.s("amount"), "kind", r.s("kind")));
                return goTo("Authenticated", r.base + "/3ds/Result?status=1&nonce=" + nonce + "&message=OK");
            }
            if (!step.equals("sale") && !step.equals("verify") && !step.equals("topup")) throw new Fail(404, 404, "No page");
            String tok = r.s("cardTokenize");
            Card card = null;
            for (Account a : st.accounts.values()) for (Card c : a.cards) if (tok.equals(c.tokenizedCard)) card = c;
            if (tok.isEmpty() || (card == null && !step.equals("verify")))
                return goTo("3-D Secure", r.base + "/3ds/Result?status=0&nonce=NA&message=" + java.net.URLEncoder.encode("The card was not recognised.", StandardCharsets.UTF_8));
            String what = card != null ? "card ending " + card.last_4_digits : "card " + r.s("cardBin") + "…";
            return Raw.html(page("3-D Secure", "<p>Confirm the payment of " + esc(r.s("amount").isEmpty() ? "0" : r.s("amount")) + " with your " + esc(what) + ".</p>"
                    + form(r.base + "/3ds/confirm", "post", hidden("cardTokenize", tok) + hidden("amount", r.s("amount")) + hidden("kind", step), "Authenticate")
                    + "<p><a href='" + esc(cancel) + "'>Cancel</a></p>"));
        });
        b.prefix("/redsys/", r -> {
            String step = r.path.substring(8);
            int id = parse(r.s(step.equals("pay") ? "req" : "paymentId"));
            JsonObject p = st.payments.get(id);
            if (step.equals("done")) return Raw.html(page("Payment", "<p>" + (r.s("status").equals("1") ? "Paid." : "Not paid.") + "</p>"));
            if (p == null) return goTo("Payment", r.base + "/redsys/done?status=-1&paymentId=" + id);
            if (step.equals("confirm")) {
                p.addProperty("authorized", true);
                return goTo("Payment authorised", r.base + "/redsys/done?status=1&paymentId=" + id + "&is3DSmethod=false");
            }
            return Raw.html(page("Card payment", "<p>Pay " + esc(money(p.get("amount").getAsDouble())) + ".</p>"
                    + form(r.base + "/redsys/confirm", "post", hidden("paymentId", String.valueOf(id)), "Pay")
                    + "<p><a href='" + esc(r.base + "/redsys/done?status=-1&paymentId=" + id) + "'>Cancel</a></p>"));
        });
        b.prefix("/univ/", r -> {
            String step = r.path.substring(6);
            if (step.equals("login"))
                return Raw.html(page("University card", form(r.base + "/univ/auth", "get", hidden("cid", r.s("cid")) + input("Student ID", "student") + input("PIN", "pin"), "Sign in")));
            if (step.equals("auth")) {
                if (!r.s("student").matches("\\w{4,}") || !r.s("pin").matches("\\d{4,}"))
                    return Raw.html(page("University card", "<p>Student ID or PIN not valid.</p><p><a href='" + esc(r.base + "/univ/login?cid=" + r.s("cid")) + "'>Back</a></p>"));
                String skey = Store.token();
                st.univSessions.put(skey, r.i("cid"));
                return goTo("Signed in", r.base + "/univ/done?skey=" + skey + "&cid=" + r.i("cid"));
            }
            return Raw.html(page("University card", "<p>Done.</p>"));
        });
        b.prefix("/ach", r -> {
            if (r.path.equals("/ach"))
                return Raw.html(page("Bank account (ACH)", form(r.base + "/ach/submit", "get", hidden("sessionToken", r.s("sessionToken"))
                        + input("First name", "firstName") + input("Last name", "lastName") + input("Routing number", "routing") + input("Account number", "account"), "Link account")));
            Account a;
            try { a = st.byToken(new String(Base64.getDecoder().decode(r.s("sessionToken")), StandardCharsets.UTF_8).split(":")[0]); } catch (IllegalArgumentException e) { a = null; }
            String routing = digits(r.s("routing")), account = digits(r.s("account"));
            String error = a == null ? "Your session is not valid. Please open this page from the app again." : !aba(routing) ? "The routing number is not valid."
                    : account.length() < 4 || account.length() > 17 ? "The account number is not valid." : null;
            if (error != null) return Raw.html(page("Bank account (ACH)", "<p>" + esc(error) + "</p>"));
            a.ach = o("Id", st.next(), "AccountId", a.id, "Active", true, "AllowPurchase", true, "IsVerified", true, "CanConfirm", false, "CanRetry", false,
                    "HasPendingPayment", false, "AccountNumber", account.substring(account.length() - 4), "RoutingNumber", routing, "AccountType", "checking",
                    "OwnershipType", "personal", "FirstName", r.s("firstName"), "LastName", r.s("lastName"), "BusinessName", "", "BillingAddress", "", "City", "", "State", "", "ZipCode", "", "Nonce", "");
            return goTo("Bank account linked", r.base + "/ACHSuccess");
        });
        b.prefix("/ACHSuccess", r -> Raw.html(page("Bank account linked", "<p>You can close this page.</p>")));
        b.prefix("/info/", r -> Raw.html(page(r.path.substring(6), "<p>Stand-in page: " + esc(r.path.substring(6)) + ".</p>")));
        b.prefix("/upload/", r -> {
            String key = r.path.substring(8);
            if (r.method.equals("PUT") || r.method.equals("POST")) {
                if (key.isEmpty() || r.bytes.length == 0) throw new Fail(400, 400, "Nothing to store");
                st.uploads.put(key, r.bytes);
                return o("status", 1, "key", key, "size", r.bytes.length);
            }
            byte[] data = st.uploads.get(key);
            if (data == null) throw new Fail(404, 404, "No such object");
            return new Raw(200, "application/octet-stream", data, null);
        });
    }

    static boolean aba(String n) {
        if (!n.matches("\\d{9}")) return false;
        int[] w = {3, 7, 1};
        int s = 0;
        for (int i = 0; i < 9; i++) s += (n.charAt(i) - '0') * w[i % 3];
        return s % 10 == 0;
    }
}
