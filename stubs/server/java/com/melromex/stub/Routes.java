/*
 * Stand-in for the app's own server (see StandInServer): the handlers of its requests.
 */
package com.melromex.stub;

import static com.melromex.stub.StandInServer.a;
import static com.melromex.stub.StandInServer.arr;
import static com.melromex.stub.StandInServer.between;
import static com.melromex.stub.StandInServer.in;
import static com.melromex.stub.StandInServer.local;
import static com.melromex.stub.StandInServer.number;
import static com.melromex.stub.StandInServer.o;
import static com.melromex.stub.StandInServer.obj;
import static com.melromex.stub.StandInServer.page;
import static com.melromex.stub.StandInServer.search;
import static com.melromex.stub.StandInServer.tableFilter;
import static com.melromex.stub.StandInServer.text;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.melromex.stub.StandInServer.Fail;
import com.melromex.stub.StandInServer.Handler;
import com.melromex.stub.StandInServer.Req;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * The stand-in server's table of request key to handler (see StandInServer, which stands in for the
 * app's server): each handler reads and changes the server's in-memory records and answers in the
 * shape the app's response class for that key reads.
 */
class Routes {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ENGLISH);
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH);
    private static final DateTimeFormatter DAY_TIME = DateTimeFormatter.ofPattern("dd/MM/yyyy hh:mm a", Locale.ENGLISH);
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH).withZone(ZoneOffset.UTC);
    private static final SecureRandom RANDOM = new SecureRandom();

    private final StandInServer server;
    private final JsonObject seed;
    /** Failed login or OTP-send attempts by login id, for the captcha. */
    private final Map<String, Integer> failures = new java.util.concurrent.ConcurrentHashMap<>();

    Routes(StandInServer server) {
        this.server = server;
        this.seed = server.seed;
    }

    private void on(String key, Handler handler) {
        server.routes.put(key, handler);
    }

    private void open(String key, Handler handler) {
        on(key, handler);
        server.open.add(key);
    }

    void register() {
        account();
        attendance();
        tasks();
        crm();
        expenses();
        leaves();
        ordersTicketsPlaces();
        chatBroadcasts();
        reports();
        team();
    }

    // ---------------------------------------------------------------------------------------------
    // Config, login, session, account
    // ---------------------------------------------------------------------------------------------

    private void account() {
        open("config", this::config);
        open("emp/login", r -> {
            if (r.b("withOtp")) {
                return session(verifyOtp(r, "LOGIN"));
            }
            if (r.b("withCode")) {
                // A code the sign-in page below gave, good once.
                JsonObject code = r.p("code") == null ? null : server.kind("webcode").remove(r.p("code"));
                if (code == null) {
                    throw new Fail(400, "This sign-in has expired. Please sign in again.");
                }
                return session(server.get("employee", text(code.get("_emp"))));
            }
            return passwordLogin(r);
        });
        open("emp/login/2fa", r -> session(verifyOtp(r, "TWO_FACTOR_AUTH")));
        // The other sign-in (config loginWith): its page asks for the login id and password, then
        // sends the browser to the callback with a one-time code, which the app logs in with.
        open("sso/authorize", r -> {
            JsonObject emp = employeeByLogin(r.p("login"));
            if (emp == null || !text(emp.get("password")).equals(r.p("password"))) {
                String page = "<html><body><form method=\"get\"><input name=\"login\" placeholder=\"Email or phone\">"
                        + "<input name=\"password\" type=\"password\"><button>Sign in</button></form></body></html>";
                return o("_file", Base64.getEncoder().encodeToString(page.getBytes(StandardCharsets.UTF_8)), "_type", "text/html");
            }
            String code = text(server.add("webcode", o("id", StandInServer.newSecret()), emp).get("id"));
            return o("_location", server.base + "/sso/callback?code=" + code);
        });
        open("emp/otp/send", r -> {
            String login = r.p("email");
            JsonObject captcha = captchaCheck(r, login, "EMP_OTP_SEND");
            if (captcha != null) {
                return captcha;
            }
            JsonObject emp = employeeByLogin(login);
            if (emp == null) {
                failures.merge(key(login, "EMP_OTP_SEND"), 1, Integer::sum);
                throw new Fail(404, "No employee has the login id " + login + ".");
            }
            return otpAnswer(newOtp(emp, "LOGIN"));
        });
        Handler resend = r -> {
            JsonObject tx = server.get("otp", r.p("transactionId"));
            tx.addProperty("otp", otpCode());
            deliverOtp(tx);
            return otpAnswer(tx);
        };
        open("emp/login/2fa/resend", resend);
        open("emp/otp/resend", resend);
        open("emp/captcha", r -> {
            JsonObject c = server.get("captcha", r.p("captchaId"));
            c.addProperty("text", captchaText());
            return o("d", captchaImage(text(c.get("text"))));
        });
        for (String locale : seed.getAsJsonObject("locales").keySet()) {
            open("locale/" + locale, r -> o("url", server.base + "/locale/" + locale,
                    "data", obj(seed.getAsJsonObject("locales").getAsJsonObject(locale), "data"), "userData", o()));
        }
        open("files/", r -> {
            JsonObject f = server.get("file", r.key.substring("files/".length()));
            return o("_file", f.get("bytes"), "_type", f.get("type"));
        });
        on("emp/upload", r -> {
            // Multipart with one part named "file": its bytes are kept and served at files/{id}.
            byte[] bytes = filePart(r.raw);
            JsonObject f = server.add("file", o("bytes", Base64.getEncoder().encodeToString(bytes),
                    "type", "IMAGE".equalsIgnoreCase(r.query.get("fileType")) ? "image/jpeg" : "application/octet-stream",
                    "folder", r.query.get("type")), r.emp);
            return o("d", server.base + "/files/" + text(f.get("id")));
        });
        on("emp/logout", r -> {
            server.sessions.remove(r.sid);
            return o("msg", "You are logged out.");
        });
        on("emp/get", r -> user(r.emp, r.sid));
        on("emp/profile/update", r -> {
            for (String f : new String[]{"addr", "bgrp", "dob", "gender", "thumb"}) {
                if (r.p(f) != null) {
                    r.emp.addProperty(f, r.p(f));
                }
            }
            if (r.n("dob") != null) {
                // The app sends the birth date as epoch milliseconds; it is kept as a day.
                r.emp.addProperty("dob", DAY.format(local(r.n("dob"))));
            }
            if (r.b("rThumb")) {
                r.emp.remove("thumb");
            }
            return user(r.emp, r.sid);
        });
        on("emp/settings/update", r -> {
            JsonObject settings = obj(r.emp, "appSettings").deepCopy();
            if (settings.size() == 0) {
                settings = obj(seed.getAsJsonObject("employeeDefaults"), "appSettings").deepCopy();
            }
            if (r.p("locale") != null) {
                if (!seed.getAsJsonObject("locales").has(r.p("locale"))) {
                    throw new Fail(400, "The language " + r.p("locale") + " is not offered.");
                }
                settings.addProperty("locale", r.p("locale"));
            }
            if (r.p("push") != null) {
                settings.addProperty("push", r.b("push"));
            }
            if (r.p("track") != null) {
                r.emp.addProperty("track", r.b("track"));
            }
            r.emp.add("appSettings", settings);
            return user(r.emp, r.sid);
        });
        on("emp/password/update", r -> {
            if (!text(r.emp.get("password")).equals(r.p("oldPassword"))) {
                throw new Fail(400, "The current password is wrong.");
            }
            String next = r.p("newPassword");
            if (next == null || next.length() < 6 || next.contains(" ")) {
                throw new Fail(400, "The new password needs at least 6 characters and no spaces.");
            }
            if (!next.equals(r.p("confirmPassword"))) {
                throw new Fail(400, "The new passwords do not match.");
            }
            r.emp.addProperty("password", next);
            return o("msg", "Password changed.");
        });
        on("emp/alternate/login/update", r -> {
            JsonObject alt = o("username", r.p("username"), "password", r.p("password"), "active", r.b("active"));
            JsonObject other = employeeByLogin(r.p("username"));
            if (r.p("username") == null || other != null && other != r.emp) {
                throw new Fail(400, "This login id can't be used.");
            }
            r.emp.add("alternateLogin", alt);
            r.emp.addProperty("alternate", r.b("active"));
            return o("alternateLogin", alt, "msg", "Alternate login saved.");
        });
        on("emp/tracker/events", r -> {
            server.add("event", o("value", r.p("value")), r.emp);
            return o("msg", "Saved.");
        });
    }

    private JsonObject config(Req r) {
        JsonObject c = seed.getAsJsonObject("config").deepCopy();
        JsonObject urls = new JsonObject();
        for (String key : server.routes.keySet()) {
            if (!key.endsWith("/") && !key.equals("config")) {
                urls.add(key, o("name", key, "url", server.base + "/" + key, "timeOut", 30000, "cacheable", false, "version", "1"));
            }
        }
        c.add("urls", urls);
        JsonArray locales = new JsonArray();
        for (Map.Entry<String, JsonElement> l : seed.getAsJsonObject("locales").entrySet()) {
            locales.add(o("key", l.getKey(), "title", text(l.getValue().getAsJsonObject().get("title")), "url", server.base + "/locale/" + l.getKey()));
        }
        c.add("appLocales", locales);
        for (JsonElement option : c.getAsJsonArray("loginWith")) {
            for (String url : new String[]{"redirect", "startsWith"}) {
                option.getAsJsonObject().addProperty(url, server.base + "/" + text(option.getAsJsonObject().get(url)));
            }
        }
        c.add("channels", channels());
        // The app is blocked for versions below the data's minimum, and for an account that its
        // data marks as blocked.
        JsonObject block = seed.getAsJsonObject("block");
        Long version = number(r.exchange.getRequestHeaders().getFirst("vcode"));
        if (version != null && version < block.get("belowVersionCode").getAsLong()) {
            c.addProperty("block", text(block.get("message")));
        } else if (r.emp != null && text(r.emp.get("block")) != null) {
            c.addProperty("block", text(r.emp.get("block")));
        }
        c.addProperty("loggedIn", r.emp != null);
        if (r.emp != null) {
            c.add("employeeResponse", user(r.emp, r.sid));
        }
        return c;
    }

    /** The menu's channels; a web page channel's action names a page of this server. */
    private JsonArray channels() {
        JsonArray channels = seed.getAsJsonArray("channels").deepCopy();
        for (JsonElement c : channels) {
            String action = text(c.getAsJsonObject().get("action"));
            if (text(c.getAsJsonObject().get("channelType")).startsWith("html") && action != null && !action.contains("://")) {
                c.getAsJsonObject().addProperty("action", server.base + "/" + action);
            }
        }
        return channels;
    }

    /** The signed-in employee as the app's User: their record over the defaults, with the session. */
    private JsonObject user(JsonObject emp, String sid) {
        JsonObject defaults = seed.getAsJsonObject("employeeDefaults");
        JsonObject u = defaults.deepCopy();
        u.remove("tracker");
        u.remove("leaveBalance");
        for (Map.Entry<String, JsonElement> f : emp.entrySet()) {
            if (!f.getKey().equals("password") && !f.getKey().equals("leaveBalance")) {
                u.add(f.getKey(), f.getValue().deepCopy());
            }
        }
        u.addProperty("appSessionId", sid);
        for (String day : new String[]{"dob", "doj"}) {
            u.addProperty(day, isoDay(emp, day));
        }
        u.add("leaveTypes", seed.get("leaveTypes").deepCopy());
        u.add("channels", channels());
        u.add("allChannels", channels());
        u.add("punchInOutResponse", punchState(emp));
        u.add("genderList", obj(seed.getAsJsonObject("config"), "gender"));
        // The labels of the user's language, which the app looks up before its own locale data.
        u.add("localeData", obj(obj(seed.getAsJsonObject("locales"), text(obj(u, "appSettings").get("locale"))), "data").deepCopy());
        for (Map.Entry<String, JsonElement> url : obj(u, "configUrls").entrySet()) {
            // A backend of this server is named by its path.
            if (!text(url.getValue()).contains("://")) {
                url.setValue(new com.google.gson.JsonPrimitive(server.base + "/" + text(url.getValue())));
            }
        }
        for (JsonElement type : arr(u, "noteTypes")) {
            if (type.getAsJsonObject().has("icon")) {
                type.getAsJsonObject().addProperty("icon", server.base + "/" + text(type.getAsJsonObject().get("icon")));
            }
        }
        JsonObject sdk = obj(defaults, "tracker").deepCopy();
        boolean in = openAttendance(text(emp.get("id"))) != null;
        sdk.addProperty("s", true);
        sdk.addProperty("sid", sid);
        sdk.addProperty("sw", in);
        sdk.addProperty("punchIn", in);
        sdk.addProperty("accountTitle", text(defaults.get("accountTitle")));
        sdk.addProperty("nMsg", text(defaults.get("nMsg")));
        u.add("sdkResponse", sdk);
        JsonObject visit = text(emp.get("_visit")) == null ? null : server.kind("visit").get(text(emp.get("_visit")));
        if (visit == null) {
            u.add("checkInButton", o("key", "CHECK_IN", "label", "Check in", "value", "Check in", "hint", "Check in at a customer", "leadLabel", "Lead",
                    "leadHint", "Check in at a lead", "bgColor", "#2E7D32", "textColor", "#FFFFFF"));
        } else {
            // The party of the visit: its heading, name and id.
            JsonObject at = o("key", "lead".equals(text(visit.get("kind"))) ? "Lead" : "Customer", "value", visit.get("entityName"), "id", visit.get("entityId"));
            // Its label and hint head and fill the check-out's picker of the visit's form.
            u.add("checkOutButton", o("key", "CHECK_OUT", "label", "Visit type", "value", "Check out", "hint", "Choose the type of visit", "bgColor", "#C62828",
                    "textColor", "#FFFFFF", "lead".equals(text(visit.get("kind"))) ? "lead" : "customer", at));
        }
        // A login that checks in on a form (checkIn false) gets the form's fields.
        if (text(emp.get("checkInForm")) != null) {
            JsonObject form = formOrFail(text(emp.get("checkInForm")));
            u.add("checkInForm", o("id", form.get("id"), "data", arr(form, "data")));
        }
        u.addProperty("s", true);
        return u;
    }

    private JsonObject passwordLogin(Req r) {
        String login = r.p("username");
        JsonObject captcha = captchaCheck(r, login, "EMP_LOGIN");
        if (captcha != null) {
            return captcha;
        }
        JsonObject emp = employeeByLogin(login);
        boolean alternate = emp != null && obj(emp, "alternateLogin").has("username")
                && login.equalsIgnoreCase(text(obj(emp, "alternateLogin").get("username")));
        String password = emp == null ? null : alternate ? text(obj(emp, "alternateLogin").get("password")) : text(emp.get("password"));
        if (emp == null || password == null || !password.equals(r.p("password"))) {
            int failed = failures.merge(key(login, "EMP_LOGIN"), 1, Integer::sum);
            JsonObject answer = o("s", false, "rc", 401, "ed", "The login id or the password is wrong.");
            if (failed >= seed.get("loginCaptchaAfter").getAsInt()) {
                answer.add("captcha", newCaptcha(login, "EMP_LOGIN"));
            }
            return answer;
        }
        failures.remove(key(login, "EMP_LOGIN"));
        // An account bound to a device accepts logins only from it until a manager unlocks it.
        String device = r.p("deviceId");
        if (emp.has("deviceLock") && emp.get("deviceLock").getAsBoolean() && device != null) {
            if (text(emp.get("_device")) != null && !device.equals(text(emp.get("_device")))) {
                throw new Fail(403, "This account is in use on another device. Ask your manager to unlock it.");
            }
            emp.addProperty("_device", device);
        }
        if (emp.has("twoFactor") && emp.get("twoFactor").getAsBoolean()) {
            JsonObject tx = newOtp(emp, "TWO_FACTOR_AUTH");
            return o("twoFactorAuthentication", true, "transactionId", tx.get("id"), "loginId", tx.get("loginId"),
                    "otpLength", seed.get("otpLength"), "twoFaMsg", "Enter the code sent to " + text(tx.get("loginId")));
        }
        return session(emp);
    }

    private JsonObject session(JsonObject emp) {
        String sid = StandInServer.newSecret();
        server.sessions.put(sid, text(emp.get("id")));
        JsonObject u = user(emp, sid);
        u.addProperty("msg", "Welcome, " + text(emp.get("name")) + ".");
        return u;
    }

    private JsonObject employeeByLogin(String login) {
        if (login == null) {
            return null;
        }
        String id = login.trim();
        return server.find("employee", e -> id.equalsIgnoreCase(text(e.get("email"))) || id.equals(text(e.get("mobile")))
                || obj(e, "alternateLogin").has("username") && obj(e, "alternateLogin").get("active").getAsBoolean()
                && id.equalsIgnoreCase(text(obj(e, "alternateLogin").get("username"))));
    }

    private static String key(String login, String src) {
        return src + ":" + (login == null ? "" : login.trim().toLowerCase());
    }

    /**
     * After too many failures for a login id and step, the step needs a captcha: an answer with a
     * new one (s=false) when the request carries none or the wrong text, else null.
     */
    private JsonObject captchaCheck(Req r, String login, String src) {
        if (failures.getOrDefault(key(login, src), 0) < seed.get("loginCaptchaAfter").getAsInt()) {
            return null;
        }
        JsonObject c = r.p("captchaId") == null ? null : server.kind("captcha").get(r.p("captchaId"));
        if (c != null && src.equals(text(c.get("src"))) && text(c.get("text")).equalsIgnoreCase(r.p("captchaText"))) {
            server.kind("captcha").remove(text(c.get("id")));
            failures.remove(key(login, src));
            return null;
        }
        return o("s", false, "rc", 401, "ed", c == null ? "Enter the text shown in the picture." : "The text does not match the picture.",
                "captcha", newCaptcha(login, src));
    }

    private JsonObject newCaptcha(String login, String src) {
        String text = captchaText();
        JsonObject c = server.add("captcha", o("text", text, "src", src, "login", login), null);
        return o("id", c.get("id"), "src", src, "img", captchaImage(text));
    }

    private static String captchaText() {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            b.append(letters.charAt(RANDOM.nextInt(letters.length())));
        }
        return b.toString();
    }

    /** The text drawn on a small PNG, base64 (the login screen decodes and shows it). */
    private static String captchaImage(String text) {
        BufferedImage image = new BufferedImage(160, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 160, 50);
        for (int i = 0; i < 8; i++) {
            g.setColor(new Color(RANDOM.nextInt(200), RANDOM.nextInt(200), RANDOM.nextInt(200)));
            g.drawLine(RANDOM.nextInt(160), RANDOM.nextInt(50), RANDOM.nextInt(160), RANDOM.nextInt(50));
        }
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 30));
        for (int i = 0; i < text.length(); i++) {
            g.setColor(new Color(RANDOM.nextInt(120), RANDOM.nextInt(120), RANDOM.nextInt(120)));
            g.drawString(String.valueOf(text.charAt(i)), 12 + i * 28, 35 + RANDOM.nextInt(8) - 4);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private JsonObject newOtp(JsonObject emp, String purpose) {
        String mobile = text(emp.get("mobile"));
        JsonObject tx = server.add("otp", o("emp", emp.get("id"), "purpose", purpose, "otp", otpCode(), "tries", 0,
                "loginId", mobile == null ? text(emp.get("email")) : "******" + mobile.substring(Math.max(0, mobile.length() - 4))), null);
        deliverOtp(tx);
        return tx;
    }

    private String otpCode() {
        int length = seed.get("otpLength").getAsInt();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) {
            b.append(RANDOM.nextInt(10));
        }
        return b.toString();
    }

    /** There is no SMS gateway here: the code is written to the server's console. */
    private static void deliverOtp(JsonObject tx) {
        System.out.println("[stand-in server] one-time code for " + text(tx.get("loginId")) + " (" + text(tx.get("purpose")) + "): " + text(tx.get("otp")));
    }

    private JsonObject otpAnswer(JsonObject tx) {
        return o("transactionId", tx.get("id"), "otpLength", seed.get("otpLength"), "loginId", tx.get("loginId"), "msg", "A code was sent to " + text(tx.get("loginId")) + ".");
    }

    /** The employee whose one-time code the request gives; three wrong codes void the transaction. */
    private JsonObject verifyOtp(Req r, String purpose) {
        JsonObject tx = r.p("transactionId") == null ? null : server.kind("otp").get(r.p("transactionId"));
        if (tx == null || !purpose.equals(text(tx.get("purpose")))) {
            throw new Fail(400, "This code has expired. Ask for a new one.");
        }
        if (!text(tx.get("otp")).equals(r.p("otp") == null ? null : r.p("otp").trim())) {
            int tries = tx.get("tries").getAsInt() + 1;
            tx.addProperty("tries", tries);
            if (tries >= 3) {
                server.kind("otp").remove(text(tx.get("id")));
            }
            throw new Fail(400, "The code is wrong.");
        }
        server.kind("otp").remove(text(tx.get("id")));
        return server.get("employee", text(tx.get("emp")));
    }

    private static byte[] filePart(byte[] raw) {
        // The part's content starts after the first blank line and ends before the closing boundary.
        String latin = new String(raw, StandardCharsets.ISO_8859_1);
        int start = latin.indexOf("\r\n\r\n");
        int end = latin.lastIndexOf("\r\n--");
        if (start < 0 || end <= start) {
            throw new Fail(400, "No file was sent.");
        }
        return java.util.Arrays.copyOfRange(raw, start + 4, end);
    }

    // ---------------------------------------------------------------------------------------------
    // Attendance, check-ins, tracking, dashboard, holidays
    // ---------------------------------------------------------------------------------------------

    private void attendance() {
        on("emp/punch", r -> punch(r, r.emp));
        on("emp/manpower/punch", r -> {
            JsonObject worker = manpower(r);
            JsonObject answer = punch(r, worker);
            worker.addProperty("punchState", text(answer.get("punchState")));
            worker.addProperty("last", TIME.format(local(System.currentTimeMillis())));
            return answer;
        });
        on("emp/checkin", r -> {
            JsonObject form = form(r.p("formId"));
            server.add("checkin", o("formId", r.p("formId"), "formTitle", form == null ? "Check-in" : text(form.get("title")),
                    "_values", obj(r.body, "data"), "time", r.n("timeStamp") != null && r.n("timeStamp") > 0 ? r.n("timeStamp") : System.currentTimeMillis(),
                    "followUpTime", r.n("followUpTime"), "followUpComment", r.p("followUpComment")), r.emp);
            return o("msg", "Checked in.");
        });
        on("emp/attendance/list", r -> {
            String who = r.p("employeeId") != null ? r.p("employeeId") : r.empId();
            List<JsonObject> days = between(server.all("attendance", a -> who.equals(text(a.get("_emp")))), r, "inTime");
            days.sort(Comparator.comparing((JsonObject a) -> a.get("inTime").getAsLong()).reversed());
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject a : days) {
                Long out = a.has("outTime") ? a.get("outTime").getAsLong() : null;
                long minutes = ((out != null ? out : System.currentTimeMillis()) - a.get("inTime").getAsLong()) / 60000;
                String duration = minutes / 60 + "h " + minutes % 60 + "m";
                rows.add(o("id", a.get("id"), "date", a.get("date"), "in", TIME.format(local(a.get("inTime").getAsLong())),
                        "out", out == null ? null : TIME.format(local(out)), "dateOut", out == null ? null : DAY.format(local(out)),
                        "durationS", duration, "durationMsg", out == null ? "Punched in for " + duration : "Worked " + duration));
            }
            return page(rows, r);
        });
        on("emp/attendance/detail", r -> {
            String key = r.p("date");
            JsonObject a = server.find("attendance", x -> key != null && (key.equals(text(x.get("id")))
                    || key.equals(text(x.get("date"))) && r.empId().equals(text(x.get("_emp")))));
            if (a == null) {
                throw new Fail(404, "No attendance on " + key + ".");
            }
            Map<String, String> checkins = new LinkedHashMap<>();
            long dayEnd = a.has("outTime") ? a.get("outTime").getAsLong() : Long.MAX_VALUE;
            for (JsonObject c : server.all("checkin", c -> text(a.get("_emp")).equals(text(c.get("_emp"))))) {
                long at = c.get("time").getAsLong();
                if (at >= a.get("inTime").getAsLong() && at <= dayEnd) {
                    checkins.put("Check-in " + TIME.format(local(at)), text(c.get("formTitle")));
                }
            }
            return o("in", punchDetail(a, "in", checkins), "out", a.has("outTime") ? punchDetail(a, "out", null) : null);
        });
        on("emp/holiday/list", r -> {
            JsonObject holidays = new JsonObject();
            for (JsonElement h : seed.getAsJsonArray("holidays")) {
                String date = text(h.getAsJsonObject().get("date"));
                if (!holidays.has(date)) {
                    holidays.add(date, new JsonArray());
                }
                holidays.getAsJsonArray(date).add(text(h.getAsJsonObject().get("name")));
            }
            JsonObject birthdays = new JsonObject();
            int year = LocalDate.now().getYear();
            for (JsonObject e : server.all("employee", null)) {
                if (text(e.get("dob")) != null) {
                    LocalDate dob = LocalDate.parse(text(e.get("dob")), DAY);
                    String date = dob.withYear(year).toString();
                    if (!birthdays.has(date)) {
                        birthdays.add(date, new JsonArray());
                    }
                    birthdays.getAsJsonArray(date).add(text(e.get("name")));
                }
            }
            return o("data", holidays, "birthday", birthdays, "startDate", year - 1 + "-01-01", "endDate", year + 1 + "-12-31");
        });
        Handler positions = r -> {
            String who = r.p("id") != null ? r.p("id") : r.empId();
            Long start = r.n("start");
            Long end = r.n("end");
            if (start == null && r.p("date") != null) {
                LocalDate day = LocalDate.parse(r.p("date"), r.p("date").contains("/") ? DAY : DateTimeFormatter.ISO_LOCAL_DATE);
                start = day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
                end = start + 86400000L - 1;
            }
            List<JsonObject> points = new ArrayList<>();
            double km = 0;
            for (JsonObject p : server.all("position", p -> who.equals(text(p.get("_emp"))))) {
                long ts = p.get("ts").getAsLong();
                if ((start == null || ts >= start) && (end == null || ts <= end)) {
                    if (!points.isEmpty()) {
                        JsonObject prev = points.get(points.size() - 1);
                        km += distanceKm(prev.get("lat").getAsDouble(), prev.get("lng").getAsDouble(), p.get("lt").getAsDouble(), p.get("lg").getAsDouble());
                    }
                    points.add(o("lat", p.get("lt"), "lng", p.get("lg"), "time", ts, "date", DAY_TIME.format(local(ts)), "color", "#1565C0",
                            "speed", text(p.get("spd")), "bty", p.has("bty") ? p.get("bty").getAsInt() : null, "sid", p.get("sid")));
                }
            }
            JsonObject answer = o("data", points, "total", points.size(), "count", points.size(), "hm", false, "estimateRoute", false,
                    "bottomTab", o("text", String.format(Locale.ENGLISH, "%d points, %.1f km", points.size(), km), "textColor", "#FFFFFF", "bgcolor", "#1565C0"));
            return answer;
        };
        on("emp/track/positions", positions);
        on("manager/emp/positions", positions);
        on("emp/track/summary", r -> {
            LocalDate day = r.p("date") == null ? LocalDate.now() : LocalDate.parse(r.p("date"), r.p("date").contains("/") ? DAY : DateTimeFormatter.ISO_LOCAL_DATE);
            List<JsonObject> items = new ArrayList<>();
            for (JsonObject f : feed(r.empId())) {
                if (local(f.get("_at").getAsLong()).toLocalDate().equals(day)) {
                    long minutes = f.has("_for") ? f.get("_for").getAsLong() / 60000 : -1;
                    items.add(o("time", f.get("_at"), "date", TIME.format(local(f.get("_at").getAsLong())), "label", f.get("title"), "address", f.get("detail"),
                            "timeTaken", minutes < 0 ? null : minutes / 60 + "h " + minutes % 60 + "m",
                            "bgColor", "#FFFFFF", "textColor", "#212121", "iconBgColor", f.get("color")));
                }
            }
            long points = server.all("position", p -> r.empId().equals(text(p.get("_emp")))
                    && local(p.get("ts").getAsLong()).toLocalDate().equals(day)).size();
            return o("widgets", a(o("label", "Activities", "value", String.valueOf(items.size()), "type", 1, "labelC", "#757575", "textColor", "#1565C0", "iconBgColor", "#E3F2FD"),
                    o("label", "Positions", "value", String.valueOf(points), "type", 1, "labelC", "#757575", "textColor", "#1565C0", "iconBgColor", "#E3F2FD")), "items", items);
        });
        on("emp/geocode/reverse", r -> {
            Double lat = r.p("lat") == null ? null : Double.valueOf(r.p("lat"));
            Double lng = r.p("lng") == null ? null : Double.valueOf(r.p("lng"));
            if (lat == null || lng == null) {
                throw new Fail(400, "A latitude and a longitude are needed.");
            }
            JsonObject near = nearest(lat, lng, 1.0);
            return o("address", near != null ? text(near.get("address")) : String.format(Locale.ENGLISH, "%.5f, %.5f", lat, lng));
        });
        Handler track = r -> {
            for (JsonElement p : arr(r.body, "data")) {
                JsonObject point = p.getAsJsonObject().deepCopy();
                point.remove("id");
                server.add("position", point, r.emp);
            }
            return o("msg", "Stored.");
        };
        on("sdk/track", track);
        on("sdk/heartbeat", r -> {
            track.handle(r);
            String sid = r.exchange.getRequestHeaders().getFirst("tlp-sid");
            JsonObject sdk = obj(seed.getAsJsonObject("employeeDefaults"), "tracker").deepCopy();
            boolean in = openAttendance(r.empId()) != null;
            sdk.addProperty("s", true);
            sdk.addProperty("sw", in);
            sdk.addProperty("punchIn", in);
            sdk.addProperty("sid", server.sessions.entrySet().stream().filter(s -> s.getValue().equals(r.empId()))
                    .map(Map.Entry::getKey).findFirst().orElse(sid));
            return sdk;
        });
        on("emp/dashboard", r -> {
            JsonObject filter = o("key", "today", "value", "Today", "url", server.base + "/emp/dashboard/widget",
                    "keyValue", o("today", "Today", "week", "This week", "month", "This month"));
            JsonArray widgets = a(widget("tasks", "today", r), widget("claims", "today", r));
            widgets.forEach(w -> w.getAsJsonObject().add("dateFilter", filter.deepCopy()));
            return o("widget", widgets);
        });
        on("emp/dashboard/widget", r -> widget(r.p("id"), r.p("key"), r));
    }

    /** The attendance record of someone who is punched in (no punch out yet), or null. */
    private JsonObject openAttendance(String who) {
        return server.find("attendance", a -> who.equals(text(a.get("_emp"))) && !a.has("outTime"));
    }

    private JsonObject punch(Req r, JsonObject who) {
        String state = r.p("punchState");
        if (!"IN".equals(state) && !"OUT".equals(state)) {
            throw new Fail(400, "A punch is IN or OUT.");
        }
        String id = text(who.get("id"));
        JsonObject open = openAttendance(id);
        long time = r.n("time") != null && r.n("time") > 0 ? r.n("time") : System.currentTimeMillis();
        JsonObject data = obj(r.body, "punchData");
        JsonObject geo = obj(data, "geoData");
        // The device checks an offline user's geofences; an online user's punch is checked here.
        JsonArray fences = arr(who, state.equals("IN") ? "inGeo" : "outGeo");
        boolean offline = (who.has("offline") ? who : seed.getAsJsonObject("employeeDefaults")).get("offline").getAsBoolean();
        if (!offline && fences.size() > 0 && !(geo.has("lat") && withinAny(fences, geo.get("lat").getAsDouble(), geo.get("lng").getAsDouble()))) {
            throw new Fail(400, "You are outside the permitted area to punch " + state.toLowerCase(Locale.ENGLISH) + ".");
        }
        if (state.equals("IN")) {
            if (open != null) {
                throw new Fail(409, "You are already punched in.");
            }
            String today = DAY.format(local(time));
            if (who.has("onePunchPerDay") && who.get("onePunchPerDay").getAsBoolean() && !who.has("_punchUnlocked")
                    && server.find("attendance", a -> id.equals(text(a.get("_emp"))) && today.equals(text(a.get("date")))) != null) {
                throw new Fail(409, "You have already punched in once today. Ask your manager to unlock punch in.");
            }
            who.remove("_punchUnlocked");
            JsonObject rec = o("date", today, "inTime", time, "inGeo", geo, "inImage", data.get("punchImage"),
                    "inNote", r.p("punchNote"), "inForm", r.body.get("punchFormData"));
            server.add("attendance", rec, who);
        } else {
            if (open == null) {
                throw new Fail(409, "You are not punched in.");
            }
            open.addProperty("outTime", Math.max(time, open.get("inTime").getAsLong()));
            open.add("outGeo", geo);
            open.add("outImage", data.get("punchImage"));
            open.addProperty("outNote", r.p("punchNote"));
            open.add("outForm", r.body.get("punchFormData"));
        }
        JsonObject answer = punchState(who);
        answer.addProperty("msg", state.equals("IN") ? "Punched in." : "Punched out.");
        answer.add("offlineId", r.body.get("offlineId"));
        answer.addProperty("iden", r.p("iden"));
        answer.addProperty("refresh", true);
        return answer;
    }

    /** The PunchResponse for someone's latest punch. */
    private JsonObject punchState(JsonObject who) {
        String id = text(who.get("id"));
        JsonObject last = null;
        for (JsonObject a : server.all("attendance", a -> id.equals(text(a.get("_emp"))))) {
            if (last == null || a.get("inTime").getAsLong() >= last.get("inTime").getAsLong()) {
                last = a;
            }
        }
        boolean in = last != null && !last.has("outTime");
        JsonObject answer = o("s", true, "punchState", in ? "IN" : "OUT", "currentTime", ISO.format(Instant.now()),
                "appSettings", who.has("appSettings") ? who.get("appSettings") : obj(seed.getAsJsonObject("employeeDefaults"), "appSettings"));
        if (last != null) {
            answer.addProperty("id", text(last.get("id")));
            answer.addProperty("punchTime", ISO.format(Instant.ofEpochMilli(in ? last.get("inTime").getAsLong() : last.get("outTime").getAsLong())));
            answer.addProperty("punchNote", text(last.get(in ? "inNote" : "outNote")));
        }
        return answer;
    }

    private JsonObject punchDetail(JsonObject a, String side, Map<String, String> extra) {
        JsonObject geo = obj(a, side + "Geo");
        Map<String, String> info = new LinkedHashMap<>();
        if (text(a.get(side + "Note")) != null) {
            info.put("Note", text(a.get(side + "Note")));
        }
        if (extra != null) {
            info.putAll(extra);
        }
        return o("time", DAY_TIME.format(local(a.get(side + "Time").getAsLong())), "lat", geo.get("lat"), "lng", geo.get("lng"),
                "address", geo.has("address") ? geo.get("address") : null, "image", a.get(side + "Image"), "keyValue", StandInServer.tree(info));
    }

    /** The nearest customer, lead or place within km of the point, or null. */
    private JsonObject nearest(double lat, double lng, double km) {
        JsonObject best = null;
        double bestKm = km;
        for (String kind : new String[]{"place", "customer", "lead"}) {
            for (JsonObject p : server.all(kind, p -> p.has("lat") && p.has("lng") && !p.get("lat").isJsonNull() && !p.get("lng").isJsonNull())) {
                double d = distanceKm(lat, lng, p.get("lat").getAsDouble(), p.get("lng").getAsDouble());
                if (d <= bestKm) {
                    best = p;
                    bestKm = d;
                }
            }
        }
        return best;
    }

    /** Whether the point is inside one of the geofences (a circle's radius in metres, or a polygon), as the app tests them. */
    private static boolean withinAny(JsonArray fences, double lat, double lng) {
        for (JsonElement f : fences) {
            JsonObject circle = obj(f.getAsJsonObject(), "circle");
            JsonArray points = arr(obj(f.getAsJsonObject(), "polygon"), "coordinate");
            if (circle.has("center") && distanceKm(lat, lng, obj(circle, "center").get("lat").getAsDouble(),
                    obj(circle, "center").get("lng").getAsDouble()) * 1000 <= circle.get("radius").getAsDouble()) {
                return true;
            }
            boolean inside = false;
            for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
                JsonObject a = points.get(i).getAsJsonObject();
                JsonObject b = points.get(j).getAsJsonObject();
                double aLat = a.get("lat").getAsDouble(), aLng = a.get("lng").getAsDouble(), bLat = b.get("lat").getAsDouble(), bLng = b.get("lng").getAsDouble();
                if ((aLng > lng) != (bLng > lng) && lat < (bLat - aLat) * (lng - aLng) / (bLng - aLng) + aLat) {
                    inside = !inside;
                }
            }
            if (inside) {
                return true;
            }
        }
        return false;
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    /** A dashboard widget counted from the employee's records in the range (today, week, month). */
    private JsonObject widget(String id, String range, Req r) {
        LocalDate today = LocalDate.now();
        LocalDate from = "month".equals(range) ? today.withDayOfMonth(1) : "week".equals(range) ? today.minusDays(today.getDayOfWeek().getValue() - 1) : today;
        long since = from.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        if ("claims".equals(id)) {
            List<JsonObject> claims = server.all("expense", e -> r.empId().equals(text(e.get("_emp"))) && e.get("_at").getAsLong() >= since);
            double claimed = claims.stream().mapToDouble(e -> amount(e.get("claimed"))).sum();
            double approved = claims.stream().mapToDouble(e -> amount(e.get("approved"))).sum();
            long leaves = server.all("leave", l -> r.empId().equals(text(l.get("_emp"))) && l.get("_at").getAsLong() >= since).size();
            return o("id", "claims", "type", "WIDGET_TWO", "heading", "Claims and leave", "data", a(
                    opens(tab("Claimed", String.format(Locale.ENGLISH, "%.2f", claimed), claims.size(), claims.size(), "#1565C0"), "CH-EXP", null),
                    opens(tab("Approved", String.format(Locale.ENGLISH, "%.2f", approved), (int) (claimed == 0 ? 0 : 100 * approved / claimed), 100, "#2E7D32"), "CH-EXP", null),
                    opens(tab("Leave requests", String.valueOf(leaves), (int) leaves, (int) leaves, "#6A1B9A"), "CH-LEAVE", null)));
        }
        List<JsonObject> tasks = server.all("task", t -> r.empId().equals(text(t.get("_emp"))) && t.get("_at").getAsLong() >= since);
        JsonArray data = new JsonArray();
        for (String[] s : new String[][]{{"PENDING", "Pending", "#F9A825"}, {"INPROGRESS", "In progress", "#1565C0"}, {"COMPLETED", "Completed", "#2E7D32"}}) {
            long n = tasks.stream().filter(t -> s[0].equals(text(t.get("status")))).count();
            data.add(opens(tab(s[1], String.valueOf(n), (int) n, tasks.size(), s[2]), "CH-TASK", s[0]));
        }
        return o("id", "tasks", "type", "WIDGET_THREE", "heading", "Tasks", "data", data);
    }

    /** A tile that opens a channel (at a tab) when tapped. */
    private static JsonObject opens(JsonObject tile, String channelId, String tabKey) {
        tile.add("appChannel", o("id", channelId, "tabKey", tabKey));
        return tile;
    }

    private static JsonObject tab(String title, String value, int part, int whole, String color) {
        return o("title", title, "subheading", value, "subheadingColor", color, "subheading1", whole == 0 ? "" : part + " of " + whole,
                "subheading1Color", "#757575", "chartValue", whole == 0 ? 0 : 100 * part / whole, "chartColor", color);
    }

    /** What someone did, newest first: punches, check-ins, tasks, leave and expenses. */
    private List<JsonObject> feed(String who) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject a : server.all("attendance", a -> who.equals(text(a.get("_emp"))))) {
            JsonObject in = feedItem("PUNCH", "Punched in", text(obj(a, "inGeo").get("address")), a.get("inTime").getAsLong(), "#2E7D32");
            // How long the punch lasted: to the punch out, or to now while punched in.
            in.addProperty("_for", (a.has("outTime") ? a.get("outTime").getAsLong() : System.currentTimeMillis()) - a.get("inTime").getAsLong());
            items.add(in);
            if (a.has("outTime")) {
                items.add(feedItem("PUNCH", "Punched out", text(obj(a, "outGeo").get("address")), a.get("outTime").getAsLong(), "#C62828"));
            }
        }
        for (JsonObject c : server.all("checkin", c -> who.equals(text(c.get("_emp"))))) {
            JsonObject item = feedItem("CHECK_IN", "Checked in", text(c.get("formTitle")), c.get("time").getAsLong(), "#00838F");
            item.add("formData", fields(form(text(c.get("formId"))), "data", values(c)));
            items.add(item);
        }
        for (JsonObject v : server.all("visit", v -> who.equals(text(v.get("_emp"))))) {
            items.add(feedItem("CHECK_IN", "Visited " + text(v.get("entityName")), text(v.get("address")), v.get("_at").getAsLong(), "#00838F"));
        }
        for (JsonObject t : server.all("task", t -> who.equals(text(t.get("_emp"))))) {
            items.add(feedItem("TASK", "Task: " + text(t.get("title")), statusName("taskStatus", text(t.get("status"))), t.get("_at").getAsLong(), "#1565C0"));
        }
        for (JsonObject l : server.all("leave", l -> who.equals(text(l.get("_emp"))))) {
            items.add(feedItem("LEAVE", "Leave " + text(l.get("fromS")) + " - " + text(l.get("toS")), text(l.get("status")), l.get("_at").getAsLong(), "#6A1B9A"));
        }
        for (JsonObject e : server.all("expense", e -> who.equals(text(e.get("_emp"))))) {
            items.add(feedItem("EXPENSE", "Expense: " + text(e.get("title")), text(e.get("claimed")) + " " + text(e.get("currency")), e.get("_at").getAsLong(), "#EF6C00"));
        }
        items.sort(Comparator.comparing((JsonObject f) -> f.get("_at").getAsLong()).reversed());
        return items;
    }

    private static JsonObject feedItem(String type, String title, String detail, long at, String color) {
        return o("type", type, "title", title, "detail", detail, "dateTime", ISO.format(Instant.ofEpochMilli(at)),
                "friendlyDate", DAY.format(local(at)), "color", color, "_at", at);
    }

    // ---------------------------------------------------------------------------------------------
    // Tasks and forms
    // ---------------------------------------------------------------------------------------------

    private void tasks() {
        on("emp/task/list", r -> {
            List<JsonObject> tasks = in(server.own("task", r), "status", r.p("status") == null ? null : List.of(r.p("status")));
            return page(taskRows(tableFilter(between(tasks, r, "start"), r)), r);
        });
        on("emp/customer/task/list", r -> {
            String id = r.p("id");
            List<JsonObject> tasks = server.all("task", t -> id != null && (id.equals(text(t.get("empCustomerId"))) || id.equals(text(t.get("empLeadId")))
                    || id.equals(text(t.get("_entity")))));
            java.util.Collections.reverse(tasks);
            return page(taskRows(tableFilter(tasks, r)), r);
        });
        on("emp/task/detail", r -> taskDetail(task(r, r.p("id"))));
        on("manager/task/detail", r -> taskDetail(server.get("task", r.p("id"))));
        on("emp/task/create", r -> taskDetail(createTask(r, r.body, r.emp)));
        on("emp/task/create/complete", r -> {
            JsonObject t = createTask(r, r.body, r.emp);
            start(t, r);
            t.addProperty("status", "COMPLETED");
            t.addProperty("complete", System.currentTimeMillis());
            t.addProperty("editable", false);
            return taskDetail(t);
        });
        on("emp/task/create/start", r -> {
            JsonObject t = createTask(r, r.body, r.emp);
            start(t, r);
            return taskDetail(t);
        });
        on("emp/task/start", r -> {
            JsonObject t = task(r, r.p("id"));
            if (!"PENDING".equals(text(t.get("status")))) {
                throw new Fail(409, "This task has already been started.");
            }
            start(t, r);
            return taskDetail(t);
        });
        on("emp/task/save", r -> {
            JsonObject t = task(r, r.p("id"));
            values(t).entrySet().addAll(obj(r.body, "data").deepCopy().entrySet());
            return taskDetail(t);
        });
        on("emp/task/submit", r -> {
            JsonObject t = task(r, r.p("id"));
            if ("COMPLETED".equals(text(t.get("status")))) {
                throw new Fail(409, "This task is already completed.");
            }
            for (Map.Entry<String, JsonElement> v : obj(r.body, "data").entrySet()) {
                values(t).add(v.getKey(), v.getValue());
            }
            if (!t.has("started")) {
                t.addProperty("started", System.currentTimeMillis());
            }
            t.addProperty("status", "COMPLETED");
            t.addProperty("complete", System.currentTimeMillis());
            t.addProperty("editable", false);
            if (r.p("followUpTime") != null) {
                t.addProperty("followUpTime", r.n("followUpTime"));
                t.addProperty("followUpComment", r.p("followUpComment"));
            }
            return taskDetail(t);
        });
        on("emp/task/stage", r -> {
            JsonObject t = task(r, r.p("taskId"));
            setStage(t, r.p("stageId"), r);
            for (Map.Entry<String, JsonElement> v : obj(r.body, "data").entrySet()) {
                values(t).add(v.getKey(), v.getValue());
            }
            return taskDetail(t);
        });
        on("emp/task/delete", r -> {
            JsonObject t = task(r, r.p("id"));
            if (!"PENDING".equals(text(t.get("status")))) {
                throw new Fail(409, "Only a task that has not started can be deleted.");
            }
            server.kind("task").remove(text(t.get("id")));
            return o("msg", "Task deleted.");
        });
        on("emp/task/comment", r -> {
            JsonObject t = server.get("task", r.p("id"));
            addComment(t, "comments", r.p("comment"), r.emp);
            return o("msg", "Comment added.");
        });
        on("emp/task/otp/contacts", r -> otpContacts(r.p("customerId") != null ? r.p("customerId")
                : r.p("taskId") == null ? null : text(server.get("task", r.p("taskId")).get("empCustomerId"))));
        on("emp/task/otp/config", r -> otpContacts(text(server.get("task", r.p("id")).get("empCustomerId"))));
        on("emp/task/otp/send", r -> {
            JsonObject contact = obj(r.body, "data");
            String number = text(contact.get("number"));
            String contactId = text(contact.get("contactId")) != null ? text(contact.get("contactId")) : text(contact.get("id"));
            if (number == null && contactId != null) {
                number = text(server.get("contact", contactId).get("mobile"));
            }
            if (number == null) {
                throw new Fail(400, "Choose a contact to send the code to.");
            }
            JsonObject tx = server.add("otp", o("purpose", "TASK", "otp", otpCode(), "tries", 0, "loginId", number), r.emp);
            deliverOtp(tx);
            return o("transactionId", tx.get("id"), "otpHint", "Code sent to " + number + ".");
        });
        on("emp/task/otp/verify", r -> {
            JsonObject tx = r.p("transactionId") == null ? null : server.kind("otp").get(r.p("transactionId"));
            String code = text(obj(r.body, "data").get("otp"));
            if (code == null) {
                code = r.p("data");
            }
            if (tx == null || !"TASK".equals(text(tx.get("purpose"))) || !text(tx.get("otp")).equals(code)) {
                throw new Fail(400, "The code is wrong.");
            }
            tx.addProperty("verified", true);
            return o("msg", "Verified.");
        });
        on("emp/task/call", r -> {
            // Server telephony: the task's contact, else its customer or lead, is called; the employee's phone rings first.
            JsonObject t = task(r, r.p("id"));
            JsonObject contact = t.has("contact") && t.get("contact").isJsonObject() ? t.getAsJsonObject("contact") : new JsonObject();
            String party = text(contact.get("key")) != null ? text(contact.get("key"))
                    : text(t.get("empCustomerId")) != null ? text(t.get("empCustomerId")) : text(t.get("empLeadId"));
            JsonObject to = entity(party);
            if (text(to.get("mobile")) == null) {
                throw new Fail(400, "There is no number to call.");
            }
            server.add("call", o("to", to.get("id"), "number", to.get("mobile"), "task", t.get("id")), r.emp);
            // The party's contacts come with it, as the customer and entity calls list them.
            return o("callMsg", "Calling " + text(to.get("name")) + " at " + text(to.get("mobile")) + ". Your phone will ring first.",
                    "contact", call(party).get("contact"));
        });
        on("emp/task/route", r -> {
            LocalDate today = LocalDate.now();
            List<JsonObject> stops = new ArrayList<>();
            List<String> chosen = r.list("modules");
            for (JsonObject t : server.own("task", r)) {
                JsonObject p = place(t);
                // The tasks the user picked (the modules), else today's open ones.
                if (chosen != null ? p != null && chosen.contains(text(t.get("id"))) : !"COMPLETED".equals(text(t.get("status"))) && p != null && t.has("start")
                        && local(t.get("start").getAsLong()).toLocalDate().equals(today)) {
                    stops.add(p);
                }
            }
            return route(stops);
        });
        on("emp/task/route/direction", r -> route(List.of(point(r.p("from")), point(r.p("to")))));
        on("web/task", r -> {
            // A task action's page: the task as it stands, its form's answers and its comments.
            JsonObject t = task(r, r.p("id"));
            StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>").append(escape(text(t.get("title"))))
                    .append("</title></head><body><h1>").append(escape(text(t.get("title")))).append("</h1><dl>");
            Map<String, String> facts = new LinkedHashMap<>();
            facts.put("Status", statusName("taskStatus", text(t.get("status"))));
            facts.put("Customer", text(t.get("empCustomer")) != null ? text(t.get("empCustomer")) : text(t.get("empLead")));
            facts.put("Stage", text(t.get("stage")));
            for (JsonElement f : fields(form(text(t.get("formId"))), "data", values(t))) {
                facts.put(text(f.getAsJsonObject().get("title")), text(f.getAsJsonObject().get("value")));
            }
            facts.forEach((k, v) -> html.append("<dt>").append(escape(k)).append("</dt><dd>").append(v == null ? "-" : escape(v)).append("</dd>"));
            html.append("</dl><ul>");
            for (JsonElement c : arr(t, "comments")) {
                html.append("<li>").append(escape(text(c.getAsJsonObject().get("author")))).append(": ").append(escape(text(c.getAsJsonObject().get("message")))).append("</li>");
            }
            html.append("</ul></body></html>");
            return o("_file", Base64.getEncoder().encodeToString(html.toString().getBytes(StandardCharsets.UTF_8)), "_type", "text/html; charset=utf-8");
        });
        on("manager/task/list", r -> {
            List<JsonObject> tasks = server.all("task", null);
            java.util.Collections.reverse(tasks);
            tasks = in(in(in(in(tasks, "_emp", r.list("employees")), "formId", r.list("formTypes")), "placeId", r.list("places")),
                    "empCustomerId", r.list("customers"));
            tasks = in(tasks, "status", r.p("status") == null ? null : List.of(r.p("status")));
            tasks = search(between(tasks, r, "start"), r.p("search"), "title", "desc", "empName", "empCustomer");
            JsonObject answer = page(taskRows(tasks), r);
            answer.remove("total");
            return answer;
        });
        on("manager/task/create", r -> {
            JsonObject emp = server.get("employee", r.p("assetId") != null ? r.p("assetId") : r.empId());
            JsonObject t = createTask(r, r.body, emp);
            t.addProperty("creator", text(r.emp.get("name")));
            return o("msg", "Task assigned to " + text(emp.get("name")) + ".", "d", text(t.get("id")));
        });
        on("manager/task/update", r -> {
            JsonObject t = server.get("task", r.p("id"));
            for (String f : new String[]{"title", "desc", "priority", "startTime", "endTime", "placeId", "empCustomerId", "empLeadId", "assetId"}) {
                if (r.body.has(f)) {
                    String to = f.equals("startTime") ? "start" : f.equals("endTime") ? "end" : f.equals("assetId") ? "_emp" : f;
                    t.add(to, r.body.get(f));
                }
            }
            describe(t);
            return o("msg", "Task updated.");
        });
        on("manager/task/get", r -> o("data", a(server.get("task", r.p("id"))), "count", 1, "hm", false));
        on("manager/task/download", r -> csv("task", List.of(server.get("task", r.p("task_id") != null ? r.p("task_id") : r.p("id"))),
                "id", "title", "formTitle", "status", "empName", "empCustomer", "created"));
        Handler forms = r -> {
            String type = r.p("type") != null && form(r.p("type")) == null ? r.p("type") : "TASK";
            List<JsonObject> list = forms(type);
            if (list.isEmpty()) {
                list = forms("TASK");
            }
            // Names only: the screen loads the chosen form (a form sent with its fields is one
            // the app may fill offline).
            List<JsonObject> names = new ArrayList<>();
            for (JsonObject f : list) {
                names.add(o("id", f.get("id"), "title", f.get("title"), "taskTitle", f.get("taskTitle")));
            }
            return o("data", names, "count", names.size(), "total", names.size(), "hm", false);
        };
        on("emp/form/list", forms);
        on("manager/form/list", forms);
        on("emp/task/types", r -> {
            // The expense filter's type picker asks for the expense forms.
            List<JsonObject> list = forms("EXPENSE".equals(r.p("source")) ? "EXPENSE" : "TASK");
            return o("data", list, "count", list.size(), "total", list.size(), "hm", false);
        });
        on("emp/form/types", r -> {
            List<JsonObject> list = forms(r.p("type") == null ? "ORDER" : r.p("type"));
            return o("data", list, "count", list.size(), "total", list.size(), "hm", false);
        });
        on("emp/form/detail", r -> {
            JsonObject answer = formAnswer(formOrFail(r.p("id")), new JsonObject());
            // A visit closed on this form needs the customer's code (or a reason to skip it); the
            // form tells where and since when the visit is.
            boolean visiting = "CHECK-IN".equals(r.p("source"));
            answer.addProperty("otp", visiting && formOrFail(r.p("id")).has("checkOutOtp"));
            JsonObject visit = text(r.emp.get("_visit")) == null ? null : server.kind("visit").get(text(r.emp.get("_visit")));
            answer.add("info", visiting && visit != null ? a(o("key", "At", "value", visit.get("entityName")),
                    o("key", "Since", "value", TIME.format(local(visit.get("_at").getAsLong())))) : new JsonArray());
            return answer;
        });
        on("emp/form/get", r -> formAnswer(formOrFail(r.p("type")), new JsonObject()));
        on("emp/workflow/entity/form", r -> formAnswer(entityForm(r.p("type")), new JsonObject()));
        // A date field's on-change call ({field: day, date-time or {start, end}}): its days checked
        // against the holidays and the other records that hold that field on them, the note going
        // to the field that fill names.
        on("emp/form/change", r -> {
            JsonArray notes = new JsonArray();
            for (Map.Entry<String, JsonElement> v : r.body.entrySet()) {
                LocalDate[] days = days(text(v.getValue()));
                if (days == null) {
                    throw new Fail(400, "Not a date: " + text(v.getValue()));
                }
                List<String> holidays = new ArrayList<>();
                for (JsonElement h : seed.getAsJsonArray("holidays")) {
                    LocalDate day = LocalDate.parse(text(h.getAsJsonObject().get("date")));
                    if (!day.isBefore(days[0]) && !day.isAfter(days[1])) {
                        holidays.add(text(h.getAsJsonObject().get("name")));
                    }
                }
                long booked = server.all("entity", e -> {
                    LocalDate[] other = days(text(values(e).get(v.getKey())));
                    return other != null && !other[0].isAfter(days[1]) && !other[1].isBefore(days[0]);
                }).size();
                long count = ChronoUnit.DAYS.between(days[0], days[1]) + 1;
                String note = (count == 1 ? (holidays.isEmpty() ? "Working day" : holidays.get(0) + " (holiday)")
                        : count + " days, " + (holidays.isEmpty() ? "no holiday" : "holidays: " + String.join(", ", holidays)))
                        + "; " + (booked == 0 ? "no other booking" : booked + " other booking" + (booked > 1 ? "s" : ""));
                notes.add(o("id", r.p("fill"), "value", note));
            }
            return o("dependValues", notes);
        });
    }

    /** The fields with each key-pair or entity answer, kept as its key (or keys), as the {key, value} the form reads. */
    private JsonArray named(JsonArray fields) {
        for (JsonElement f : fields) {
            JsonObject field = f.getAsJsonObject();
            String value = text(field.get("value"));
            if (value == null || !java.util.Arrays.asList("list_data", "entity").contains(text(field.get("type")))) {
                continue;
            }
            JsonArray picked = new JsonArray();
            for (JsonElement k : value.startsWith("[") ? JsonParser.parseString(value).getAsJsonArray() : a(value)) {
                String name = null;
                for (JsonElement d : arr(field, "listData")) {
                    name = text(k).equals(text(d.getAsJsonObject().get("key"))) ? text(d.getAsJsonObject().get("value")) : name;
                }
                for (Map<String, JsonObject> kind : server.store.values()) {
                    name = kind.containsKey(text(k)) ? text(kind.get(text(k)).get("name")) : name;
                }
                picked.add(o("key", k, "value", name));
            }
            field.add("keyValues", picked);
            field.addProperty("value", picked.get(0).toString());
        }
        return fields;
    }

    /** The first and last day of a form's date value (epoch ms, dd/MM/yyyy[ time] or {start, end}), or null. */
    private static LocalDate[] days(String value) {
        try {
            if (value == null) {
                return null;
            } else if (value.matches("\\d+")) {
                LocalDate day = local(Long.parseLong(value)).toLocalDate();
                return new LocalDate[]{day, day};
            } else if (value.startsWith("{")) {
                JsonObject range = JsonParser.parseString(value).getAsJsonObject();
                return new LocalDate[]{days(text(range.get("start")))[0], days(text(range.get("end")))[0]};
            }
            LocalDate day = LocalDate.parse(value.substring(0, Math.min(10, value.length())), DAY);
            return new LocalDate[]{day, day};
        } catch (RuntimeException e) {
            return null;
        }
    }

    private JsonObject task(Req r, String id) {
        JsonObject t = server.get("task", id);
        if (!r.empId().equals(text(t.get("_emp"))) && !isManager(r.emp)) {
            throw new Fail(403, "This task is assigned to someone else.");
        }
        return t;
    }

    private static boolean isManager(JsonObject emp) {
        return emp.has("manager") ? emp.get("manager").getAsBoolean() : true;
    }

    private JsonObject createTask(Req r, JsonObject body, JsonObject emp) {
        JsonObject form = formOrFail(text(body.get("formId")));
        JsonObject values = obj(body, "data").deepCopy();
        String title = text(body.get("title"));
        if (title == null || title.trim().isEmpty()) {
            title = text(form.get("title"));
        }
        long start = body.has("startTime") && !body.get("startTime").isJsonNull() ? body.get("startTime").getAsLong() : System.currentTimeMillis();
        long end = body.has("endTime") && !body.get("endTime").isJsonNull() ? body.get("endTime").getAsLong() : start + 3600000L;
        if (end < start) {
            throw new Fail(400, "The task ends before it starts.");
        }
        JsonObject t = o("title", title.trim(), "formId", form.get("id"), "formTitle", form.get("title"), "status", "PENDING",
                "start", start, "end", end, "desc", body.get("desc"), "priority", body.has("priority") ? body.get("priority") : "Normal",
                "empCustomerId", body.get("empCustomerId"), "empLeadId", body.get("empLeadId"), "placeId", body.get("placeId"),
                "contact", text(body.get("contactId")) == null ? null : o("key", body.get("contactId"), "value", server.kind("contact").containsKey(text(body.get("contactId")))
                        ? server.kind("contact").get(text(body.get("contactId"))).get("name") : null),
                "stages", arr(form, "stages").deepCopy(), "comments", new JsonArray(), "editable", true, "delete", true, "create", false,
                "_values", values, "_entity", r.p("entityId"));
        if (body.has("place") && body.get("place").isJsonObject()) {
            JsonObject p = server.add("place", body.getAsJsonObject("place").deepCopy(), emp);
            p.addProperty("placeTitle", text(p.get("title")));
            t.addProperty("placeId", text(p.get("id")));
        }
        String priority = text(t.get("priority"));
        t.addProperty("priorityColor", "High".equalsIgnoreCase(priority) ? "#C62828" : "Low".equalsIgnoreCase(priority) ? "#2E7D32" : "#F9A825");
        server.add("task", t, emp);
        t.addProperty("created", t.get("_at").getAsLong());
        t.addProperty("empName", text(emp.get("name")));
        t.addProperty("assetId", text(emp.get("id")));
        t.addProperty("creator", text(emp.get("name")));
        describe(t);
        return t;
    }

    /** Fills a task's names from the records it points at (customer, lead, place). */
    private void describe(JsonObject t) {
        JsonObject c = text(t.get("empCustomerId")) == null ? null : server.kind("customer").get(text(t.get("empCustomerId")));
        JsonObject l = text(t.get("empLeadId")) == null ? null : server.kind("lead").get(text(t.get("empLeadId")));
        t.addProperty("empCustomer", c == null ? null : text(c.get("name")));
        t.addProperty("empLead", l == null ? null : text(l.get("name")));
        t.addProperty("call", c != null || l != null);
        JsonObject p = place(t);
        if (p != null) {
            t.add("place", p);
            t.add("lat", p.get("lat"));
            t.add("lng", p.get("lng"));
            t.add("address", p.get("address"));
        }
        JsonObject emp = server.kind("employee").get(text(t.get("_emp")));
        if (emp != null) {
            t.addProperty("empName", text(emp.get("name")));
            t.addProperty("assetId", text(emp.get("id")));
            t.addProperty("empColor", text(emp.get("label")));
        }
    }

    /** Where a task takes place: its place, else its customer's or lead's location. */
    private JsonObject place(JsonObject t) {
        JsonObject p = text(t.get("placeId")) == null ? null : server.kind("place").get(text(t.get("placeId")));
        for (String f : new String[]{"empCustomerId:customer", "empLeadId:lead"}) {
            String[] k = f.split(":");
            if (p == null && text(t.get(k[0])) != null && server.kind(k[1]).get(text(t.get(k[0]))) != null) {
                JsonObject c = server.kind(k[1]).get(text(t.get(k[0])));
                p = o("id", c.get("id"), "title", c.get("name"), "placeTitle", c.get("name"), "address", c.get("address"), "lat", c.get("lat"), "lng", c.get("lng"));
            }
        }
        if (p == null || !p.has("lat") || p.get("lat").isJsonNull()) {
            return null;
        }
        return o("id", p.get("id"), "title", p.get("title"), "placeTitle", p.get("placeTitle"), "address", p.get("address"), "lat", p.get("lat"), "lng", p.get("lng"));
    }

    private void start(JsonObject t, Req r) {
        t.addProperty("status", "INPROGRESS");
        t.addProperty("started", System.currentTimeMillis());
        t.addProperty("delete", false);
        JsonObject startValues = obj(r.body, "data");
        if (r.body.has("data") && !r.body.get("data").isJsonObject()) {
            startValues = new JsonObject();
        }
        for (Map.Entry<String, JsonElement> v : startValues.entrySet()) {
            values(t).add(v.getKey(), v.getValue());
        }
        JsonObject geo = obj(r.body, "startGeo");
        if (geo.size() > 0) {
            t.add("_startGeo", geo);
        }
    }

    private static JsonObject values(JsonObject rec) {
        if (!rec.has("_values") || !rec.get("_values").isJsonObject()) {
            rec.add("_values", new JsonObject());
        }
        return rec.getAsJsonObject("_values");
    }

    private JsonObject taskDetail(JsonObject t) {
        JsonObject form = form(text(t.get("formId")));
        String status = text(t.get("status"));
        JsonObject answer = formAnswer(form, values(t));
        answer.add("details", t);
        answer.addProperty("start", "PENDING".equals(status));
        answer.addProperty("save", "INPROGRESS".equals(status));
        answer.addProperty("editable", !"COMPLETED".equals(status));
        answer.addProperty("startDataExist", form != null && arr(form, "startData").size() > 0);
        answer.addProperty("msg", "PENDING".equals(status) ? "Task saved." : "INPROGRESS".equals(status) ? "Task started." : "Task completed.");
        // The form's actions: pages of this server about the task, signed as the app's requests are.
        JsonArray actions = new JsonArray();
        for (JsonElement a : form == null ? new JsonArray() : arr(form, "actions")) {
            actions.add(o("title", a.getAsJsonObject().get("title"), "url", server.base + "/" + text(a.getAsJsonObject().get("page")) + "?id=" + text(t.get("id")),
                    "reloadOnExit", a.getAsJsonObject().get("reloadOnExit")));
        }
        answer.add("actions", actions);
        return answer;
    }

    /** Task rows as the lists show them: with the contact action of their customer (or lead) and contacts, and their extra lines. */
    private List<JsonObject> taskRows(List<JsonObject> tasks) {
        JsonObject action = seed.getAsJsonObject("taskAction");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject t : tasks) {
            JsonObject row = t.deepCopy();
            String party = text(t.get("empCustomerId")) != null ? text(t.get("empCustomerId")) : text(t.get("empLeadId"));
            JsonArray values = new JsonArray();
            JsonObject p = party == null ? null : server.kind("customer").containsKey(party) ? server.kind("customer").get(party) : server.kind("lead").get(party);
            if (p != null && text(p.get("mobile")) != null) {
                values.add(o("key", p.get("name"), "value", p.get("mobile")));
            }
            for (JsonObject c : server.all("contact", c -> party != null && party.equals(text(c.get("_parent"))) && text(c.get("mobile")) != null)) {
                values.add(o("key", c.get("name"), "value", c.get("mobile")));
            }
            if (values.size() > 0) {
                row.add("action", o("img", server.base + "/" + text(action.get("icon")), "type", action.get("key"), "showKey", true, "values", values));
            }
            Map<String, String> lines = new LinkedHashMap<>();
            if (t.get("contact") != null && t.get("contact").isJsonObject() && text(t.getAsJsonObject("contact").get("value")) != null) {
                lines.put("Contact", text(t.getAsJsonObject("contact").get("value")));
            }
            if (text(t.get("stage")) != null) {
                lines.put("Stage", text(t.get("stage")));
            }
            if (t.has("followUpTime") && number(text(t.get("followUpTime"))) != null) {
                lines.put("Follow-up", DAY_TIME.format(local(t.get("followUpTime").getAsLong())) + (text(t.get("followUpComment")) == null ? "" : ", " + text(t.get("followUpComment"))));
            }
            row.add("addDetails", addDetails(lines));
            rows.add(row);
        }
        return rows;
    }

    /** Extra lines of a row (AddInfoResponse): each label on the left, its value on the right. */
    private static JsonArray addDetails(Map<String, String> lines) {
        JsonArray out = new JsonArray();
        lines.forEach((label, value) -> out.add(o("left", o("text", label), "right", o("text", value))));
        return out;
    }

    /** Marks stage as the record's current one (it must be one of its form's stages). */
    private void setStage(JsonObject rec, String stage, Req r) {
        JsonArray stages = arr(rec, "stages");
        boolean known = false;
        for (JsonElement s : stages) {
            boolean on = text(s.getAsJsonObject().get("key")).equals(stage);
            s.getAsJsonObject().addProperty("selected", on);
            known |= on;
        }
        if (!known) {
            throw new Fail(400, "There is no stage " + stage + ".");
        }
        String name = null;
        for (JsonElement s : stages) {
            if (text(s.getAsJsonObject().get("key")).equals(stage)) {
                name = text(s.getAsJsonObject().get("value"));
            }
        }
        rec.addProperty("stage", name);
        rec.addProperty("stageKey", stage);
        history(rec, name, r.p("remark") != null ? r.p("remark") : r.p("comment"), r.emp);
    }

    private static void history(JsonObject rec, String stage, String remarks, JsonObject by) {
        String now = DAY_TIME.format(local(System.currentTimeMillis()));
        if (!rec.has("auditHistory")) {
            rec.add("auditHistory", new JsonArray());
            rec.add("timeline", new JsonArray());
        }
        rec.getAsJsonArray("auditHistory").add(o("creator", by.get("id"), "creatorName", by.get("name"), "remarks", remarks, "stage", stage,
                "time", ISO.format(Instant.now())));
        rec.getAsJsonArray("timeline").add(o("time", now, "stage", stage, "author", by.get("name")));
    }

    private static void addComment(JsonObject rec, String field, String message, JsonObject by) {
        if (message == null || message.trim().isEmpty()) {
            throw new Fail(400, "The comment is empty.");
        }
        if (!rec.has(field) || !rec.get(field).isJsonArray()) {
            rec.add(field, new JsonArray());
        }
        long now = System.currentTimeMillis();
        rec.getAsJsonArray(field).add(o("message", message.trim(), "creator", by.get("id"), "author", by.get("name"),
                "date", DAY_TIME.format(local(now)), "dateTime", now, "left", false));
    }

    private JsonObject otpContacts(String customerId) {
        JsonArray contacts = new JsonArray();
        for (JsonObject c : server.all("contact", c -> customerId != null && customerId.equals(text(c.get("_parent"))))) {
            contacts.add(o("id", c.get("id"), "name", c.get("name"), "number", c.get("mobile"), "countryCode", "+91"));
        }
        return o("contact", contacts, "addNew", true, "skip", true, "countryCode", "+91", "retryIn", seed.getAsJsonObject("config").get("resendTime"));
    }

    /** Whom the server can call for a customer, lead or entity: the party and its contacts with a number. The server rings them, so their numbers stay with it. */
    private JsonObject call(String entityId) {
        JsonArray contacts = new JsonArray();
        JsonObject entity = entityId == null ? null : entity(entityId);
        if (entity != null && text(entity.get("mobile")) != null) {
            contacts.add(o("id", entity.get("id"), "name", entity.get("name")));
        }
        for (JsonObject c : server.all("contact", c -> entityId != null && entityId.equals(text(c.get("_parent"))) && text(c.get("mobile")) != null)) {
            contacts.add(o("id", c.get("id"), "name", c.get("name")));
        }
        if (contacts.size() == 0) {
            return o("contact", contacts, "callMsg", "There is no number to call.", "continuePopup", false);
        }
        return o("contact", contacts, "callMsg", "Choose whom to call", "continuePopup", contacts.size() > 1);
    }

    private JsonObject route(List<JsonObject> stops) {
        JsonArray path = new JsonArray();
        double km = 0;
        JsonObject prev = null;
        for (JsonObject s : stops) {
            path.add(o("lat", s.get("lat"), "lng", s.get("lng")));
            if (prev != null) {
                km += distanceKm(prev.get("lat").getAsDouble(), prev.get("lng").getAsDouble(), s.get("lat").getAsDouble(), s.get("lng").getAsDouble());
            }
            prev = s;
        }
        // At an average 25 km/h in town.
        long minutes = Math.round(km / 25 * 60);
        return o("startPoint", stops.isEmpty() ? null : stops.get(0), "endPoint", stops.isEmpty() ? null : stops.get(stops.size() - 1),
                "taskPoints", stops, "path", path, "distance", String.format(Locale.ENGLISH, "%.1f km", km),
                "time", minutes / 60 + " h " + minutes % 60 + " min", "order", stops.size());
    }

    private static JsonObject point(String latLng) {
        String[] p = latLng == null ? new String[0] : latLng.split(",");
        if (p.length != 2) {
            throw new Fail(400, "A point is given as lat,lng.");
        }
        return o("lat", Double.valueOf(p[0].trim()), "lng", Double.valueOf(p[1].trim()));
    }

    // Forms of the seed data

    private JsonObject form(String id) {
        for (JsonElement f : seed.getAsJsonArray("forms")) {
            if (text(f.getAsJsonObject().get("id")).equals(id)) {
                return f.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject formOrFail(String id) {
        JsonObject form = form(id);
        if (form == null) {
            throw new Fail(404, "There is no form " + id + ".");
        }
        return form;
    }

    /** The workflow entity form for a type id or its channel's id. */
    private JsonObject entityForm(String type) {
        for (JsonElement f : seed.getAsJsonArray("forms")) {
            JsonObject form = f.getAsJsonObject();
            if ("WORKFLOW".equals(text(form.get("type"))) && (text(form.get("id")).equals(type) || text(form.get("channelId")).equals(type))) {
                return form;
            }
        }
        throw new Fail(404, "There is no entity type " + type + ".");
    }

    private List<JsonObject> forms(String type) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement f : seed.getAsJsonArray("forms")) {
            if (text(f.getAsJsonObject().get("type")).equals(type)) {
                out.add(o("id", f.getAsJsonObject().get("id"), "title", f.getAsJsonObject().get("title"), "data", arr(f.getAsJsonObject(), "data"),
                        "taskTitle", f.getAsJsonObject().get("taskTitle")));
            }
        }
        return out;
    }

    /** The form's fields with the record's values in them. */
    private static JsonArray fields(JsonObject form, String part, JsonObject values) {
        JsonArray out = new JsonArray();
        for (JsonElement f : form == null ? new JsonArray() : arr(form, part)) {
            out.add(filled(f.getAsJsonObject().deepCopy(), values));
        }
        return out;
    }

    /**
     * A field with its value in the shape the form reads it back: a file as its address, a list of
     * files as a list of addresses, located pictures and a date range as objects, a nested form's
     * rows as its columns filled, and the fields that a choice opens filled as well.
     */
    private static JsonObject filled(JsonObject field, JsonObject values) {
        String value = text(values.get(text(field.get("id"))));
        String type = text(field.get("type")).toLowerCase(Locale.ROOT);
        JsonElement json = value != null && value.matches("(?s)\\s*[\\[{].*")
                && List.of("picture", "signature", "sound", "pictures", "doc", "video", "picture_with_geo", "pictures_with_geo", "date_range", "form", "form_table").contains(type)
                ? JsonParser.parseString(value) : null;
        if (value != null) {
            field.addProperty("value", value);
        }
        if (json == null) {
            // A plain value (or none) is read as it is.
        } else if (List.of("picture", "signature", "sound", "pictures", "doc", "video").contains(type)) {
            JsonArray urls = new JsonArray();
            for (JsonElement file : json.isJsonArray() ? json.getAsJsonArray() : a(json)) {
                urls.add(file.getAsJsonObject().has("url") ? file.getAsJsonObject().get("url") : file.getAsJsonObject().get("data"));
            }
            field.addProperty("value", List.of("pictures", "doc", "video").contains(type) ? urls.toString() : text(urls.get(0)));
        } else if (type.endsWith("_with_geo")) {
            field.add("picturesGeo", json.isJsonArray() ? json : a(json));
            field.remove("value");
        } else if (type.equals("date_range")) {
            field.add("range", json);
        } else {
            JsonArray rows = new JsonArray();
            for (JsonElement row : json.getAsJsonArray()) {
                JsonArray cells = new JsonArray();
                arr(obj(field, "subFormField"), "columns").forEach(c -> cells.add(filled(c.getAsJsonObject().deepCopy(), row.getAsJsonObject())));
                rows.add(cells);
            }
            obj(field, "subFormField").add("rows", rows);
        }
        for (Map.Entry<String, JsonElement> choice : obj(field, "conditions").entrySet()) {
            choice.getValue().getAsJsonArray().forEach(c -> filled(c.getAsJsonObject(), values));
        }
        return field;
    }

    private JsonObject formAnswer(JsonObject form, JsonObject values) {
        // A task form names what its tasks are for (dataType, and as type 1 customer, 2 place,
        // 3 lead); tasks of a form with start fields are started before they are completed.
        String entity = form == null ? null : text(form.get("entity"));
        return o("id", form == null ? null : form.get("id"), "title", form == null ? null : form.get("title"),
                "dataType", entity != null ? entity : form == null ? null : form.get("type"),
                "type", java.util.Arrays.asList("CUSTOMER", "PLACE", "EMP_LEADS").indexOf(entity) + 1, "start", form != null && "TASK".equals(text(form.get("type"))) && arr(form, "startData").size() > 0,
                "startDataExist", form != null && arr(form, "startData").size() > 0,
                "data", fields(form, "data", values), "startData", fields(form, "startData", values),
                "taskTitle", form != null && form.has("taskTitle") && form.get("taskTitle").getAsBoolean(), "create", true);
    }

    /** A record's form values as the app's Tags (name, value and the field's options). */
    private static JsonArray tags(JsonObject form, JsonObject values) {
        JsonArray out = new JsonArray();
        for (JsonElement f : fields(form, "data", values)) {
            JsonObject field = f.getAsJsonObject();
            out.add(o("id", field.get("id"), "name", field.get("title"), "type", field.get("type"), "value", field.get("value"), "data", field.get("options")));
        }
        return out;
    }

    // ---------------------------------------------------------------------------------------------
    // Customers, leads, contacts, notes, workflow entities, visits
    // ---------------------------------------------------------------------------------------------

    private void crm() {
        // Each note type's icon, and the task rows' contact action's, a stored file: its colour with the type's initial.
        JsonArray icons = arr(seed.getAsJsonObject("employeeDefaults"), "noteTypes").deepCopy();
        icons.add(seed.getAsJsonObject("taskAction"));
        for (JsonElement t : icons) {
            JsonObject type = t.getAsJsonObject();
            if (text(type.get("icon")) != null) {
                BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = image.createGraphics();
                g.setColor(Color.decode(text(type.get("color"))));
                g.fillOval(0, 0, 48, 48);
                g.setColor(Color.WHITE);
                // The task action's icon is its row's only control, so it shows its word (Call).
                boolean word = type == seed.getAsJsonObject("taskAction");
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, word ? 15 : 26));
                String mark = word ? text(type.get("value")) : text(type.get("value")).substring(0, 1);
                g.drawString(mark, word ? (48 - g.getFontMetrics().stringWidth(mark)) / 2 : 15, word ? 29 : 33);
                g.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    ImageIO.write(image, "png", out);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                server.add("file", o("id", text(type.get("icon")).substring("files/".length()),
                        "bytes", Base64.getEncoder().encodeToString(out.toByteArray()), "type", "image/png"), null);
            }
        }
        on("emp/customer/list", r -> layoutPage(layouts(tableFilter(search(server.all("customer", null), r.p("search"), "name", "mobile", "address"), r), "customer"), form("EMP_CUSTOMER"), r));
        on("emp/lead/list", r -> layoutPage(layouts(tableFilter(search(server.own("lead", r), r.p("search"), "name", "mobile", "address"), r), "lead"), form("EMP_LEADS"), r));
        on("emp/filter/employee", r -> {
            // The makers a list's "Created by" filter offers: the employees, searched by name.
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject e : search(server.all("employee", null), r.p("search"), "name")) {
                rows.add(o("key", e.get("id"), "value", e.get("name")));
            }
            return page(rows, r);
        });
        on("emp/workflow/entity/list", r -> {
            JsonObject form = entityForm(r.p("channelId"));
            String type = text(form.get("id"));
            List<String> fields = new ArrayList<>(List.of("name", "stage"));
            String search = r.p("search");
            List<String> tab = null;
            for (JsonElement f : arr(form, "data")) {
                if (f.getAsJsonObject().has("tab")) {
                    fields.add(text(f.getAsJsonObject().get("id")));
                    tab = arr(f.getAsJsonObject(), "options").contains(new JsonPrimitive(String.valueOf(search))) ? List.of(text(f.getAsJsonObject().get("id"))) : tab;
                }
            }
            // A stage tab searches by the stage's key (an entity holds the stage's name), a field's
            // tab by its option: each matches that field alone.
            for (JsonElement s : arr(form, "stages")) {
                if (text(s.getAsJsonObject().get("key")).equals(search)) {
                    tab = List.of("stage");
                    search = text(s.getAsJsonObject().get("value"));
                }
            }
            List<JsonObject> list = search(server.all("entity", e -> type.equals(text(e.get("type")))), search, (tab != null ? tab : fields).toArray(new String[0]));
            return layoutPage(layouts(tableFilter(list, r), "entity"), form, r);
        });
        Handler contacts = r -> {
            String parent = r.p("title") != null ? r.p("title") : r.p("id");
            entity(parent);
            JsonObject answer = layoutPage(layouts(tableFilter(server.all("contact", c -> parent.equals(text(c.get("_parent")))), r), "contact"), null, r);
            answer.add("form", o("apiUrl", server.base + "/emp/contact/save", "param", "parent=" + parent, "formField", fields(form("CONTACT"), "data", new JsonObject())));
            return answer;
        };
        on("emp/customer/user/list", contacts);
        on("emp/lead/contact/list", contacts);
        on("emp/contact/form", r -> {
            JsonObject c = r.p("id") == null ? new JsonObject() : server.get("contact", r.p("id"));
            String parent = r.p("parent") != null ? r.p("parent") : text(c.get("_parent"));
            return o("form", o("apiUrl", server.base + "/emp/contact/save",
                    "param", "parent=" + parent + (c.has("id") ? "&id=" + text(c.get("id")) : ""), "formField", fields(form("CONTACT"), "data", c)));
        });
        on("emp/contact/save", r -> {
            JsonObject c = r.p("id") != null ? server.get("contact", r.p("id")) : null;
            if (text(r.body.get("name")) == null && c == null) {
                throw new Fail(400, "A contact needs a name.");
            }
            if (c == null) {
                entity(r.p("parent"));
                c = server.add("contact", o("_parent", r.p("parent")), r.emp);
            }
            for (String f : new String[]{"name", "mobile", "email", "designation"}) {
                if (r.body.has(f)) {
                    c.add(f, r.body.get(f));
                }
            }
            return o("msg", "Contact saved.", "d", text(c.get("id")));
        });
        on("emp/customer/get", r -> entityDetail(server.get("customer", r.p("id")), r));
        on("emp/lead/get", r -> entityDetail(server.get("lead", r.p("id")), r));
        on("emp/workflow/entity/get", r -> entityDetail(server.get("entity", r.p("id")), r));
        on("emp/customer/create", r -> o("msg", "Customer added.", "d", text(saveParty("customer", null, r.body, r).get("id"))));
        on("emp/customer/update", r -> o("msg", "Customer updated.", "d", text(saveParty("customer", server.get("customer", r.p("id")), r.body, r).get("id"))));
        on("emp/lead/create", r -> o("msg", "Lead added.", "d", text(saveParty("lead", null, r.body, r).get("id"))));
        on("emp/lead/update", r -> o("msg", "Lead updated.", "d", text(saveParty("lead", server.get("lead", r.p("id")), r.body, r).get("id"))));
        on("emp/lead/stage", r -> {
            JsonObject rec = entity(r.p("taskId"));
            setStage(rec, r.p("stageId"), r);
            for (Map.Entry<String, JsonElement> v : obj(r.body, "data").entrySet()) {
                values(rec).add(v.getKey(), v.getValue());
            }
            // A stage's form answers stay with its audit entry, as the stage form's fields.
            for (JsonElement s : arr(rec, "stages")) {
                if (text(s.getAsJsonObject().get("key")).equals(r.p("stageId")) && s.getAsJsonObject().has("data")) {
                    JsonArray details = fields(s.getAsJsonObject(), "data", obj(r.body, "data"));
                    for (JsonElement f : details) {
                        if ("multiple_selection".equals(text(f.getAsJsonObject().get("type"))) && text(f.getAsJsonObject().get("value")) != null) {
                            f.getAsJsonObject().add("values", JsonParser.parseString(text(f.getAsJsonObject().get("value"))));
                        }
                    }
                    JsonArray history = arr(rec, "auditHistory");
                    history.get(history.size() - 1).getAsJsonObject().add("details", details);
                }
            }
            rec.addProperty("status", text(rec.get("stage")));
            return entityDetail(rec, r);
        });
        on("emp/lead/stage/audit", r -> {
            JsonObject rec = entity(r.p("id"));
            JsonArray entries = new JsonArray();
            List<JsonElement> history = new ArrayList<>(arr(rec, "auditHistory").asList());
            java.util.Collections.reverse(history);
            for (JsonElement h : history) {
                JsonObject e = h.getAsJsonObject();
                JsonArray rows = a(o("key", "Stage", "value", e.get("stage")), o("key", "By", "value", e.get("creatorName")), o("key", "On", "value",
                        DAY_TIME.format(local(Instant.parse(text(e.get("time"))).toEpochMilli()))));
                if (text(e.get("remarks")) != null) {
                    rows.add(o("key", "Remarks", "value", e.get("remarks")));
                }
                entries.add(o("data", rows, "details", e.get("details")));
            }
            JsonArray summary = new JsonArray();
            for (JsonElement s : arr(rec, "stages")) {
                String name = text(s.getAsJsonObject().get("value"));
                long times = history.stream().filter(h -> name.equals(text(h.getAsJsonObject().get("stage")))).count();
                summary.add(o("key", name, "value", String.valueOf(times)));
            }
            List<JsonObject> rows = new ArrayList<>();
            entries.forEach(e -> rows.add(e.getAsJsonObject()));
            JsonObject answer = page(rows, r);
            answer.add("summary", o("data", summary, "action", arr(rec, "stages")));
            return answer;
        });
        on("emp/customer/notes/list", r -> {
            String id = r.p("id");
            entity(id);
            return page(tableFilter(notes(server.all("note", n -> id.equals(text(n.get("_parent"))))), r), r);
        });
        on("emp/customer/notes/create", r -> {
            String parent = text(r.body.get("entityId")) != null ? text(r.body.get("entityId")) : text(r.body.get("empCustomerId"));
            entity(parent);
            if (text(r.body.get("note")) == null && text(r.body.get("attachment")) == null) {
                throw new Fail(400, "The note is empty.");
            }
            server.add("note", o("note", r.body.get("note"), "type", r.body.has("type") ? r.body.get("type") : "TEXT",
                    "attachment", r.body.get("attachment"), "createdBy", r.emp.get("name"), "_parent", parent), r.emp);
            return o("msg", "Note added.");
        });
        on("emp/customer/notes/delete", r -> {
            JsonObject n = server.get("note", r.p("id"));
            if (!r.empId().equals(text(n.get("_emp")))) {
                throw new Fail(403, "Only who wrote a note can delete it.");
            }
            server.kind("note").remove(r.p("id"));
            return o("msg", "Note deleted.");
        });
        on("emp/customer/search", r -> {
            List<JsonObject> found = search(server.all("customer", null), r.p("search"), "name", "mobile", "address");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject c : found) {
                rows.add(o("id", c.get("id"), "name", c.get("name"), "right", c.get("mobile"),
                        "addInfo", a(o("key", "Address", "value", c.get("address")))));
            }
            JsonObject answer = page(rows, r);
            answer.add("customers", answer.get("data"));
            answer.addProperty("showCustomerContact", true);
            return answer;
        });
        on("emp/lead/search", r -> keyValues(search(server.own("lead", r), r.p("search"), "name", "mobile"), "name", r));
        on("emp/contact/search", r -> {
            // The task screens send the customer's id as key and the field it fills (emp_customer_id) as value.
            String parent = r.p("key");
            return keyValues(search(server.all("contact", c -> parent == null || parent.equals(text(c.get("_parent")))), r.p("search"), "name", "mobile"), "name", r);
        });
        on("emp/workflow/tabs", r -> {
            JsonObject form = entityForm(r.p("channelId"));
            JsonArray tabs = a(o("parent", o("key", "stage", "value", "Stage"), "childs", arr(form, "stages")));
            // And one for each of its list fields that groups the entities (a tab per choice).
            for (JsonElement f : arr(form, "data")) {
                JsonObject field = f.getAsJsonObject();
                if (field.has("tab") && field.get("tab").getAsBoolean()) {
                    JsonArray childs = new JsonArray();
                    arr(field, "options").forEach(v -> childs.add(o("key", v, "value", v)));
                    tabs.add(o("parent", o("key", field.get("id"), "value", field.get("title")), "childs", childs));
                }
            }
            return o("tabs", tabs);
        });
        on("emp/workflow/entity/data", r -> {
            JsonObject e = server.get("entity", r.p("id"));
            JsonObject answer = formAnswer(form(text(e.get("type"))), values(e));
            answer.addProperty("id", text(e.get("id")));
            named(arr(answer, "data"));
            return answer;
        });
        on("emp/workflow/entity/submit", r -> {
            JsonObject form = entityForm(r.p("type"));
            JsonObject e = text(r.body.get("id")) != null ? server.get("entity", text(r.body.get("id"))) : null;
            JsonObject values = obj(r.body, "tags");
            if (e == null) {
                e = server.add("entity", o("type", form.get("id"), "stages", arr(form, "stages").deepCopy(), "_values", new JsonObject()), r.emp);
                e.addProperty("stage", text(arr(form, "stages").get(0).getAsJsonObject().get("value")));
                e.addProperty("status", text(e.get("stage")));
            }
            for (Map.Entry<String, JsonElement> v : values.entrySet()) {
                values(e).add(v.getKey(), v.getValue());
            }
            e.add("name", values(e).has("name") ? values(e).get("name") : tree(text(form.get("title")) + " " + text(e.get("id"))));
            e.add("address", values(e).get("address"));
            for (JsonElement f : arr(form, "data")) {
                // The fields its tabs group it by.
                if (f.getAsJsonObject().has("tab")) {
                    e.add(text(f.getAsJsonObject().get("id")), values(e).get(text(f.getAsJsonObject().get("id"))));
                }
            }
            return o("msg", "Saved.", "d", text(e.get("id")));
        });
        on("emp/call/initiate", r -> call(r.p("id")));
        on("emp/call/continue", r -> {
            JsonObject c = server.kind("contact").get(r.p("id"));
            JsonObject to = c != null ? c : entity(r.p("id"));
            server.add("call", o("to", to.get("id"), "number", to.get("mobile")), r.emp);
            return o("callMsg", "Calling " + text(to.get("name")) + " at " + text(to.get("mobile")) + ". Your phone will ring first.",
                    "number", to.get("mobile"), "contact", new JsonArray());
        });
        on("emp/customer/checkin", r -> {
            if (text(r.emp.get("_visit")) != null) {
                throw new Fail(409, "Check out of your current visit first.");
            }
            JsonObject at;
            String kind;
            if (r.body.has("customerCreateRequest")) {
                at = saveParty("customer", null, r.body.getAsJsonObject("customerCreateRequest"), r);
                kind = "customer";
            } else if (r.body.has("leadCreateRequest")) {
                at = saveParty("lead", null, r.body.getAsJsonObject("leadCreateRequest"), r);
                kind = "lead";
            } else if (r.p("empLeadId") != null) {
                at = server.get("lead", r.p("empLeadId"));
                kind = "lead";
            } else {
                at = server.get("customer", r.p("empCustomerId"));
                kind = "customer";
            }
            JsonObject visit = server.add("visit", o("kind", kind, "entityId", at.get("id"), "entityName", at.get("name"),
                    "address", at.get("address"), "lat", r.body.get("lat"), "lng", r.body.get("lng")), r.emp);
            r.emp.addProperty("_visit", text(visit.get("id")));
            JsonObject u = user(r.emp, r.sid);
            u.addProperty("msg", "Checked in at " + text(at.get("name")) + ".");
            return u;
        });
        on("emp/customer/checkout", r -> {
            JsonObject visit = text(r.emp.get("_visit")) == null ? null : server.kind("visit").get(text(r.emp.get("_visit")));
            if (visit == null) {
                throw new Fail(409, "You are not checked in anywhere.");
            }
            if (r.p("transactionId") != null && !r.b("otpSkip")) {
                JsonObject tx = server.kind("otp").get(r.p("transactionId"));
                if (tx == null || !tx.has("verified")) {
                    throw new Fail(400, "The customer's code has not been verified.");
                }
            }
            // The visit's form becomes a completed task at the customer or lead.
            JsonObject body = o("formId", r.p("formId") != null ? r.p("formId") : "FRM-VISIT", "data", obj(r.body, "data"),
                    "lead".equals(text(visit.get("kind"))) ? "empLeadId" : "empCustomerId", visit.get("entityId"),
                    "startTime", visit.get("_at"), "endTime", System.currentTimeMillis());
            JsonObject t = createTask(r, body, r.emp);
            t.addProperty("status", "COMPLETED");
            t.addProperty("started", visit.get("_at").getAsLong());
            t.addProperty("complete", System.currentTimeMillis());
            if (r.p("followUpTime") != null) {
                t.addProperty("followUpTime", r.n("followUpTime"));
                t.addProperty("followUpComment", r.p("followUpComment"));
            }
            visit.addProperty("out", System.currentTimeMillis());
            visit.addProperty("taskId", text(t.get("id")));
            visit.addProperty("otpSkipReason", r.p("otpSkipReason"));
            r.emp.remove("_visit");
            JsonObject u = user(r.emp, r.sid);
            u.addProperty("msg", "Checked out of " + text(visit.get("entityName")) + ".");
            return u;
        });
    }

    /** A customer, lead, workflow entity or contact by id. */
    private JsonObject entity(String id) {
        for (String kind : new String[]{"customer", "lead", "entity", "contact"}) {
            JsonObject rec = id == null ? null : server.kind(kind).get(id);
            if (rec != null) {
                return rec;
            }
        }
        throw new Fail(404, "There is no customer, lead or entity " + id + ".");
    }

    private JsonObject saveParty(String kind, JsonObject rec, JsonObject body, Req r) {
        String name = text(body.get("name"));
        if (rec == null && (name == null || name.trim().isEmpty())) {
            throw new Fail(400, "A " + kind + " needs a name.");
        }
        String mobile = text(body.get("mobile"));
        if (mobile != null && server.find(kind, c -> c != rec && mobile.equals(text(c.get("mobile")))) != null) {
            throw new Fail(409, "A " + kind + " with the mobile " + mobile + " already exists.");
        }
        if (rec == null) {
            JsonObject form = form(kind.equals("lead") ? "EMP_LEADS" : "EMP_CUSTOMER");
            JsonObject created = o("status", "Active", "_values", new JsonObject());
            if (kind.equals("lead")) {
                created.add("stages", arr(form, "stages").deepCopy());
                created.addProperty("stage", text(arr(form, "stages").get(0).getAsJsonObject().get("value")));
                created.addProperty("status", text(created.get("stage")));
            }
            server.add(kind, created, r.emp);
            return saveParty(kind, created, body, r);
        }
        for (String f : new String[]{"name", "email", "mobile", "address", "lat", "lng", "thumb"}) {
            if (body.has(f) && !body.get(f).isJsonNull()) {
                rec.add(f, body.get(f));
            }
        }
        for (Map.Entry<String, JsonElement> v : obj(body, "tags").entrySet()) {
            values(rec).add(v.getKey(), v.getValue());
        }
        return rec;
    }

    /**
     * A page of Layouts in row style 1, with the columns the list's filter dialog offers: the
     * texts, and for a list of a form its records' day and maker, their stage and the form's
     * choice and number fields.
     */
    private JsonObject layoutPage(List<JsonObject> layouts, JsonObject form, Req r) {
        JsonObject answer = page(layouts, r);
        JsonArray columns = new JsonArray();
        JsonArray text = a(o("key", "CONTAINS", "value", "Contains"), o("key", "START_WITH", "value", "Starts with"), o("key", "EQUAL", "value", "Is"));
        for (String[] c : new String[][]{{"name", "Name"}, {"mobile", "Mobile"}, {"status", "Status"}}) {
            columns.add(column(c[1], c[0], "STRING", text));
        }
        if (form != null) {
            columns.add(column("Created", "createTime", "DATE", a(o("key", "EQUAL", "value", "On"), o("key", "DATE_RANGE", "value", "Between"))));
            JsonObject by = column("Created by", "createdBy", "STRING", a(o("key", "EQUAL", "value", "Is")));
            by.getAsJsonObject("filter").addProperty("url", server.base + "/emp/filter/employee");
            columns.add(by);
            JsonArray stages = new JsonArray();
            for (JsonElement stage : arr(form, "stages")) {
                stages.add(o("key", stage.getAsJsonObject().get("value"), "value", stage.getAsJsonObject().get("value")));
            }
            if (stages.size() > 0) {
                JsonObject stage = column("Stage", "stage", "STRING", a(o("key", "EQUAL", "value", "Is one of"), o("key", "NOT_EQUAL", "value", "Is none of")));
                stage.getAsJsonObject("filter").addProperty("valueType", "MULTIPLE");
                stage.getAsJsonObject("filter").add("additionalList", stages);
                columns.add(stage);
            }
            for (JsonElement f : arr(form, "data")) {
                String id = text(f.getAsJsonObject().get("id"));
                String title = text(f.getAsJsonObject().get("title"));
                if ("list".equals(text(f.getAsJsonObject().get("type")))) {
                    JsonObject choice = column(title, id, "STRING", a(o("key", "EQUAL", "value", "Is"), o("key", "NOT_EQUAL", "value", "Is not")));
                    JsonArray options = new JsonArray();
                    for (JsonElement option : arr(f.getAsJsonObject(), "options")) {
                        options.add(o("key", option, "value", option));
                    }
                    choice.getAsJsonObject("filter").add("additionalList", options);
                    columns.add(choice);
                } else if ("number".equals(text(f.getAsJsonObject().get("type")))) {
                    columns.add(column(title, id, "NUMBER", a(o("key", "EQUAL", "value", "Equals"), o("key", "GREATER_THAN", "value", "More than"),
                            o("key", "LESS_THAN", "value", "Less than"))));
                }
            }
        }
        answer.addProperty("layout", 1);
        answer.addProperty("showDetail", true);
        answer.add("feColumns", columns);
        return answer;
    }

    /** A filter column: its name, the key it filters on, its kind and its operations. */
    private static JsonObject column(String name, String key, String kind, JsonArray operations) {
        return o("name", name, "type", "STATIC", "filterAvl", true, "filter", o("name", name, "type", "STATIC", "searchType", kind,
                "operationS", text(operations.get(0).getAsJsonObject().get("key")), "stSort", key, "valueType", "STATIC", "operation", operations));
    }

    /** Customers, leads, entities and contacts as the app's list Layouts. */
    private List<JsonObject> layouts(List<JsonObject> recs, String kind) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject rec : recs) {
            JsonArray rows = new JsonArray();
            for (String[] f : new String[][]{{"mobile", "Mobile", "ic_call"}, {"email", "Email", "ic_email"}, {"designation", "Designation", null},
                    {"address", "Address", "ic_location"}, {"stage", "Stage", null}}) {
                if (text(rec.get(f[0])) != null) {
                    rows.add(o("key", f[1], "value", rec.get(f[0]), "icon", f[2]));
                }
            }
            JsonObject details = o("id", rec.get("id"), "title", rec.get("name"), "status", rec.get("status"), "statusColor", "#2E7D32",
                    "entityId", rec.has("type") ? rec.get("type") : rec.get("id"), "thumb", rec.get("thumb"), "data", rows, "edit", true, "delete", false);
            JsonObject layout = o("details", details, "header", new JsonArray(), "footer", new JsonArray());
            if (kind.equals("contact")) {
                layout.addProperty("apiUrl", server.base + "/emp/contact/form");
                layout.addProperty("param", "id=" + text(rec.get("id")));
            }
            layout.add("_at", rec.get("_at"));
            for (String f : new String[]{"name", "mobile", "status", "stage"}) {
                layout.add(f, rec.get(f));
            }
            out.add(layout);
        }
        return out;
    }

    private JsonObject entityDetail(JsonObject rec, Req r) {
        String kind = rec.has("type") ? "entity" : server.kind("lead").containsKey(text(rec.get("id"))) ? "lead" : "customer";
        JsonObject form = form(kind.equals("entity") ? text(rec.get("type")) : kind.equals("lead") ? "EMP_LEADS" : "EMP_CUSTOMER");
        JsonArray tabs = kind.equals("customer")
                ? a(o("key", "TASK", "value", "Tasks"), o("key", "ORDER", "value", "Orders"), o("key", "TICKET", "value", "Service"),
                o("key", "NOTES", "value", "Notes"), o("key", "CONTACTS", "value", "Contacts"), o("key", "DETAILS", "value", "Details"))
                : a(o("key", "STAGES", "value", "Stages"), o("key", "TASKS", "value", "Tasks"), o("key", "NOTES", "value", "Notes"),
                o("key", "CONTACT", "value", "Contacts"), o("key", "DETAILS", "value", "Details"));
        // A workflow entity's entityId is its type, which its edit form is asked for and saved under.
        JsonObject answer = o("id", rec.get("id"), "entityId", kind.equals("entity") ? rec.get("type") : rec.get("id"), "name", rec.get("name"), "email", rec.get("email"),
                "mobile", rec.get("mobile"), "address", rec.get("address"), "lat", rec.get("lat"), "lng", rec.get("lng"),
                "status", rec.get("status"), "thumb", rec.get("thumb"), "call", text(rec.get("mobile")) != null
                        || server.find("contact", c -> text(rec.get("id")).equals(text(c.get("_parent")))) != null,
                "edit", true, "empGeoUpdate", true, "tag", tags(form, values(rec)), "tagData", named(fields(form, "data", values(rec))),
                "tabs", tabs, "tabsBuilds", tabs, "action", arr(rec, "stages"));
        return answer;
    }

    private static List<JsonObject> notes(List<JsonObject> notes) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject n : notes) {
            JsonObject view = n.deepCopy();
            view.addProperty("created", DAY_TIME.format(local(n.get("_at").getAsLong())));
            out.add(0, view);
        }
        return out;
    }

    private static JsonObject keyValues(List<JsonObject> recs, String field, Req r) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject rec : recs) {
            rows.add(o("key", rec.get("id"), "value", rec.get(field), "id", rec.get("id")));
        }
        JsonObject answer = page(rows, r);
        answer.addProperty("pagination", true);
        return answer;
    }

    private static JsonElement tree(Object v) {
        return StandInServer.tree(v);
    }

    // ---------------------------------------------------------------------------------------------
    // Expenses
    // ---------------------------------------------------------------------------------------------

    /** The expense lists head their rows by group; claims in none come under "No group". */
    private static List<JsonObject> grouped(List<JsonObject> list) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject e : list) {
            JsonObject row = e.deepCopy();
            if (!row.has("group")) {
                row.addProperty("group", "No group");
            }
            rows.add(row);
        }
        return rows;
    }

    private void expenses() {
        on("emp/expense/list", r -> {
            // Each status tab asks for its status; the filter's stage of an expense type is one of the statuses too.
            List<JsonObject> list = between(server.own("expense", r), r, "dateTime");
            list = in(in(in(list, "expFormId", single(r.p("typeId"))), "status", single(r.p("status"))), "groupId", single(r.p("group")));
            list = in(list, "status", single(r.p("stage")));
            return page(grouped(list), r);
        });
        on("manager/expense/list", r -> {
            List<JsonObject> list = server.all("expense", null);
            java.util.Collections.reverse(list);
            list = in(in(in(list, "_emp", r.list("employees")), "expFormId", r.list("formTypes")), "status", single(r.p("status")));
            return page(grouped(search(between(list, r, "dateTime"), r.p("search"), "title", "desc", "empTitle")), r);
        });
        on("emp/expense/get", r -> o("data", expenseDetail(ownExpense(r))));
        on("manager/expense/get", r -> {
            // A pending claim offers its manager the approve and reject stages (a rejection needs a comment).
            JsonObject e = server.get("expense", r.p("id"));
            JsonObject view = expenseDetail(e);
            if ("PENDING".equals(text(e.get("status")))) {
                view.add("stages", a(o("key", "APPROVED", "value", statusName("expenseStatus", "APPROVED"), "color", "#2E7D32", "approved", true, "cm", false),
                        o("key", "REJECTED", "value", statusName("expenseStatus", "REJECTED"), "color", "#C62828", "approved", false, "cm", true)));
            }
            return o("data", view);
        });
        on("emp/expense/create", r -> o("msg", "Expense submitted.", "d", text(saveExpense(null, r).get("id"))));
        on("emp/expense/update", r -> {
            JsonObject e = ownExpense(r);
            if (!"PENDING".equals(text(e.get("status")))) {
                throw new Fail(409, "Only a pending expense can be changed.");
            }
            return o("msg", "Expense updated.", "d", text(saveExpense(e, r).get("id")));
        });
        on("emp/expense/form", r -> {
            JsonObject e = r.p("id") != null ? ownExpense(r) : null;
            JsonObject form = formOrFail(r.p("typeId") != null ? r.p("typeId") : text(e.get("expFormId")));
            JsonObject answer = formAnswer(form, e == null ? new JsonObject() : values(e));
            answer.add("actionbtn", o("lable", e == null ? "Submit" : "Update", "apiType", "POST",
                    "apiUrl", server.base + (e == null ? "/emp/expense/create" : "/emp/expense/update"),
                    "param", e == null ? "typeId=" + text(form.get("id")) : "id=" + text(e.get("id"))));
            return answer;
        });
        on("emp/expense/group/list", r -> {
            // Managing (update) lists every group and lets their status change; a picker gets the open ones.
            List<JsonObject> groups = server.own("expensegroup", r);
            if (!r.b("update")) {
                groups = in(groups, "open", List.of("true"));
            }
            return o("data", groups, "total", groups.size(), "count", groups.size(), "hm", false, "update", r.b("update"));
        });
        on("emp/expense/group/create", r -> {
            String title = r.p("title");
            if (title == null || title.trim().isEmpty()) {
                throw new Fail(400, "A group needs a title.");
            }
            JsonObject g = server.add("expensegroup", o("value", title.trim(), "open", true, "status", "Open"), r.emp);
            g.addProperty("key", text(g.get("id")));
            g.addProperty("created", DAY.format(local(g.get("_at").getAsLong())));
            return o("msg", "Group created.", "d", text(g.get("id")));
        });
        on("emp/expense/group/status", r -> {
            JsonObject g = server.get("expensegroup", r.p("key"));
            g.addProperty("open", r.b("open"));
            g.addProperty("status", r.b("open") ? "Open" : "Closed");
            return o("msg", r.b("open") ? "Group opened." : "Group closed.");
        });
        on("emp/expense/group/stages", r -> {
            JsonArray stages = new JsonArray();
            for (JsonElement s : seed.getAsJsonObject("employeeDefaults").getAsJsonArray("expenseStatus")) {
                stages.add(o("key", s.getAsJsonObject().get("key"), "value", s.getAsJsonObject().get("value")));
            }
            return o("data", stages, "total", stages.size(), "count", stages.size(), "hm", false);
        });
        on("manager/expense/update", r -> {
            JsonObject e = server.get("expense", r.p("id"));
            String status = r.p("status");
            if ("APPROVED".equals(status) || "REJECTED".equals(status)) {
                if (!"PENDING".equals(text(e.get("status")))) {
                    throw new Fail(409, "This expense has already been " + text(e.get("status")).toLowerCase() + ".");
                }
                double approved = "APPROVED".equals(status) ? (r.p("approved") != null && amount(r.body.get("approved")) > 0
                        ? amount(r.body.get("approved")) : amount(e.get("claimed"))) : 0;
                if (approved > amount(e.get("claimed"))) {
                    throw new Fail(400, "The approved amount is more than the claim.");
                }
                setExpenseStatus(e, status);
                e.addProperty("approved", String.format(Locale.ENGLISH, "%.2f", approved));
                history(e, statusName("expenseStatus", status), r.p("comments"), r.emp);
            }
            // An approval without a comment sends an empty one.
            if (r.p("comments") != null && !r.p("comments").trim().isEmpty()) {
                addComment(e, "comment", r.p("comments"), r.emp);
            }
            return o("msg", "Expense updated.");
        });
        on("manager/expense/download", r -> {
            // The claim as the PDF the app opens, named after it.
            JsonObject e = server.get("expense", r.p("expense_id") != null ? r.p("expense_id") : r.p("id"));
            List<List<String>> lines = new ArrayList<>();
            for (String[] f : new String[][]{{"Employee", "empTitle"}, {"Type", "type"}, {"Date", "date"}, {"Claimed", "claimed"},
                    {"Approved", "approved"}, {"Currency", "currency"}, {"Status", "status"}, {"Description", "desc"}}) {
                lines.add(List.of(f[0], java.util.Objects.toString(text(e.get(f[1])), "")));
            }
            return o("_file", Base64.getEncoder().encodeToString(pdf(text(e.get("title")), lines)), "_type", "application/pdf",
                    "_name", "expense-" + text(e.get("id")) + ".pdf");
        });
    }

    private static List<String> single(String v) {
        return v == null ? null : List.of(v);
    }

    private JsonObject ownExpense(Req r) {
        JsonObject e = server.get("expense", r.p("id"));
        if (!r.empId().equals(text(e.get("_emp")))) {
            throw new Fail(403, "This expense is someone else's.");
        }
        return e;
    }

    /**
     * Stores an expense from an ExpenseRequest (or its form's values: amount, date, desc): the type
     * is the form, the claim must be a positive amount.
     */
    private JsonObject saveExpense(JsonObject e, Req r) {
        JsonObject values = obj(r.body, "formData");
        String formId = r.p("expFormId") != null ? r.p("expFormId") : r.query.get("typeId") != null ? r.query.get("typeId")
                : e != null ? text(e.get("expFormId")) : null;
        JsonObject form = formOrFail(formId);
        String claimed = r.p("claimed") != null ? r.p("claimed") : text(values.get("amount"));
        if (claimed == null && e != null) {
            claimed = text(e.get("claimed"));
        }
        if (claimed == null || amount(tree(claimed)) <= 0) {
            throw new Fail(400, "Enter the amount claimed.");
        }
        long date = r.n("date") != null ? r.n("date") : values.has("date") ? parseDay(text(values.get("date"))) : e != null ? e.get("dateTime").getAsLong() : System.currentTimeMillis();
        String groupId = r.p("groupId");
        if (groupId != null) {
            JsonObject g = server.get("expensegroup", groupId);
            if (!g.get("open").getAsBoolean()) {
                throw new Fail(409, "The group " + text(g.get("value")) + " is closed.");
            }
        }
        if (e == null) {
            e = server.add("expense", o("comment", new JsonArray(), "_values", new JsonObject(), "edit", true, "canComment", true,
                    "empTitle", r.emp.get("name"), "empName", r.emp.get("name"), "empColor", r.emp.get("label"), "empThumb", r.emp.get("thumb")), r.emp);
            setExpenseStatus(e, "PENDING");
            history(e, statusName("expenseStatus", "PENDING"), r.p("comment"), r.emp);
        }
        for (Map.Entry<String, JsonElement> v : values.entrySet()) {
            values(e).add(v.getKey(), v.getValue());
        }
        String title = r.p("title") != null ? r.p("title") : text(form.get("title"));
        String desc = r.p("desc") != null ? r.p("desc") : values.has("desc") ? text(values.get("desc")) : text(e.get("desc"));
        String currency = r.p("currency") != null ? r.p("currency") : e.has("currency") ? text(e.get("currency")) : "INR";
        e.addProperty("title", title);
        e.addProperty("expFormId", text(form.get("id")));
        e.addProperty("type", text(form.get("title")));
        e.addProperty("formTitle", text(form.get("title")));
        e.addProperty("claimed", String.format(Locale.ENGLISH, "%.2f", amount(tree(claimed))));
        e.remove("approved");
        e.addProperty("currency", currency);
        e.addProperty("amountLabel", currency + " " + text(e.get("claimed")));
        e.addProperty("dateTime", date);
        e.addProperty("date", DAY.format(local(date)));
        e.addProperty("desc", desc);
        e.addProperty("bottomDesc", desc);
        if (groupId != null) {
            JsonObject g = server.get("expensegroup", groupId);
            e.addProperty("groupId", groupId);
            e.addProperty("groupKey", groupId);
            e.addProperty("group", text(g.get("value")));
        }
        if (r.p("comment") != null) {
            addComment(e, "comment", r.p("comment"), r.emp);
        }
        return e;
    }

    private void setExpenseStatus(JsonObject e, String status) {
        String color = "APPROVED".equals(status) ? "#2E7D32" : "REJECTED".equals(status) ? "#C62828" : "#F9A825";
        e.addProperty("status", status);
        e.addProperty("sc", color);
        e.addProperty("statusColor", color);
        e.addProperty("edit", "PENDING".equals(status));
        e.addProperty("last", statusName("expenseStatus", status));
    }

    private JsonObject expenseDetail(JsonObject e) {
        JsonObject view = e.deepCopy();
        view.add("data", fields(form(text(e.get("expFormId"))), "data", values(e)));
        view.add("stages", StandInServer.tree(List.of()));
        // The detail reads the claim's day as an ISO date-time.
        view.addProperty("date", ISO.format(Instant.ofEpochMilli(e.get("dateTime").getAsLong())));
        return view;
    }

    private static double amount(JsonElement v) {
        try {
            return v == null || v.isJsonNull() ? 0 : Double.parseDouble(text(v).replace(",", "").trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, text(v) + " is not an amount.");
        }
    }

    private String statusName(String list, String key) {
        for (JsonElement s : seed.getAsJsonObject("employeeDefaults").getAsJsonArray(list)) {
            if (text(s.getAsJsonObject().get("key")).equals(key)) {
                return text(s.getAsJsonObject().get("value"));
            }
        }
        return key;
    }

    // ---------------------------------------------------------------------------------------------
    // Leave
    // ---------------------------------------------------------------------------------------------

    /** A leave waiting for its manager (the leave screens' pending_approval). */
    private static final String PENDING = "PENDING_APPROVAL";

    private void leaves() {
        on("emp/leave/apply", r -> {
            JsonObject who = r.p("employeeId") != null ? manpowerOrEmployee(r.p("employeeId")) : r.emp;
            JsonObject type = leaveType(r.p("leaveTypeId"));
            if (type.get("compOff").getAsBoolean()) {
                throw new Fail(400, "A compensatory off is applied for with the day worked.");
            }
            LocalDate from = LocalDate.parse(must(r.p("fromS"), "Choose the first day."), DAY);
            LocalDate to = LocalDate.parse(must(r.p("toS"), "Choose the last day."), DAY);
            boolean half = "HALF_DAY".equals(r.p("applyType"));
            if (to.isBefore(from) || half && !to.equals(from)) {
                throw new Fail(400, half ? "A half day is one day." : "The leave ends before it starts.");
            }
            float days = half ? 0.5f : ChronoUnit.DAYS.between(from, to) + 1;
            return o("msg", "Leave applied.", "d", text(storeLeave(r, who, type, from, to, days, o("slot", half ? r.body.get("slot") : null,
                    "applyType", r.p("applyType"))).get("id")));
        });
        on("emp/leave/compoff/apply", r -> {
            JsonObject type = leaveType(r.p("leaveTypeId"));
            if (!type.get("compOff").getAsBoolean()) {
                throw new Fail(400, text(type.get("name")) + " is not a compensatory off.");
            }
            LocalDate day = LocalDate.parse(must(r.p("date"), "Choose the day off."), DAY);
            LocalDate worked = LocalDate.parse(must(r.p("workDate"), "Choose the day worked."), DAY);
            String workedS = DAY.format(worked);
            if (server.find("attendance", a -> r.empId().equals(text(a.get("_emp"))) && workedS.equals(text(a.get("date")))) == null) {
                throw new Fail(400, "You have no attendance on " + workedS + ".");
            }
            if (server.find("leave", l -> r.empId().equals(text(l.get("_emp"))) && workedS.equals(text(l.get("workDate")))
                    && !Set.of("REJECTED", "CANCELLED").contains(text(l.get("enumStatus")))) != null) {
                throw new Fail(409, "A compensatory off for " + workedS + " is already taken.");
            }
            return o("msg", "Compensatory off applied.", "d", text(storeLeave(r, r.emp, type, day, day, 1, o("workDate", workedS)).get("id")));
        });
        on("emp/leave/list", r -> {
            List<String> who = r.list("employees");
            List<JsonObject> list = who == null ? server.own("leave", r) : server.all("leave", null);
            if (who != null) {
                java.util.Collections.reverse(list);
                list = in(list, "_emp", who);
            }
            // The app names statuses in either case (the leave screens send lower case).
            list = in(list, "enumStatus", r.list("status") == null ? null : r.list("status").stream().map(x -> x.toUpperCase(Locale.ROOT)).toList());
            List<JsonObject> views = new ArrayList<>();
            for (JsonObject l : list) {
                JsonObject v = l.deepCopy();
                v.addProperty("cancel", PENDING.equals(text(l.get("enumStatus"))) && r.empId().equals(text(l.get("_emp"))));
                v.addProperty("canComment", (isManager(r.emp) || r.empId().equals(text(l.get("_emp")))) && PENDING.equals(text(l.get("enumStatus"))));
                Map<String, String> lines = new LinkedHashMap<>();
                lines.put("Applied on", DAY.format(local(l.get("_at").getAsLong())));
                if (number(text(l.get("slot"))) != null) {
                    lines.put("Half day", number(text(l.get("slot"))) == 1 ? "First half" : "Second half");
                }
                if (text(l.get("workDate")) != null) {
                    lines.put("Day worked", text(l.get("workDate")));
                }
                v.add("addDetails", addDetails(lines));
                views.add(v);
            }
            return page(views, r);
        });
        on("emp/leave/update", r -> {
            JsonObject l = server.get("leave", r.p("id"));
            String owner = r.p("employeeId") != null ? r.p("employeeId") : r.empId();
            if (!owner.equals(text(l.get("_emp")))) {
                throw new Fail(403, "This leave is someone else's.");
            }
            if (r.p("status") == null && PENDING.equals(text(l.get("enumStatus")))) {
                // A pending leave's comment can be changed.
                l.addProperty("comment", must(r.p("comment"), "The comment is empty."));
                return o("msg", "Comment saved.");
            }
            if (!"CANCELLED".equalsIgnoreCase(r.p("status"))) {
                throw new Fail(400, "A leave can only be cancelled here.");
            }
            if (!PENDING.equals(text(l.get("enumStatus")))) {
                throw new Fail(409, "Only a pending leave can be cancelled.");
            }
            setLeaveStatus(l, "CANCELLED", r.p("comment"));
            return o("msg", "Leave cancelled.");
        });
        on("manager/leave/update", r -> {
            JsonObject l = server.get("leave", r.p("id"));
            String status = r.p("status") == null ? "" : r.p("status").toUpperCase(Locale.ROOT);
            if (r.empId().equals(text(l.get("_emp")))) {
                throw new Fail(403, "You can't approve your own leave.");
            }
            // A pending leave is approved or rejected, an approved one rejected, a rejected one sent back to pending.
            String now = text(l.get("enumStatus"));
            boolean allowed = PENDING.equals(now) ? Set.of("APPROVED", "REJECTED").contains(status)
                    : "APPROVED".equals(now) ? "REJECTED".equals(status) : "REJECTED".equals(now) && PENDING.equals(status);
            if (!allowed) {
                throw new Fail(409, "This leave is " + text(l.get("status")).toLowerCase() + "; it can't be made " + statusName("leaveStatus", status).toLowerCase() + ".");
            }
            setLeaveStatus(l, status, r.p("comment"));
            return o("msg", "Leave " + statusName("leaveStatus", status).toLowerCase() + ".");
        });
        on("emp/leave/detail", r -> {
            JsonObject who = r.p("employeeId") != null ? manpowerOrEmployee(r.p("employeeId")) : r.emp;
            JsonArray rows = new JsonArray();
            for (JsonElement t : seed.getAsJsonArray("leaveTypes")) {
                String id = text(t.getAsJsonObject().get("id"));
                double allowed = allowed(who, id);
                double taken = used(who, id, "APPROVED");
                double pending = used(who, id, PENDING);
                rows.add(o("d", a(text(t.getAsJsonObject().get("name")), fmt(allowed), fmt(taken), fmt(pending), fmt(allowed - taken - pending))));
            }
            return o("headers", a("Leave type", "Allowed", "Taken", "Pending", "Balance"), "objectList", rows, "footers", new JsonArray());
        });
    }

    private JsonObject storeLeave(Req r, JsonObject who, JsonObject type, LocalDate from, LocalDate to, float days, JsonObject extra) {
        String id = text(who.get("id"));
        String typeId = text(type.get("id"));
        for (JsonObject l : server.all("leave", l -> id.equals(text(l.get("_emp"))) && !Set.of("REJECTED", "CANCELLED").contains(text(l.get("enumStatus"))))) {
            LocalDate f = LocalDate.parse(text(l.get("fromS")), DAY);
            LocalDate t = LocalDate.parse(text(l.get("toS")), DAY);
            if (!from.isAfter(t) && !to.isBefore(f)) {
                throw new Fail(409, "You already have leave from " + text(l.get("fromS")) + " to " + text(l.get("toS")) + ".");
            }
        }
        // A compensatory off is earned by the day worked; other leave comes out of the balance.
        if (!type.get("compOff").getAsBoolean() && used(who, typeId, "APPROVED") + used(who, typeId, PENDING) + days > allowed(who, typeId)) {
            throw new Fail(400, "Not enough " + text(type.get("name")).toLowerCase() + " left: "
                    + fmt(allowed(who, typeId) - used(who, typeId, "APPROVED") - used(who, typeId, PENDING)) + " days.");
        }
        JsonObject l = o("leaveType", type, "leaveTypeId", typeId, "fromS", DAY.format(from), "toS", DAY.format(to), "duration", days,
                "noOfDays", (int) Math.ceil(days), "comment", r.p("comment"), "name", who.get("name"),
                "hint", text(type.get("name")) + ", " + fmt(days) + (days == 1 ? " day" : " days"));
        for (Map.Entry<String, JsonElement> x : extra.entrySet()) {
            l.add(x.getKey(), x.getValue());
        }
        server.add("leave", l, who);
        setLeaveStatus(l, PENDING, null);
        return l;
    }

    private void setLeaveStatus(JsonObject l, String status, String comment) {
        l.addProperty("enumStatus", status);
        l.addProperty("status", statusName("leaveStatus", status));
        l.addProperty("statusC", "APPROVED".equals(status) ? "#2E7D32" : PENDING.equals(status) ? "#F9A825" : "#C62828");
        if (comment != null) {
            l.addProperty("comment", comment);
        }
    }

    private double allowed(JsonObject who, String typeId) {
        // Each leave type's days a year: the person's own, else everyone's (contract workers too).
        JsonObject balance = who.has("leaveBalance") ? obj(who, "leaveBalance") : obj(seed.getAsJsonObject("employeeDefaults"), "leaveBalance");
        double earned = 0;
        if (leaveType(typeId).get("compOff").getAsBoolean()) {
            earned = server.all("leave", l -> text(who.get("id")).equals(text(l.get("_emp"))) && typeId.equals(text(l.get("leaveTypeId")))
                    && !Set.of("REJECTED", "CANCELLED").contains(text(l.get("enumStatus")))).size();
        }
        return (balance.has(typeId) ? balance.get(typeId).getAsDouble() : 0) + earned;
    }

    private double used(JsonObject who, String typeId, String status) {
        return server.all("leave", l -> text(who.get("id")).equals(text(l.get("_emp"))) && typeId.equals(text(l.get("leaveTypeId")))
                && status.equals(text(l.get("enumStatus")))).stream().mapToDouble(l -> l.get("duration").getAsDouble()).sum();
    }

    private JsonObject leaveType(String id) {
        for (JsonElement t : seed.getAsJsonArray("leaveTypes")) {
            if (text(t.getAsJsonObject().get("id")).equals(id)) {
                return t.getAsJsonObject();
            }
        }
        throw new Fail(400, "Choose a leave type.");
    }

    private JsonObject manpowerOrEmployee(String id) {
        JsonObject who = server.kind("employee").get(id);
        return who != null ? who : server.get("manpower", id);
    }

    private static String must(String v, String message) {
        if (v == null || v.trim().isEmpty()) {
            throw new Fail(400, message);
        }
        return v.trim();
    }

    private static String fmt(double d) {
        return d == Math.floor(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    // ---------------------------------------------------------------------------------------------
    // Orders, products, service requests, places, tags
    // ---------------------------------------------------------------------------------------------

    private void ordersTicketsPlaces() {
        on("emp/order/list", r -> {
            List<JsonObject> list = r.p("customerId") != null ? server.all("order", x -> r.p("customerId").equals(text(x.get("empCustomerId")))) : server.own("order", r);
            return page(in(between(list, r, "created"), "orderFormId", r.list("types")), r);
        });
        on("emp/order/get", r -> {
            JsonObject order = server.get("order", r.p("id"));
            JsonObject view = order.deepCopy();
            view.add("data", fields(form(text(order.get("orderFormId"))), "data", values(order)));
            view.addProperty("orderformTitle", text(order.get("orderFormTitle")));
            view.addProperty("edit", !"DELIVERED".equals(text(order.get("stageKey"))));
            view.add("action", arr(order, "stages"));
            return view;
        });
        on("emp/order/create", r -> o("msg", "Order placed.", "d", text(saveOrder(null, r).get("id"))));
        on("emp/order/update", r -> o("msg", "Order updated.", "d", text(saveOrder(server.get("order", r.p("id")), r).get("id"))));
        on("emp/order/stage", r -> {
            JsonObject order = server.get("order", r.p("id"));
            setStage(order, r.p("stage"), r);
            order.addProperty("currentStage", stageIndex(order) + 1);
            return o("msg", "Order is now " + text(order.get("stage")) + ".");
        });
        on("emp/order/notes", r -> {
            addComment(server.get("order", r.p("id")), "notes", r.p("notes"), r.emp);
            return o("msg", "Note added.");
        });
        on("emp/product/list", r -> {
            // The order screen asks with its order form's id, which offers every product.
            String category = form(r.p("category")) != null ? null : r.p("category");
            List<JsonObject> products = server.all("product", p -> category == null || category.equals(text(p.get("category"))));
            return page(search(products, r.p("search"), "title"), r);
        });
        on("emp/ticket/list", r -> {
            List<JsonObject> list = server.all("ticket", t -> r.empId().equals(text(t.get("_emp"))) || r.empId().equals(text(t.get("assignTo"))));
            java.util.Collections.reverse(list);
            list = in(in(list, "typeId", r.list("types")), "empCustomerId", r.list("customers"));
            if (r.p("open") != null) {
                list = in(list, "open", List.of(r.p("open")));
            }
            return page(search(list, r.p("search"), "title", "iden", "customer"), r);
        });
        on("emp/ticket/get", r -> {
            JsonObject t = server.get("ticket", r.p("id"));
            JsonObject view = t.deepCopy();
            view.add("data", fields(form(text(t.get("typeId"))), "data", values(t)));
            view.add("action", stagesAhead(t));
            view.addProperty("stageAvl", stagesAhead(t).size() > 0);
            view.addProperty("edit", t.get("open").getAsBoolean());
            view.addProperty("age", age(t.get("_at").getAsLong()));
            view.add("info", a(o("key", "Customer", "value", t.get("customer")), o("key", "Created", "value", t.get("created"))));
            return view;
        });
        on("emp/ticket/stages", r -> o("data", stagesAhead(server.get("ticket", r.p("id")))));
        on("emp/ticket/update", r -> {
            JsonObject t = r.p("id") != null ? server.get("ticket", r.p("id")) : null;
            if (t == null) {
                JsonObject form = formOrFail(r.p("serviceTypeId"));
                JsonObject values = obj(r.body, "data");
                String customerId = text(values.get("customer")) != null ? text(values.get("customer")) : r.query.get("customerId");
                JsonObject customer = customerId == null ? null : server.get("customer", customerId);
                t = server.add("ticket", o("typeId", form.get("id"), "type", form.get("title"), "serviceFormId", form.get("id"),
                        "serviceFormTitle", form.get("title"), "stages", arr(form, "stages").deepCopy(), "open", true, "openStatus", "Open",
                        "empCustomerId", customerId, "customer", customer == null ? null : customer.get("name"),
                        "empCustomerTitle", customer == null ? null : customer.get("name"), "assignTo", r.empId(), "assignTitle", r.emp.get("name"),
                        "notes", new JsonArray(), "_values", new JsonObject()), r.emp);
                t.addProperty("iden", "SR-" + (1000 + server.kind("ticket").size()));
                t.addProperty("created", DAY_TIME.format(local(t.get("_at").getAsLong())));
                JsonObject first = arr(form, "stages").get(0).getAsJsonObject();
                setStage(t, text(first.get("key")), r);
                t.addProperty("totalStage", arr(form, "stages").size());
                t.addProperty("currentStage", 1);
                t.addProperty("stageLabel", stageColor(t));
                t.addProperty("statusColor", "#F9A825");
            }
            for (Map.Entry<String, JsonElement> v : obj(r.body, "data").entrySet()) {
                values(t).add(v.getKey(), v.getValue());
            }
            t.add("title", values(t).has("title") ? values(t).get("title") : t.get("type"));
            t.add("priority", values(t).has("priority") ? values(t).get("priority") : tree("Medium"));
            t.addProperty("updated", System.currentTimeMillis());
            return o("msg", "Service request saved.", "d", text(t.get("id")));
        });
        on("emp/ticket/otp", r -> {
            JsonObject t = server.get("ticket", r.p("id"));
            JsonObject customer = text(t.get("empCustomerId")) == null ? null : server.get("customer", text(t.get("empCustomerId")));
            if (customer == null || text(customer.get("mobile")) == null) {
                throw new Fail(400, "The customer has no mobile number for a code.");
            }
            JsonObject tx = server.add("otp", o("purpose", "TICKET:" + text(t.get("id")) + ":" + r.p("stage"), "otp", otpCode(), "tries", 0,
                    "loginId", customer.get("mobile")), r.emp);
            deliverOtp(tx);
            t.addProperty("_otp", text(tx.get("id")));
            return o("msg", "A code was sent to the customer.");
        });
        on("emp/ticket/stage", r -> {
            JsonObject t = server.get("ticket", r.p("id"));
            String stage = r.p("stage");
            for (JsonElement s : arr(t, "stages")) {
                JsonObject st = s.getAsJsonObject();
                if (text(st.get("key")).equals(stage) && st.has("otp") && st.get("otp").getAsBoolean()) {
                    JsonObject tx = text(t.get("_otp")) == null ? null : server.kind("otp").get(text(t.get("_otp")));
                    if (tx == null || !text(tx.get("purpose")).endsWith(":" + stage) || !text(tx.get("otp")).equals(r.p("otp"))) {
                        throw new Fail(400, "The customer's code is wrong.");
                    }
                    server.kind("otp").remove(text(tx.get("id")));
                }
            }
            setStage(t, stage, r);
            int index = stageIndex(t);
            t.addProperty("currentStage", index + 1);
            t.addProperty("stageLabel", stageColor(t));
            boolean last = index == arr(t, "stages").size() - 1;
            t.addProperty("open", !last);
            t.addProperty("openStatus", last ? "Closed" : "Open");
            t.addProperty("statusColor", last ? "#2E7D32" : "#F9A825");
            t.addProperty("updated", System.currentTimeMillis());
            return o("msg", "Moved to " + text(t.get("stage")) + ".");
        });
        on("emp/ticket/notes", r -> {
            addComment(server.get("ticket", r.p("id")), "notes", r.p("notes"), r.emp);
            return o("msg", "Note added.");
        });
        on("emp/place/list", r -> {
            List<JsonObject> places = r.b("all") ? server.all("place", null) : server.all("place", p -> text(p.get("_emp")) == null || r.empId().equals(text(p.get("_emp"))));
            return page(search(places, r.p("search"), "title", "address"), r);
        });
        on("emp/place/create", r -> {
            String title = must(r.p("title"), "A place needs a name.");
            if (r.p("lat") == null || r.p("lng") == null) {
                throw new Fail(400, "Pick the place on the map.");
            }
            JsonObject p = server.add("place", o("title", title, "placeTitle", title, "lat", r.body.get("lat"), "lng", r.body.get("lng"),
                    "address", r.body.get("address"), "_values", obj(r.body, "tags")), r.emp);
            return o("msg", "Place added.", "d", text(p.get("id")));
        });
        on("emp/place/search", r -> {
            JsonArray found = new JsonArray();
            for (String kind : new String[]{"place", "customer", "lead"}) {
                for (JsonObject p : search(server.all(kind, p -> p.has("lat")), r.p("search"), "title", "name", "address")) {
                    found.add(o("geoData", o("lat", p.get("lat"), "lng", p.get("lng"), "address", p.get("address"),
                            "addInfo", a(o("key", "Name", "value", p.has("title") ? p.get("title") : p.get("name"))))));
                }
            }
            return o("geoFence", found);
        });
        on("emp/tags", r -> {
            JsonArray tags = obj(seed, "tags").has(r.p("type")) ? seed.getAsJsonObject("tags").getAsJsonArray(r.p("type")) : new JsonArray();
            return o("data", tags, "count", tags.size(), "total", tags.size(), "hm", false);
        });
    }

    private JsonObject saveOrder(JsonObject order, Req r) {
        JsonObject form = formOrFail(r.p("orderFormId") != null ? r.p("orderFormId") : order == null ? null : text(order.get("orderFormId")));
        JsonArray products = new JsonArray();
        double subtotal = 0;
        double discount = r.body.has("discount") && !r.body.get("discount").isJsonNull() ? r.body.get("discount").getAsDouble() : 0;
        for (JsonElement p : arr(r.body, "products")) {
            JsonObject line = p.getAsJsonObject();
            JsonObject product = server.get("product", text(line.get("productId")));
            double quantity = line.has("quantity") ? line.get("quantity").getAsDouble() : 0;
            if (quantity <= 0) {
                throw new Fail(400, "Enter a quantity for " + text(product.get("title")) + ".");
            }
            // A line's discount is per unit, as the order form takes it.
            double off = line.has("discount") ? line.get("discount").getAsDouble() : 0;
            double price = product.get("salePrice").getAsDouble();
            subtotal += price * quantity;
            discount += off * quantity;
            products.add(o("id", product.get("id"), "title", product.get("title"), "salePrice", price, "quantity", quantity, "discount", off));
        }
        if (products.size() == 0) {
            throw new Fail(400, "Add at least one product.");
        }
        if (discount > subtotal) {
            throw new Fail(400, "The discount is more than the order.");
        }
        String customerId = r.p("empCustomerId");
        JsonObject customer = customerId == null ? null : server.get("customer", customerId);
        if (order == null) {
            order = server.add("order", o("stages", arr(form, "stages").deepCopy(), "notes", new JsonArray(), "_values", new JsonObject(),
                    "empId", r.empId(), "empName", r.emp.get("name"), "iden", 1000 + server.kind("order").size() + 1), r.emp);
            order.addProperty("created", order.get("_at").getAsLong());
            setStage(order, text(arr(form, "stages").get(0).getAsJsonObject().get("key")), r);
            order.addProperty("totalStage", arr(form, "stages").size());
            order.addProperty("currentStage", 1);
        }
        for (Map.Entry<String, JsonElement> v : obj(r.body, "data").entrySet()) {
            values(order).add(v.getKey(), v.getValue());
        }
        order.addProperty("title", r.p("title") != null ? r.p("title") : text(form.get("title")) + (customer == null ? "" : " for " + text(customer.get("name"))));
        order.addProperty("desc", r.p("description"));
        order.addProperty("orderFormId", text(form.get("id")));
        order.addProperty("orderFormTitle", text(form.get("title")));
        order.add("products", products);
        order.addProperty("totalProducts", products.size());
        order.addProperty("subTotal", Math.round(subtotal * 100) / 100.0);
        order.addProperty("discount", Math.round(discount * 100) / 100.0);
        order.addProperty("total", Math.round((subtotal - discount) * 100) / 100.0);
        order.addProperty("empCustomerId", customerId);
        order.addProperty("empCustomerTitle", customer == null ? null : text(customer.get("name")));
        return order;
    }

    /** The colour of the record's current stage (the ticket lists paint with it). */
    private static String stageColor(JsonObject rec) {
        int i = stageIndex(rec);
        return i < 0 ? "#757575" : text(arr(rec, "stages").get(i).getAsJsonObject().get("color"));
    }

    private static int stageIndex(JsonObject rec) {
        JsonArray stages = arr(rec, "stages");
        for (int i = 0; i < stages.size(); i++) {
            if (text(stages.get(i).getAsJsonObject().get("key")).equals(text(rec.get("stageKey")))) {
                return i;
            }
        }
        return -1;
    }

    /** The stages a service request can still move to. */
    private static JsonArray stagesAhead(JsonObject t) {
        JsonArray out = new JsonArray();
        JsonArray stages = arr(t, "stages");
        for (int i = stageIndex(t) + 1; i < stages.size(); i++) {
            JsonObject s = stages.get(i).getAsJsonObject();
            out.add(o("key", s.get("key"), "value", s.get("value"), "otp", s.has("otp") && s.get("otp").getAsBoolean()));
        }
        return out;
    }

    private static String age(long at) {
        long hours = (System.currentTimeMillis() - at) / 3600000;
        return hours < 24 ? hours + " h" : hours / 24 + " d";
    }

    // ---------------------------------------------------------------------------------------------
    // Chat, broadcasts, call logs
    // ---------------------------------------------------------------------------------------------

    private void chatBroadcasts() {
        on("emp/chat/send", r -> {
            JsonObject to = server.get("employee", must(r.p("r"), "Choose whom to write to."));
            String type = r.p("type") == null ? "TEXT" : r.p("type");
            if (r.p("text") == null && r.p("picture") == null && r.p("lat") == null) {
                throw new Fail(400, "The message is empty.");
            }
            if (r.p("uniqueId") != null && server.find("chat", c -> r.p("uniqueId").equals(text(c.get("uniqueId")))) != null) {
                return o("msg", "Already sent.");
            }
            server.add("chat", o("to", to.get("id"), "type", type, "text", r.p("text"), "picture", r.p("picture"), "lat", r.body.get("lat"),
                    "lng", r.body.get("lng"), "uniqueId", r.p("uniqueId"), "ts", System.currentTimeMillis(), "rt", r.body.get("rt"), "read", false), r.emp);
            return o("msg", "Sent.");
        });
        on("emp/chat/history", r -> {
            Map<String, JsonObject> threads = new LinkedHashMap<>();
            List<JsonObject> mine = server.all("chat", c -> r.empId().equals(text(c.get("_emp"))) || r.empId().equals(text(c.get("to"))));
            java.util.Collections.reverse(mine);
            for (JsonObject c : mine) {
                String other = r.empId().equals(text(c.get("_emp"))) ? text(c.get("to")) : text(c.get("_emp"));
                JsonObject thread = threads.computeIfAbsent(other, k -> chatUser(server.get("employee", k), c));
                if (r.empId().equals(text(c.get("to"))) && !c.get("read").getAsBoolean()) {
                    thread.addProperty("count", thread.get("count").getAsInt() + 1);
                }
            }
            JsonObject answer = page(new ArrayList<>(threads.values()), r, "chatHistory");
            return answer;
        });
        on("emp/chat/users", r -> {
            List<JsonObject> users = new ArrayList<>();
            for (JsonObject e : search(server.all("employee", e -> !r.empId().equals(text(e.get("id")))), r.p("search"), "name", "role")) {
                users.add(chatUser(e, null));
            }
            return page(users, r, "chatList");
        });
        on("emp/chat/detail", r -> {
            String other = r.p("id");
            JsonObject them = server.get("employee", other);
            Long time = r.n("time");
            boolean before = !"AFTER".equals(r.p("direction"));
            List<JsonObject> thread = new ArrayList<>();
            for (JsonObject c : server.all("chat", c -> r.empId().equals(text(c.get("_emp"))) && other.equals(text(c.get("to")))
                    || other.equals(text(c.get("_emp"))) && r.empId().equals(text(c.get("to"))))) {
                long ts = c.get("ts").getAsLong();
                if (time == null || time <= 0 || (before ? ts < time : ts > time)) {
                    JsonObject view = c.deepCopy();
                    view.addProperty("sender", r.empId().equals(text(c.get("_emp"))));
                    view.addProperty("state", c.get("read").getAsBoolean() ? 2 : 1);
                    thread.add(view);
                    if (!r.empId().equals(text(c.get("_emp")))) {
                        c.addProperty("read", true);
                    }
                }
            }
            // The newest page of older messages, oldest first; or every newer message.
            int limit = r.i("pageSize", 20);
            List<JsonObject> slice = before && thread.size() > limit ? thread.subList(thread.size() - limit, thread.size()) : thread;
            JsonArray data = new JsonArray();
            slice.forEach(data::add);
            return o("chatDetails", data, "count", slice.size(), "total", thread.size(), "hm", slice.size() < thread.size(), "rInfo", chatUser(them, null));
        });
        on("emp/broadcast/list", r -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject b : server.all("broadcast", null)) {
                list.add(0, o("id", b.get("id"), "title", b.get("title"), "msg", b.get("msg"), "thumb", b.get("thumb"),
                        "msgTime", DAY_TIME.format(local(b.get("_at").getAsLong())), "_at", b.get("_at")));
            }
            return page(tableFilter(list, r), r);
        });
        on("emp/broadcast/get", r -> {
            JsonObject b = server.get("broadcast", r.p("id"));
            return o("title", b.get("title"), "desc", b.get("msg"), "creator", b.get("creator"), "thumb", b.get("thumb"),
                    "created", DAY_TIME.format(local(b.get("_at").getAsLong())));
        });
        on("emp/broadcast/detail", r -> {
            JsonObject b = server.get("broadcast", r.p("id"));
            List<JsonObject> items = new ArrayList<>();
            int n = 0;
            for (JsonElement m : arr(b, "messages")) {
                JsonObject msg = m.getAsJsonObject();
                items.add(o("id", ++n, "uniqueId", text(b.get("id")) + "-" + n, "type", msg.get("type"), "data", msg.get("data"), "title", msg.get("title"),
                        "lat", msg.get("lat"), "lng", msg.get("lng"), "creator", msg.get("creator"), "ts", b.get("_at"), "own", false, "state", 2));
            }
            // Messages before the time (the newest page of them, oldest first), or every one after it.
            Long time = r.n("time");
            boolean before = !"AFTER".equals(r.p("direction"));
            items.removeIf(i -> time != null && time > 0 && (before ? i.get("ts").getAsLong() >= time : i.get("ts").getAsLong() <= time));
            int limit = r.i("pageSize", 20);
            List<JsonObject> slice = before && items.size() > limit ? items.subList(items.size() - limit, items.size()) : items;
            return o("data", a(slice.toArray()), "count", slice.size(), "total", items.size(), "hm", slice.size() < items.size());
        });
        on("web/day", r -> {
            // The page of the web page channel: the employee's punch state and today's tasks.
            StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>My day</title></head><body><h1>")
                    .append(escape(text(r.emp.get("name")))).append("</h1><p>")
                    .append("IN".equals(text(punchState(r.emp).get("punchState"))) ? "Punched in" : "Punched out").append("</p><ul>");
            for (JsonObject t : server.own("task", r)) {
                if (local(t.get("start").getAsLong()).toLocalDate().equals(LocalDate.now())) {
                    html.append("<li>").append(escape(text(t.get("title")))).append(": ").append(escape(statusName("taskStatus", text(t.get("status"))))).append("</li>");
                }
            }
            html.append("</ul></body></html>");
            return o("_file", Base64.getEncoder().encodeToString(html.toString().getBytes(StandardCharsets.UTF_8)), "_type", "text/html; charset=utf-8");
        });
        on("emp/calllog/list", r -> {
            // The employee's calls, newest first, grouped by day with their time.
            List<JsonObject> calls = new ArrayList<>();
            for (JsonObject c : server.own("calllog", r)) {
                JsonObject view = c.deepCopy();
                view.addProperty("group", DAY.format(local(c.get("_at").getAsLong())));
                view.addProperty("time", TIME.format(local(c.get("_at").getAsLong())));
                calls.add(view);
            }
            return page(calls, r);
        });
        on("emp/calllog/delete", r -> {
            JsonObject call = server.get("calllog", r.p("id"));
            if (!r.empId().equals(text(call.get("_emp")))) {
                throw new Fail(403, "This call is someone else's.");
            }
            server.kind("calllog").remove(text(call.get("id")));
            return o("msg", "Deleted.");
        });
        on("emp/calllog/whitelist", r -> page(server.own("whitelist", r), r));
        on("emp/calllog/whitelist/add", r -> {
            for (String number : r.list("numbers") == null ? List.<String>of() : r.list("numbers")) {
                if (server.find("whitelist", w -> r.empId().equals(text(w.get("_emp"))) && number.equals(text(w.get("number")))) == null) {
                    JsonObject w = server.add("whitelist", o("number", number), r.emp);
                    w.addProperty("created", DAY_TIME.format(local(w.get("_at").getAsLong())));
                }
            }
            return o("msg", "Added to the personal numbers.");
        });
        on("emp/calllog/whitelist/remove", r -> {
            List<String> numbers = r.list("numbers") == null ? List.of() : r.list("numbers");
            for (JsonObject w : server.all("whitelist", w -> r.empId().equals(text(w.get("_emp"))) && numbers.contains(text(w.get("number"))))) {
                server.kind("whitelist").remove(text(w.get("id")));
            }
            return o("msg", "Removed from the personal numbers.");
        });
    }

    private static String escape(String v) {
        return v == null ? "" : v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private JsonObject chatUser(JsonObject e, JsonObject last) {
        return o("id", e.get("id"), "name", e.get("name"), "label", e.get("label"), "thumb", e.get("thumb"), "count", 0, "type", isManager(e) ? 1 : 0,
                "lastMessage", last == null ? null : text(last.get("text")) != null ? last.get("text") : last.get("type"),
                "lastSeen", last == null ? null : DAY_TIME.format(local(last.get("ts").getAsLong())));
    }

    // ---------------------------------------------------------------------------------------------
    // Reports
    // ---------------------------------------------------------------------------------------------

    private void reports() {
        on("manager/report/config", r -> {
            JsonArray subTypes = new JsonArray();
            for (JsonElement t : seed.getAsJsonArray("reportTypes")) {
                subTypes.addAll(arr(t.getAsJsonObject(), "subType"));
            }
            return o("type", seed.getAsJsonArray("reportTypes"), "subType", subTypes, "hours", a("06", "09", "12", "18"),
                    "frequency", o("DAILY", "Daily", "WEEKLY", "Weekly", "MONTHLY", "Monthly"), "additionalField", o());
        });
        on("manager/report/list", r -> {
            List<JsonObject> list = server.all("report", x -> (r.b("own") ? r.empId().equals(text(x.get("_emp")))
                    : !r.empId().equals(text(x.get("_emp"))) && x.get("shared").getAsBoolean()));
            list = in(list, "type", single(r.p("category")));
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject rep : list) {
                rows.add(0, o("id", rep.get("id"), "title", rep.get("title"), "edit", r.empId().equals(text(rep.get("_emp"))),
                        "info", a(o("key", "Type", "value", rep.get("type")), o("key", "Frequency", "value", rep.get("frequency")))));
            }
            return page(rows, r);
        });
        on("manager/report/get", r -> o("entity", report(r)));
        on("manager/report/create", r -> {
            JsonObject body = r.body.deepCopy();
            body.remove("id");
            must(text(body.get("title")), "A report needs a title.");
            must(text(body.get("type")), "Choose a report type.");
            body.addProperty("shared", body.has("shared") && body.get("shared").getAsBoolean());
            JsonObject rep = server.add("report", body, r.emp);
            return o("msg", "Report saved.", "d", text(rep.get("id")));
        });
        on("manager/report/update", r -> {
            JsonObject rep = report(r);
            if (!r.empId().equals(text(rep.get("_emp")))) {
                throw new Fail(403, "Only its owner can change a report.");
            }
            for (Map.Entry<String, JsonElement> f : r.body.entrySet()) {
                if (!f.getKey().equals("id")) {
                    rep.add(f.getKey(), f.getValue());
                }
            }
            return o("msg", "Report updated.");
        });
        on("manager/report/delete", r -> {
            JsonObject rep = report(r);
            if (!r.empId().equals(text(rep.get("_emp")))) {
                throw new Fail(403, "Only its owner can delete a report.");
            }
            server.kind("report").remove(text(rep.get("id")));
            return o("msg", "Report deleted.");
        });
        on("manager/report/detail", r -> reportTable(report(r)));
        on("manager/report/detail/export", r -> {
            // The report's table in the type asked for: a PDF of its lines, else an Excel sheet
            // (SpreadsheetML), named after the report.
            JsonObject table = reportTable(report(r));
            List<List<String>> lines = new ArrayList<>();
            lines.add(List.of(StandInServer.GSON.fromJson(table.get("columns"), String[].class)));
            for (JsonElement row : table.getAsJsonArray("rows")) {
                List<String> cells = new ArrayList<>();
                for (JsonElement cell : row.getAsJsonArray()) {
                    cells.add(text(arr(cell.getAsJsonObject(), "data").get(0).getAsJsonObject().get("value")));
                }
                lines.add(cells);
            }
            boolean pdf = "pdf".equals(r.p("type"));
            byte[] file = pdf ? pdf(text(table.get("title")), lines) : sheet(lines);
            return o("_file", Base64.getEncoder().encodeToString(file), "_type", pdf ? "application/pdf" : "application/vnd.ms-excel",
                    "_name", text(table.get("title")) + (pdf ? ".pdf" : ".xls"));
        });
    }

    private JsonObject report(Req r) {
        JsonObject rep = server.get("report", r.p("id") != null ? r.p("id") : r.p("report_id") != null ? r.p("report_id") : r.p("task_id"));
        if (!r.empId().equals(text(rep.get("_emp"))) && !rep.get("shared").getAsBoolean()) {
            throw new Fail(403, "This report is not shared with you.");
        }
        return rep;
    }

    /** The report's rows, made from the records of its type (attendance, tasks or expenses). */
    private JsonObject reportTable(JsonObject rep) {
        String type = text(rep.get("type"));
        String[] columns;
        List<String[]> rows = new ArrayList<>();
        if ("attendance".equals(type)) {
            columns = new String[]{"Employee", "Date", "In", "Out"};
            for (JsonObject a : server.all("attendance", null)) {
                JsonObject e = server.kind("employee").get(text(a.get("_emp")));
                rows.add(new String[]{e == null ? text(a.get("_emp")) : text(e.get("name")), text(a.get("date")), TIME.format(local(a.get("inTime").getAsLong())),
                        a.has("outTime") ? TIME.format(local(a.get("outTime").getAsLong())) : ""});
            }
        } else if ("expense".equals(type)) {
            columns = new String[]{"Employee", "Date", "Type", "Claimed", "Approved", "Status"};
            for (JsonObject e : server.all("expense", null)) {
                rows.add(new String[]{text(e.get("empTitle")), text(e.get("date")), text(e.get("type")), text(e.get("claimed")), text(e.get("approved")), text(e.get("status"))});
            }
        } else {
            columns = new String[]{"Employee", "Task", "Type", "Status", "Start"};
            for (JsonObject t : server.all("task", null)) {
                rows.add(new String[]{text(t.get("empName")), text(t.get("title")), text(t.get("formTitle")), statusName("taskStatus", text(t.get("status"))),
                        DAY_TIME.format(local(t.get("start").getAsLong()))});
            }
        }
        JsonArray table = new JsonArray();
        for (String[] row : rows) {
            JsonArray cells = new JsonArray();
            for (String cell : row) {
                cells.add(o("data", a(o("value", cell))));
            }
            table.add(cells);
        }
        return o("title", rep.get("title"), "edit", true, "columns", a((Object[]) columns), "rows", table);
    }

    /** A one-page PDF: the title, then a line of text for each row. */
    private static byte[] pdf(String title, List<List<String>> lines) {
        StringBuilder text = new StringBuilder("BT /F1 14 Tf 40 800 Td (").append(pdfText(title)).append(") Tj /F1 10 Tf");
        for (List<String> line : lines) {
            text.append(" 0 -16 Td (").append(pdfText(String.join("    ", line))).append(") Tj");
        }
        text.append(" ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>", "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Text for a PDF string: Latin-1, its delimiters escaped. */
    private static String pdfText(String v) {
        StringBuilder out = new StringBuilder();
        for (char c : (v == null ? "" : v).toCharArray()) {
            out.append(c == '(' || c == ')' || c == '\\' ? "\\" + c : c > 255 ? "?" : String.valueOf(c));
        }
        return out.toString();
    }

    /** An Excel sheet (SpreadsheetML 2003) with a row for each line. */
    private static byte[] sheet(List<List<String>> lines) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\" "
                + "xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\"><Worksheet ss:Name=\"Report\"><Table>");
        for (List<String> line : lines) {
            xml.append("<Row>");
            for (String cell : line) {
                xml.append("<Cell><Data ss:Type=\"String\">").append(escape(cell)).append("</Data></Cell>");
            }
            xml.append("</Row>");
        }
        return xml.append("</Table></Worksheet></Workbook>").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String quote(String v) {
        return v == null ? "" : v.contains(",") || v.contains("\"") ? "\"" + v.replace("\"", "\"\"") + "\"" : v;
    }

    private JsonObject csv(String kind, List<JsonObject> recs, String... fields) {
        StringBuilder csv = new StringBuilder(String.join(",", fields)).append('\n');
        for (JsonObject rec : recs) {
            List<String> cells = new ArrayList<>();
            for (String f : fields) {
                cells.add(quote(text(rec.get(f))));
            }
            csv.append(String.join(",", cells)).append('\n');
        }
        return o("_file", Base64.getEncoder().encodeToString(csv.toString().getBytes(StandardCharsets.UTF_8)), "_type", "text/csv");
    }

    // ---------------------------------------------------------------------------------------------
    // Team (manager) and manpower
    // ---------------------------------------------------------------------------------------------

    private void team() {
        on("manager/emp/get", r -> teamMember(server.get("employee", r.p("id"))));
        on("manager/emp/punchout", r -> {
            JsonObject emp = server.get("employee", r.p("id"));
            JsonObject open = openAttendance(text(emp.get("id")));
            if (open == null) {
                throw new Fail(409, text(emp.get("name")) + " is not punched in.");
            }
            long time = r.n("time") != null ? r.n("time") : System.currentTimeMillis();
            if (time < open.get("inTime").getAsLong()) {
                throw new Fail(400, "The punch out is before the punch in.");
            }
            open.addProperty("outTime", time);
            open.addProperty("outNote", "Punched out by " + text(r.emp.get("name")));
            JsonObject answer = teamMember(emp);
            answer.addProperty("msg", text(emp.get("name")) + " is punched out.");
            return answer;
        });
        on("manager/emp/unlock/login", r -> {
            JsonObject emp = server.get("employee", r.p("id"));
            emp.remove("_device");
            JsonObject answer = teamMember(emp);
            answer.addProperty("msg", text(emp.get("name")) + " can log in from a new device.");
            return answer;
        });
        on("manager/emp/unlock/punch", r -> {
            JsonObject emp = server.get("employee", r.p("id"));
            emp.addProperty("_punchUnlocked", true);
            JsonObject answer = teamMember(emp);
            answer.addProperty("msg", text(emp.get("name")) + " can punch in again today.");
            return answer;
        });
        on("manager/emp/feed", r -> {
            List<JsonObject> items = between(feed(r.p("id") != null ? r.p("id") : r.empId()), r, "_at");
            for (JsonObject f : items) {
                // The row's line (the list shows detail): what happened, and where or what it was about.
                f.addProperty("detail", text(f.get("title")) + (text(f.get("detail")) == null ? "" : ": " + text(f.get("detail"))));
            }
            return page(in(items, "type", r.list("status")), r);
        });
        on("manager/emp/insight", r -> {
            // Each metric per day of the range (the last 7 days when none is sent), per employee,
            // and in total: the tiles, their line charts, one bar chart per employee and the table.
            List<String> who = r.list("employees");
            LocalDate last = r.n("end") != null ? local(r.n("end")).toLocalDate() : LocalDate.now();
            LocalDate first = r.n("start") != null ? local(r.n("start")).toLocalDate() : last.minusDays(6);
            List<JsonObject> people = in(server.all("employee", null), "id", who);
            String[][] metrics = {{"Tasks", "tasks", "#1565C0"}, {"Completed", "tasks", "#2E7D32"}, {"Days", "days", "#6A1B9A"}, {"Hours", "hours", "#EF6C00"}};
            JsonObject data = new JsonObject();
            JsonObject chart = new JsonObject();
            JsonArray activities = new JsonArray();
            JsonArray rows = new JsonArray();
            double[][] totals = new double[metrics.length][(int) ChronoUnit.DAYS.between(first, last) + 1];
            // The change against as many days just before the range.
            double[] before = new double[metrics.length];
            for (JsonObject e : people) {
                for (LocalDate day = first.minusDays(totals[0].length); day.isBefore(first); day = day.plusDays(1)) {
                    double[] m = insight(text(e.get("id")), day);
                    for (int k = 0; k < metrics.length; k++) {
                        before[k] += m[k];
                    }
                }
                double[] sums = new double[metrics.length];
                for (LocalDate day = first; !day.isAfter(last); day = day.plusDays(1)) {
                    double[] m = insight(text(e.get("id")), day);
                    for (int k = 0; k < metrics.length; k++) {
                        sums[k] += m[k];
                        totals[k][(int) ChronoUnit.DAYS.between(first, day)] += m[k];
                    }
                }
                JsonArray bars = new JsonArray();
                JsonArray row = a(text(e.get("name")));
                for (int k = 0; k < metrics.length; k++) {
                    bars.add(o("label", metrics[k][0], "value", sums[k], "cc", metrics[k][2]));
                    row.add(fmt(Math.round(sums[k] * 10) / 10.0));
                }
                activities.add(o("title", e.get("name"), "data", bars));
                rows.add(row);
            }
            JsonArray headers = a(o("title", "Employee", "type", "string"));
            for (int k = 0; k < metrics.length; k++) {
                JsonArray values = new JsonArray();
                JsonArray days = new JsonArray();
                double sum = 0;
                for (int d = 0; d < totals[k].length; d++) {
                    values.add((float) totals[k][d]);
                    days.add(DAY.format(first.plusDays(d)).substring(0, 5));
                    sum += totals[k][d];
                }
                String key = metrics[k][0].toLowerCase();
                chart.add(key, o("values", values, "xAxis", days, "unit", metrics[k][1]));
                double change = Math.round((sum - before[k]) * 10) / 10.0;
                data.add(key, o("label", metrics[k][0], "value", fmt(Math.round(sum * 10) / 10.0), "cc", metrics[k][2],
                        "diff", (change > 0 ? "+" : "") + fmt(change), "diffColor", change > 0 ? "#2E7D32" : change < 0 ? "#C62828" : "#757575"));
                headers.add(o("title", metrics[k][0], "type", "number"));
            }
            return o("data", data, "chart", chart, "activities", activities, "table", o("headers", headers, "dataReport", rows), "chartColor", "#1565C0");
        });
        on("manager/emp/list", r -> {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject e : server.all("employee", null)) {
                rows.add(o("id", e.get("id"), "name", e.get("name"), "thumb", e.get("thumb"), "designation", e.get("role")));
            }
            return page(tableFilter(rows, r), r);
        });
        on("manager/emp/search", r -> {
            List<JsonObject> rows = new ArrayList<>();
            // The whole team (the picker filters it on the device); key names the form the pick is for.
            for (JsonObject e : server.all("employee", null)) {
                rows.add(o("id", e.get("id"), "name", e.get("name"), "right", e.get("role")));
            }
            return o("data", rows, "customers", rows, "hm", false);
        });
        on("manager/screenshot/list", r -> {
            // Someone's screenshots, newest first, grouped by day, their images on this server.
            String who = r.p("id");
            List<JsonObject> shots = new ArrayList<>();
            for (JsonObject s : server.all("screenshot", s -> who == null || who.equals(text(s.get("_emp"))))) {
                JsonObject view = s.deepCopy();
                view.addProperty("group", DAY.format(local(s.get("_at").getAsLong())));
                view.addProperty("time", TIME.format(local(s.get("_at").getAsLong())));
                for (String image : new String[]{"screen", "thumb"}) {
                    if (text(s.get(image)) != null && !text(s.get(image)).contains("://")) {
                        view.addProperty(image, server.base + "/" + text(s.get(image)));
                    }
                }
                shots.add(0, view);
            }
            return page(tableFilter(shots, r), r);
        });
        on("manager/screenshot/delete", r -> {
            server.get("screenshot", r.p("id"));
            must(r.p("reason"), "Give a reason.");
            server.kind("screenshot").remove(r.p("id"));
            return o("msg", "Screenshot deleted.");
        });
        on("emp/manpower/list", r -> {
            // A tap on a summary box asks for "punchState=<its query>"; other text searches.
            String search = r.p("search");
            String state = search != null && search.startsWith("punchState=") ? search.substring("punchState=".length()) : null;
            List<JsonObject> all = server.own("manpower", r);
            JsonObject answer = page(state != null ? in(all, "punchState", state.isEmpty() ? null : List.of(state))
                    : search(all, search, "name", "label", "iden"), r);
            answer.addProperty("time", System.currentTimeMillis());
            JsonArray boxes = new JsonArray();
            for (String[] box : new String[][]{{"IN", "In", "#2E7D32"}, {"OUT", "Out", "#C62828"}, {"", "All", "#1565C0"}}) {
                long count = all.stream().filter(m -> box[0].isEmpty() || box[0].equals(text(m.get("punchState")))).count();
                boxes.add(o("query", box[0], "border", box[2], "color", "#FFFFFF", "leftMargin", 4, "rightMargin", 4, "topMargin", 4, "bottomMargin", 4,
                        "texts", a(o("value", "<b>" + count + "</b>", "size", 18, "color", box[2], "alignment", 1),
                                o("value", box[1], "size", 12, "color", "#757575", "alignment", 1))));
            }
            answer.add("summary", o("append", "punchState", "boxes", a(boxes)));
            return answer;
        });
        on("emp/manpower/get", r -> {
            JsonObject m = manpower(r);
            JsonObject view = m.deepCopy();
            JsonArray tag = new JsonArray();
            for (JsonElement t : obj(seed, "tags").getAsJsonArray("MANPOWER")) {
                JsonObject tg = t.getAsJsonObject().deepCopy();
                tg.add("value", values(m).get(text(tg.get("id"))));
                tag.add(tg);
            }
            view.add("tag", tag);
            view.remove("tags");
            for (String day : new String[]{"dob", "doj"}) {
                view.addProperty(day, isoDay(m, day));
            }
            return view;
        });
        on("emp/manpower/create", r -> {
            must(r.p("name"), "A worker needs a name.");
            String iden = r.p("iden");
            if (iden != null && server.find("manpower", m -> iden.equals(text(m.get("iden")))) != null) {
                throw new Fail(409, "A worker with the id " + iden + " already exists.");
            }
            JsonObject m = server.add("manpower", o("punchState", "OUT", "_values", new JsonObject()), r.emp);
            saveManpower(m, r);
            return o("msg", "Worker added.", "d", text(m.get("id")));
        });
        on("emp/manpower/update", r -> {
            saveManpower(manpower(r), r);
            return o("msg", "Worker updated.");
        });
        on("emp/manpower/delete", r -> {
            JsonObject m = manpower(r);
            if ("IN".equals(text(m.get("punchState")))) {
                throw new Fail(409, "Punch the worker out first.");
            }
            server.kind("manpower").remove(text(m.get("id")));
            return o("msg", "Worker removed.");
        });
    }

    /** Someone's tasks, completed tasks, days worked and hours worked on day. */
    private double[] insight(String who, LocalDate day) {
        List<JsonObject> tasks = server.all("task", t -> who.equals(text(t.get("_emp"))) && local(t.get("start").getAsLong()).toLocalDate().equals(day));
        List<JsonObject> worked = server.all("attendance", a -> who.equals(text(a.get("_emp"))) && local(a.get("inTime").getAsLong()).toLocalDate().equals(day));
        double hours = worked.stream().mapToLong(a -> (a.has("outTime") ? a.get("outTime").getAsLong() : System.currentTimeMillis())
                - a.get("inTime").getAsLong()).sum() / 3600000.0;
        return new double[]{tasks.size(), tasks.stream().filter(t -> "COMPLETED".equals(text(t.get("status")))).count(), worked.isEmpty() ? 0 : 1, hours};
    }

    /** The contract worker a request names (by id, or by iden for punches), who must be the employee's. */
    private JsonObject manpower(Req r) {
        String id = r.p("id");
        JsonObject m = id == null ? null : server.kind("manpower").get(id);
        if (m == null && r.p("iden") != null) {
            m = server.find("manpower", x -> r.p("iden").equals(text(x.get("iden"))));
        }
        if (m == null) {
            throw new Fail(404, "There is no such worker.");
        }
        if (!r.empId().equals(text(m.get("_emp")))) {
            throw new Fail(403, "This worker is someone else's.");
        }
        return m;
    }

    private void saveManpower(JsonObject m, Req r) {
        for (String f : new String[]{"name", "label", "gender", "dob", "doj", "addr", "bgrp", "iden", "thumb"}) {
            if (r.body.has(f) && !r.body.get(f).isJsonNull()) {
                m.add(f, r.body.get(f));
            }
        }
        if (r.b("rthumb")) {
            m.remove("thumb");
        }
        for (Map.Entry<String, JsonElement> v : obj(r.body, "tags").entrySet()) {
            values(m).add(v.getKey(), v.getValue());
        }
        JsonArray tags = new JsonArray();
        for (Map.Entry<String, JsonElement> v : values(m).entrySet()) {
            tags.add(o("id", v.getKey(), "name", v.getKey(), "value", v.getValue()));
        }
        m.add("tags", tags);
        m.addProperty("group", text(values(m).get("contractor")));
    }

    private JsonObject teamMember(JsonObject emp) {
        JsonObject state = punchState(emp);
        JsonObject last = null;
        for (JsonObject p : server.all("position", p -> text(emp.get("id")).equals(text(p.get("_emp"))))) {
            last = p;
        }
        boolean in = "IN".equals(text(state.get("punchState")));
        JsonObject answer = o("id", emp.get("id"), "title", emp.get("name"), "email", emp.get("email"), "number", emp.get("mobile"),
                "role", emp.get("role"), "color", emp.get("label"), "dob", isoDay(emp, "dob"), "doj", isoDay(emp, "doj"), "addr", emp.get("addr"), "gender", emp.get("gender"),
                "bgrp", emp.get("bgrp"), "thumb", emp.get("thumb"), "status", in ? "Punched in" : "Punched out", "statusColor", in ? "#2E7D32" : "#C62828",
                "unlockImei", text(emp.get("_device")) != null, "unlockPunch", emp.has("onePunchPerDay") && emp.get("onePunchPerDay").getAsBoolean(),
                "tabs", a(o("key", "LIVE", "value", "Live"), o("key", "PLAYBACK", "value", "Playback"), o("key", "ATTENDANCE", "value", "Attendance"),
                        o("key", "LEAVE", "value", "Leave"), o("key", "LEAVE_SUMMARY", "value", "Leave summary"), o("key", "FEEDS", "value", "Activity")));
        answer.add("homeLocation", emp.get("homeLocation"));
        // A manager may punch out someone who is punched in, from their punch-in time on.
        if (in) {
            answer.add("punchOutButton", o("value", "Force punch out", "time", openAttendance(text(emp.get("id"))).get("inTime"), "bgColor", "#C62828", "textColor", "#FFFFFF"));
        }
        answer.addProperty("imei", text(emp.get("_device")));
        answer.addProperty("batteryChart", server.find("position", p -> text(emp.get("id")).equals(text(p.get("_emp"))) && number(text(p.get("bty"))) != null
                && number(text(p.get("bty"))) >= 0) != null);
        if (last != null) {
            answer.add("geoData", o("lat", last.get("lt"), "lng", last.get("lg"), "title", emp.get("name")));
            answer.addProperty("last", DAY_TIME.format(local(last.get("ts").getAsLong())));
            answer.add("battery", last.has("bty") ? tree(last.get("bty").getAsInt()) : null);
        } else {
            // No tracked position yet: where they last punched, else their home.
            JsonObject geo = obj(emp, "homeLocation");
            JsonObject punched = text(state.get("id")) == null ? null : server.kind("attendance").get(text(state.get("id")));
            if (punched != null && obj(punched, punched.has("outGeo") && obj(punched, "outGeo").has("lat") ? "outGeo" : "inGeo").has("lat")) {
                geo = obj(punched, punched.has("outGeo") && obj(punched, "outGeo").has("lat") ? "outGeo" : "inGeo");
            }
            if (geo.has("lat")) {
                answer.add("geoData", o("lat", geo.get("lat"), "lng", geo.get("lng"), "address", geo.get("address"), "title", emp.get("name")));
            }
        }
        return answer;
    }

    // ---------------------------------------------------------------------------------------------

    /** A record's day (dd/MM/yyyy) as the ISO date-time the app reads, or null. */
    private static String isoDay(JsonObject rec, String field) {
        return text(rec.get(field)) == null ? null : ISO.format(LocalDate.parse(text(rec.get(field)), DAY).atStartOfDay(ZoneId.systemDefault()));
    }

    private static long parseDay(String day) {
        try {
            return LocalDate.parse(day, DAY).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            Long ms = number(day);
            if (ms == null) {
                throw new Fail(400, day + " is not a date.");
            }
            return ms;
        }
    }
}
