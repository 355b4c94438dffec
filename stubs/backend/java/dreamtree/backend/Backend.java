// Stand-in for the DreamTree product's REST backend and for Qiniu's upload/file host: an in-memory
// server on loopback, seeded from stubs/backend/seed.json, serving the endpoints the app's screens call.
package dreamtree.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Backend extends NanoHTTPD {
    /** The app's string to_log_in_first must hold exactly this text. */
    public static final String TO_LOG_IN_FIRST = "请先登录";
    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");

    private final Map<String, List<JsonObject>> db = new HashMap<>();
    private final Map<String, Integer> seq = new HashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final SecureRandom rnd = new SecureRandom();
    private final String accessKey = hex(8);
    private final byte[] secretKey = hex(20).getBytes(StandardCharsets.UTF_8);

    public Backend(int port) throws IOException {
        super("127.0.0.1", port);
        load();
    }

    public static void main(String[] args) throws IOException {
        Backend b = new Backend(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        b.start(SOCKET_READ_TIMEOUT, false);
        System.out.println("Backend API at " + b.apiUrl());
    }

    /** Starts a backend in-process on a free loopback port. */
    public static Backend launch() throws IOException {
        Backend b = new Backend(0);
        b.start(SOCKET_READ_TIMEOUT, true);
        return b;
    }

    /** Root URL: Qiniu upload target and /files/ host. */
    public String url() {
        return "http://127.0.0.1:" + getListeningPort() + "/";
    }

    /** The value for the system property dreamtree.host. */
    public String apiUrl() {
        return url() + "api/v1/";
    }

    /** Forgets every write: back to the seed data (tests start from it). */
    public synchronized void reset() throws IOException {
        db.clear();
        seq.clear();
        sessions.clear();
        smsCodes.clear();
        files.clear();
        load();
    }

    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    // ---- storage ----

    private void load() throws IOException {
        Path f = Paths.get("stubs/backend/seed.json");
        InputStream in = Files.exists(f) ? Files.newInputStream(f) : Backend.class.getResourceAsStream("/seed.json");
        JsonObject seed;
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(r).getAsJsonObject();
        }
        for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
            if (e.getKey().startsWith("_")) continue;
            for (JsonElement x : e.getValue().getAsJsonArray()) {
                JsonObject o = x.getAsJsonObject();
                if (!o.has("time")) o.addProperty("time", now());
                t(e.getKey()).add(o);
            }
        }
        for (JsonObject a : t("users")) {
            for (JsonObject b : t("users")) {
                boolean staff = i(a, "role") != 1 && i(b, "role") != 1 && i(a, "school_id") == i(b, "school_id");
                if (a != b && (staff || !Collections.disjoint(classesOf(a), classesOf(b)))) {
                    add("contacts", "contact_id", obj("owner", i(a, "user_id"), "target", i(b, "user_id")));
                }
            }
        }
    }

    private List<JsonObject> t(String table) {
        List<JsonObject> l = db.get(table);
        if (l == null) db.put(table, l = new ArrayList<>());
        return l;
    }

    private JsonObject add(String table, String idKey, JsonObject o) {
        int id = seq.containsKey(table) ? seq.get(table) : 0;
        for (JsonObject x : t(table)) id = Math.max(id, i(x, idKey));
        seq.put(table, ++id);
        o.addProperty(idKey, id);
        t(table).add(o);
        return o;
    }

    private JsonObject get(String table, String key, int v) {
        for (JsonObject o : t(table)) if (i(o, key) == v) return o;
        return null;
    }

    private List<JsonObject> all(String table, String key, int v) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject o : t(table)) if (i(o, key) == v) r.add(o);
        return r;
    }

    private boolean remove(String table, String key, int v) {
        boolean found = false;
        for (Iterator<JsonObject> it = t(table).iterator(); it.hasNext(); ) {
            if (i(it.next(), key) == v) {
                it.remove();
                found = true;
            }
        }
        return found;
    }

    private static int i(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    private static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static boolean has(JsonObject o, String arrayKey, int v) {
        if (o.get(arrayKey) instanceof JsonArray) for (JsonElement e : o.getAsJsonArray(arrayKey)) if (e.getAsInt() == v) return true;
        return false;
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int k = 0; k < kv.length; k += 2) {
            Object v = kv[k + 1];
            if (v instanceof JsonElement) o.add((String) kv[k], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) kv[k], (Number) v);
            else if (v instanceof Boolean) o.addProperty((String) kv[k], (Boolean) v);
            else o.addProperty((String) kv[k], v == null ? "" : v.toString());
        }
        return o;
    }

    private static int pi(Map<String, String> p, String k) {
        try {
            return (int) Long.parseLong(p.get(k).trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String ps(Map<String, String> p, String k) {
        return p.containsKey(k) ? p.get(k) : "";
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    private static int dayStart(long secs) {
        ZoneId z = ZoneId.systemDefault();
        return (int) Instant.ofEpochSecond(secs).atZone(z).toLocalDate().atStartOfDay(z).toEpochSecond();
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        rnd.nextBytes(b);
        return toHex(b);
    }

    private static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** Stored keys (comma-joined) to absolute URLs on this server. */
    private String urls(String keys) {
        StringBuilder sb = new StringBuilder();
        for (String k : keys.split(",")) {
            if (k.isEmpty()) continue;
            if (sb.length() > 0) sb.append(',');
            sb.append(k.startsWith("http") ? k : url() + "files/" + k);
        }
        return sb.toString();
    }

    // ---- HTTP ----

    @Override
    public Response serve(IHTTPSession s) {
        try {
            Map<String, String> p = new HashMap<>();
            for (Map.Entry<String, List<String>> e : s.getParameters().entrySet()) p.put(e.getKey(), e.getValue().get(0));
            Map<String, byte[]> parts = new HashMap<>();
            if (s.getMethod() == Method.POST || s.getMethod() == Method.PUT) readForm(s, p, parts);
            String path = s.getUri().replaceAll("/+", "/").replaceAll("^/|/$", "");
            synchronized (this) {
                if (path.isEmpty() && s.getMethod() == Method.POST) return upload(p, parts);
                if (path.startsWith("files/")) {
                    byte[] b = files.get(path.substring(6));
                    if (b == null) return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "no such file");
                    String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(b));
                    return newFixedLengthResponse(Response.Status.OK, type == null ? "image/jpeg" : type, new ByteArrayInputStream(b), b.length);
                }
                return json(Response.Status.OK, api(s.getMethod().name(), path.replaceFirst("^api/v1/?", ""), p));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return json(Response.Status.OK, fail(1, e.toString()));
        }
    }

    private static Response json(Response.Status st, JsonObject o) {
        return newFixedLengthResponse(st, "application/json; charset=utf-8", o.toString());
    }

    /** multipart/form-data body (POST and PUT): text parts into p (UTF-8), file parts into parts. */
    private static void readForm(IHTTPSession s, Map<String, String> p, Map<String, byte[]> parts) throws IOException {
        String ct = s.getHeaders().get("content-type");
        byte[] body = new byte[Integer.parseInt(s.getHeaders().containsKey("content-length") ? s.getHeaders().get("content-length") : "0")];
        new DataInputStream(s.getInputStream()).readFully(body);
        if (ct == null || !ct.contains("boundary=")) return;
        String boundary = ct.substring(ct.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher m = NAME.matcher(h < 0 ? "" : part.substring(0, h));
            if (!m.find()) continue;
            byte[] v = part.substring(h + 4, Math.max(h + 4, part.length() - 2)).getBytes(StandardCharsets.ISO_8859_1);
            if (part.substring(0, h).contains("filename=")) parts.put(m.group(1), v);
            else if (!p.containsKey(m.group(1))) p.put(m.group(1), new String(v, StandardCharsets.UTF_8));
        }
    }

    // ---- Qiniu ----

    private String sign(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secretKey, "HmacSHA1"));
        return Base64.getUrlEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    private JsonObject signature(int count) throws Exception {
        String policy = Base64.getUrlEncoder().encodeToString(
                obj("scope", "dreamtree", "deadline", now() + 3600).toString().getBytes(StandardCharsets.UTF_8));
        JsonArray keys = new JsonArray();
        for (int k = 0; k < count; k++) keys.add(obj("key", hex(12)));
        return obj("token", accessKey + ":" + sign(policy) + ":" + policy, "keys", keys);
    }

    private Response upload(Map<String, String> p, Map<String, byte[]> parts) throws Exception {
        String[] tok = ps(p, "token").split(":");
        Response r;
        // Only the access key, the HMAC-SHA1 signature and the deadline are checked here. The
        // policy's scope is never read, so the key a client sends is not held to it. Qiniu uses
        // the scope to pick the bucket and, for a "bucket:key" scope, to allow only that key.
        if (tok.length != 3 || !tok[0].equals(accessKey) || !tok[1].equals(sign(tok[2]))
                || i(JsonParser.parseString(new String(Base64.getUrlDecoder().decode(tok[2]), StandardCharsets.UTF_8)).getAsJsonObject(), "deadline") < now()) {
            r = json(Response.Status.UNAUTHORIZED, obj("error", "invalid token"));
        } else if (!parts.containsKey("file")) {
            r = json(Response.Status.BAD_REQUEST, obj("error", "file is missing"));
        } else {
            byte[] b = parts.get("file");
            // The hash sent back is the plain lowercase hex SHA-1 of the uploaded bytes. Qiniu
            // instead returns its etag, a URL-safe Base64 string, so any code that parses or
            // compares this value sees a different format from the real service.
            String hash = toHex(MessageDigest.getInstance("SHA-1").digest(b));
            // A file whose key is already stored is replaced without error. Under a plain bucket
            // scope, Qiniu only adds new files and rejects an upload to an existing key whose
            // content differs.
            String key = p.containsKey("key") ? p.get("key") : hash;
            files.put(key, b);
            r = json(Response.Status.OK, obj("hash", hash, "key", key));
        }
        r.addHeader("X-Reqid", hex(8));
        return r;
    }

    // ---- API ----

    private static JsonObject ok(JsonElement data) {
        JsonObject o = obj("status", 0, "message", "ok");
        if (data != null) o.add("data", data);
        return o;
    }

    private static JsonObject fail(int status, String message) {
        return obj("status", status, "message", message);
    }

    private JsonObject api(String m, String path, Map<String, String> p) throws Exception {
        List<Integer> ids = new ArrayList<>();
        StringBuilder k = new StringBuilder(m).append(' ');
        for (String x : path.split("/")) {
            if (x.matches("\\d+")) {
                ids.add(Integer.parseInt(x));
                x = "#";
            }
            k.append(x).append('/');
        }
        String key = k.substring(0, k.length() - 1);
        int id = ids.isEmpty() ? 0 : ids.get(ids.size() - 1);
        JsonObject o;
        JsonArray a = new JsonArray();
        switch (key) {
            case "POST sessions": return login(p);
            case "POST sms": return sms(ps(p, "phone_number"));
            case "PUT password/forgot":
                o = userByPhone(ps(p, "phone_number"));
                String code = smsCodes.get(ps(p, "phone_number"));
                if (o == null || code == null || Integer.parseInt(code) != pi(p, "verification_code")) return fail(1, "验证码错误");
                smsCodes.remove(ps(p, "phone_number"));
                o.addProperty("password", ps(p, "password"));
                return ok(null);
            case "GET users/#/children":
                for (JsonObject c : childrenOf(ids.get(0))) a.add(child(c));
                return ok(a);
            case "DELETE users/#/contacts":
                for (JsonObject c : all("contacts", "owner", ids.get(0))) if (i(c, "target") == pi(p, "target")) t("contacts").remove(c);
                return ok(null);
            case "POST schools/#/news/#":
                if ((o = get("news", "news_id", id)) == null) return fail(1, "通知不存在");
                receipt(id, pi(p, "participant_id"));
                return ok(news(o));
        }
        Integer uid = sessions.get(ps(p, "access_token"));
        JsonObject me = uid == null ? null : get("users", "user_id", uid);
        if (me == null || (p.containsKey("user_id") && pi(p, "user_id") != uid)) return fail(1, TO_LOG_IN_FIRST);
        switch (key) {
            case "PUT password":
                if (!s(me, "password").equals(ps(p, "old_password"))) return fail(1, "原密码错误");
                me.addProperty("password", ps(p, "new_password"));
                return ok(null);
            case "GET profile": return ok(profile(me));
            case "PUT profile":
                for (String f : new String[]{"name", "roar", "avatar"}) if (!ps(p, f).isEmpty()) me.addProperty(f, p.get(f));
                return ok(profile(me));
            case "PUT children/#":
                if ((o = get("children", "child_id", id)) == null) return fail(1, "宝贝不存在");
                for (String f : new String[]{"name", "hobby", "avatar"}) if (p.containsKey(f)) o.addProperty(f, p.get(f));
                for (String f : new String[]{"birthday", "class_id"}) if (p.containsKey(f)) o.addProperty(f, pi(p, f));
                return ok(child(o));
            case "DELETE children/#":
                remove("children", "child_id", id);
                return ok(null);
            case "GET children/#/cards":
                for (JsonObject c : all("cards", "student_id", ids.get(0))) a.add(obj("card_id", i(c, "card_id"), "student_id", i(c, "student_id"), "card_no", s(c, "card_no")));
                return ok(a);
            case "POST attendance_cards":
                o = add("cards", "card_id", obj("card_no", ps(p, "card_no"), "student_id", pi(p, "student_id"), "school_id", pi(p, "school_id")));
                return ok(o.get("card_id"));
            case "DELETE attendance_cards/#":
                remove("cards", "card_id", id);
                return ok(null);
            case "GET children/#/pickers":
                for (JsonObject c : all("pickers", "student_id", ids.get(0))) {
                    a.add(obj("picker_id", i(c, "picker_id"), "student_id", i(c, "student_id"), "user_name", s(c, "user_name"),
                            "user_avatar", urls(s(c, "user_avatar")), "relation", s(c, "relation")));
                }
                return ok(a);
            case "POST pickers":
                o = add("pickers", "picker_id", obj("student_id", pi(p, "student_id"), "user_name", ps(p, "user_name"),
                        "user_avatar", ps(p, "user_avatar"), "relation", ps(p, "relation")));
                return ok(o.get("picker_id"));
            case "GET contacts":
                for (JsonObject c : all("contacts", "owner", uid)) {
                    JsonObject u = get("users", "user_id", i(c, "target"));
                    if (u != null) a.add(obj("user_id", i(u, "user_id"), "name", s(u, "name"), "avatar", urls(s(u, "avatar")), "phone_number", s(u, "phone_number")));
                }
                return ok(a);
            case "POST chats":
                return ok(chat(add("chats", "chat_id", obj("sender", uid, "receiver", pi(p, "receiver"), "text", ps(p, "text"),
                        "images", ps(p, "images"), "time", now()))));
            case "GET chats/#":
                o = get("chats", "chat_id", id);
                if (o == null || (i(o, "sender") != uid && i(o, "receiver") != uid)) return fail(1, "消息不存在");
                return ok(chat(o));
            case "GET chats/target":
            case "GET chats/recent":
                for (JsonObject c : t("chats")) {
                    int peer = i(c, "sender") == uid ? i(c, "receiver") : i(c, "receiver") == uid ? i(c, "sender") : -1;
                    if (peer >= 0 && (key.endsWith("recent") || peer == pi(p, "target"))) a.add(chat(c));
                }
                return ok(a);
            case "GET moments":
                for (int n = t("moments").size() - 1; n >= 0; n--) {
                    JsonObject x = t("moments").get(n);
                    if (a.size() < 20 && (pi(p, "moment_id") <= 0 || i(x, "moment_id") < pi(p, "moment_id")) && visible(x, me)) a.add(moment(x));
                }
                JsonArray unread = new JsonArray();
                for (JsonObject u : all("unread", "user_id", uid)) {
                    JsonObject c = get("comments", "comment_id", i(u, "comment_id"));
                    JsonObject mo = c == null ? null : get("moments", "moment_id", i(c, "moment_id"));
                    if (mo != null) {
                        o = comment(c);
                        o.addProperty("moment_text", s(mo, "text"));
                        o.addProperty("moment_image", urls(s(mo, "images").split(",")[0]));
                        unread.add(o);
                    }
                }
                o = ok(a);
                o.add("unread_comments", unread);
                return o;
            case "GET moments/#":
                return (o = get("moments", "moment_id", id)) == null ? fail(1, "动态不存在") : ok(moment(o));
            case "POST moments":
                return ok(moment(add("moments", "moment_id", obj("user_id", uid, "school_id", pi(p, "school_id"), "class_id", pi(p, "class_id"),
                        "text", ps(p, "text"), "images", ps(p, "images"), "time", now()))));
            case "DELETE moments/#":
                remove("moments", "moment_id", id);
                remove("likes", "moment_id", id);
                for (JsonObject c : all("comments", "moment_id", id)) remove("unread", "comment_id", i(c, "comment_id"));
                remove("comments", "moment_id", id);
                return ok(null);
            case "POST likes":
                for (JsonObject l : all("likes", "moment_id", pi(p, "moment_id"))) {
                    if (i(l, "user_id") == uid) {
                        t("likes").remove(l);
                        return ok(obj("liked", false));
                    }
                }
                add("likes", "like_id", obj("moment_id", pi(p, "moment_id"), "user_id", uid, "time", now()));
                return ok(obj("liked", true));
            case "POST comments":
                if ((o = get("moments", "moment_id", pi(p, "moment_id"))) == null) return fail(1, "动态不存在");
                JsonObject c = add("comments", "comment_id", obj("moment_id", pi(p, "moment_id"), "user_id", uid,
                        "reply_to", pi(p, "reply_to"), "content", ps(p, "content"), "time", now()));
                if (i(o, "user_id") != uid) add("unread", "unread_id", obj("user_id", i(o, "user_id"), "comment_id", i(c, "comment_id")));
                return ok(comment(c));
            case "DELETE unread_comments/clean":
                remove("unread", "user_id", uid);
                return ok(null);
            case "GET schools/#/news": return newsList(me, 1);
            case "GET schools/#/internal_news": return newsList(me, 3);
            case "GET class_notices": return newsList(me, 2);
            case "GET class_notices/#":
            case "GET school_internal_news/#":
                o = get("news", "news_id", id);
                return o == null || i(o, "type") != (key.contains("class") ? 2 : 3) ? fail(1, "通知不存在") : ok(news(o));
            case "POST school_news":
            case "POST school_internal_news":
            case "POST class_notices":
                int type = key.contains("internal") ? 3 : key.contains("class") ? 2 : 1;
                JsonObject cl = get("classes", "class_id", pi(p, "class_id"));
                return ok(news(add("news", "news_id", obj("type", type, "school_id", type == 2 ? i(cl, "school_id") : pi(p, "school_id"),
                        "class_id", type == 2 ? pi(p, "class_id") : 0, "user_id", uid, "title", ps(p, "title"), "content", ps(p, "content"),
                        "images", ps(p, "images"), "time", now()))));
            case "DELETE school_news/#":
            case "DELETE school_internal_news/#":
            case "DELETE class_notices/#":
                remove("news", "news_id", id);
                remove("receipts", "news_id", id);
                return ok(null);
            case "PUT class_notices/#/read":
            case "PUT school_internal_news/#/read":
                if ((o = get("news", "news_id", ids.get(0))) == null) return fail(1, "通知不存在");
                receipt(ids.get(0), uid);
                return ok(news(o));
            case "GET homeworks":
                List<Integer> mine = classesOf(me);
                for (JsonObject h : t("homeworks")) if (mine.contains(i(h, "class_id"))) a.add(homework(h));
                return ok(a);
            case "POST homeworks":
                return ok(homework(add("homeworks", "homework_id", obj("class_id", pi(p, "class_id"), "user_id", uid,
                        "content", ps(p, "content"), "images", ps(p, "images"), "time", now()))));
            case "DELETE homeworks/#":
                remove("homeworks", "homework_id", id);
                return ok(null);
            case "GET schools/#/menus":
                List<JsonObject> menus = all("menus", "school_id", ids.get(0));
                Collections.sort(menus, new Comparator<JsonObject>() {
                    @Override
                    public int compare(JsonObject x, JsonObject y) {
                        return Long.compare(i(x, "time") * 10L + i(x, "meal"), i(y, "time") * 10L + i(y, "meal"));
                    }
                });
                for (JsonObject x : menus) a.add(menu(x));
                return ok(a);
            case "POST menus":
                return ok(menu(add("menus", "menu_id", obj("school_id", pi(p, "school_id"), "user_id", uid, "meal", pi(p, "meal"),
                        "time", pi(p, "time"), "description", ps(p, "description"), "image", ps(p, "image")))));
            case "DELETE menus/#":
                remove("menus", "menu_id", id);
                return ok(null);
            case "GET absences/my_children":
                for (JsonObject ch : childrenOf(uid)) for (JsonObject x : all("absences", "student_id", i(ch, "child_id"))) a.add(absence(x));
                return ok(a);
            case "POST absences":
                return ok(absence(add("absences", "absence_id", obj("student_id", pi(p, "student_id"), "created_by", uid,
                        "start_time", pi(p, "start_time"), "end_time", pi(p, "end_time"), "state", pi(p, "state"), "type", ps(p, "type")))));
            case "DELETE absences/#":
                remove("absences", "absence_id", id);
                return ok(null);
            case "PUT absences/#":
                if ((o = get("absences", "absence_id", id)) == null) return fail(1, "请假不存在");
                o.addProperty("state", pi(p, "state"));
                if (i(o, "state") == 1 && !s(o, "type").isEmpty()) {
                    for (JsonObject x : all("attendances", "student_id", i(o, "student_id"))) {
                        if (covers(o, i(x, "date"))) x.addProperty("state", s(o, "type"));
                    }
                }
                return ok(absence(o));
            case "GET classes/#/student_attendances":
                int today = dayStart(now());
                for (JsonObject ch : all("children", "class_id", ids.get(0))) {
                    JsonObject row = day(ch, today), ab = null;
                    for (JsonObject x : all("absences", "student_id", i(ch, "child_id"))) {
                        if (i(x, "end_time") >= today && (ab == null || i(ab, "state") != 0)) ab = x;
                    }
                    a.add(obj("id", i(row, "id"), "student_id", i(ch, "child_id"), "student_name", s(ch, "name"),
                            "start_time", ab == null ? today : i(ab, "start_time"), "end_time", ab == null ? today + 86399 : i(ab, "end_time"),
                            "state", s(row, "state"), "absence_id", i(ab, "absence_id"), "absence_state", ab == null ? 1 : i(ab, "state"),
                            "absence_type", s(ab, "type")));
                }
                return ok(a);
            case "PUT student_attendances/#":
                if ((o = get("attendances", "id", id)) == null) return fail(1, "考勤不存在");
                o.addProperty("state", ps(p, "state"));
                o.addProperty("time", now());
                return ok(null);
            case "GET attendances/my_children":
                for (JsonObject ch : childrenOf(uid)) {
                    JsonObject row = day(ch, dayStart(p.containsKey("date") ? pi(p, "date") : now()));
                    a.add(obj("attendance_id", i(row, "id"), "student_id", i(ch, "child_id"), "student_name", s(ch, "name"),
                            "card_no", "", "image", "", "state", s(row, "state"), "time", i(row, "time")));
                }
                return ok(a);
            case "GET schools/#/attendance_report":
                for (JsonObject cls : all("classes", "school_id", ids.get(0))) {
                    o = obj("class_id", i(cls, "class_id"), "class_name", s(cls, "name"), "present", 0, "absent", 0, "business", 0, "illness", 0);
                    for (JsonObject ch : all("children", "class_id", i(cls, "class_id"))) {
                        String st = s(day(ch, dayStart(now())), "state");
                        if (o.has(st)) o.addProperty(st, i(o, st) + 1);
                    }
                    a.add(o);
                }
                return ok(a);
            case "GET qiniu_signature": return ok(signature(pi(p, "key_count")));
            case "POST feedbacks":
                add("feedbacks", "feedback_id", obj("user_id", uid, "content", ps(p, "content"), "device_type", ps(p, "device_type"),
                        "version_code", ps(p, "version_code"), "version_name", ps(p, "version_name"), "time", now()));
                return ok(null);
            case "POST complaint":
                add("complaints", "complaint_id", obj("user_id", uid, "type", ps(p, "type"), "detail", ps(p, "detail"),
                        "message_type", pi(p, "message_type"), "message_id", pi(p, "message_id"), "time", now()));
                return ok(null);
        }
        return fail(1, "unknown request: " + m + " " + path);
    }

    private JsonObject userByPhone(String phone) {
        for (JsonObject u : t("users")) if (s(u, "phone_number").equals(phone)) return u;
        return null;
    }

    private JsonObject login(Map<String, String> p) {
        JsonObject u = userByPhone(ps(p, "phone_number"));
        if (u == null || !s(u, "password").equals(ps(p, "password"))) return fail(1, "手机号或密码错误");
        if (u.has("disabled") && u.get("disabled").getAsBoolean()) return fail(20, "账号已被停用");
        String token = hex(16);
        sessions.put(token, i(u, "user_id"));
        JsonObject d = profile(u);
        d.addProperty("access_token", token);
        JsonArray bound = new JsonArray(), kids = new JsonArray();
        for (int cid : classesOf(u)) {
            JsonObject cl = get("classes", "class_id", cid);
            bound.add(obj("class_id", cid, "class_name", s(cl, "name"), "school_id", i(cl, "school_id"),
                    "school_name", s(get("schools", "school_id", i(cl, "school_id")), "name")));
        }
        d.add("bound_classes", bound);
        for (JsonObject c : childrenOf(i(u, "user_id"))) kids.add(child(c));
        if (i(u, "role") == 1) d.add("child_profiles", kids);
        return ok(d);
    }

    private JsonObject sms(String phone) {
        if (userByPhone(phone) == null) return fail(1, "该手机号未注册");
        String code = Integer.toString(100000 + rnd.nextInt(900000));
        smsCodes.put(phone, code);
        System.out.println("SMS to " + phone + ": verification code " + code);
        return ok(null);
    }

    private List<JsonObject> childrenOf(int userId) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject c : t("children")) if (has(c, "parent_ids", userId)) r.add(c);
        return r;
    }

    /** Teachers: the classes taught; parents: their children's classes; others: none. */
    private List<Integer> classesOf(JsonObject u) {
        List<Integer> r = new ArrayList<>();
        if (i(u, "role") == 2) for (JsonElement e : u.getAsJsonArray("class_ids")) r.add(e.getAsInt());
        if (i(u, "role") == 1) for (JsonObject c : childrenOf(i(u, "user_id"))) if (!r.contains(i(c, "class_id"))) r.add(i(c, "class_id"));
        return r;
    }

    private JsonObject profile(JsonObject u) {
        return obj("user_id", i(u, "user_id"), "role", i(u, "role"), "school_id", i(u, "school_id"), "name", s(u, "name"),
                "roar", s(u, "roar"), "avatar", urls(s(u, "avatar")), "phone_number", s(u, "phone_number"));
    }

    private JsonObject child(JsonObject c) {
        JsonObject cl = get("classes", "class_id", i(c, "class_id"));
        return obj("child_id", i(c, "child_id"), "name", s(c, "name"), "avatar", urls(s(c, "avatar")), "hobby", s(c, "hobby"),
                "birthday", i(c, "birthday"), "class_id", i(c, "class_id"), "class_name", s(cl, "name"),
                "school_name", s(get("schools", "school_id", i(cl, "school_id")), "name"));
    }

    private JsonObject chat(JsonObject c) {
        return obj("chat_id", i(c, "chat_id"), "sender", i(c, "sender"), "receiver", i(c, "receiver"), "text", s(c, "text"),
                "images", urls(s(c, "images")), "thumbnails", urls(s(c, "images")), "time", i(c, "time"));
    }

    /** Own moments, contacts' moments, the user's classes' moments and school-wide ones. */
    private boolean visible(JsonObject m, JsonObject me) {
        int author = i(m, "user_id"), uid = i(me, "user_id");
        if (author == uid || classesOf(me).contains(i(m, "class_id"))) return true;
        if (i(m, "class_id") == 0 && i(m, "school_id") == i(me, "school_id")) return true;
        for (JsonObject c : all("contacts", "owner", uid)) if (i(c, "target") == author) return true;
        return false;
    }

    /** Like and comment elements carry the author as both name and user_name. */
    private JsonObject person(JsonObject o, int userId) {
        JsonObject u = get("users", "user_id", userId);
        o.addProperty("name", s(u, "name"));
        o.addProperty("user_name", s(u, "name"));
        o.addProperty("avatar", urls(s(u, "avatar")));
        return o;
    }

    private JsonObject comment(JsonObject c) {
        return person(obj("comment_id", i(c, "comment_id"), "moment_id", i(c, "moment_id"), "user_id", i(c, "user_id"),
                "reply_to", i(c, "reply_to"), "content", s(c, "content"), "time", i(c, "time")), i(c, "user_id"));
    }

    private JsonObject moment(JsonObject m) {
        JsonArray likes = new JsonArray(), comments = new JsonArray();
        for (JsonObject l : all("likes", "moment_id", i(m, "moment_id"))) {
            likes.add(person(obj("user_id", i(l, "user_id"), "moment_id", i(l, "moment_id"), "time", i(l, "time")), i(l, "user_id")));
        }
        for (JsonObject c : all("comments", "moment_id", i(m, "moment_id"))) comments.add(comment(c));
        return person(obj("moment_id", i(m, "moment_id"), "user_id", i(m, "user_id"), "school_id", i(m, "school_id"),
                "class_id", i(m, "class_id"), "text", s(m, "text"), "time", i(m, "time"), "images", urls(s(m, "images")),
                "thumbnails", urls(s(m, "images")), "likes", likes, "comments", comments), i(m, "user_id"));
    }

    private JsonObject newsList(JsonObject me, int type) {
        List<Integer> mine = classesOf(me);
        JsonArray a = new JsonArray(), receivers = new JsonArray();
        for (JsonObject n : t("news")) {
            boolean mineNews = type == 2 ? mine.contains(i(n, "class_id")) : i(n, "school_id") == i(me, "school_id") && (type == 1 || i(me, "role") != 1);
            if (i(n, "type") == type && mineNews) a.add(news(n));
        }
        for (JsonObject u : t("users")) {
            boolean receiver = type == 2 ? !Collections.disjoint(mine, classesOf(u)) : i(u, "role") != 1 && i(u, "school_id") == i(me, "school_id");
            if (receiver) receivers.add(obj("user_id", i(u, "user_id"), "name", s(u, "name"), "avatar", urls(s(u, "avatar"))));
        }
        JsonObject o = ok(a);
        if (type != 1) o.add("receivers", receivers);
        return o;
    }

    /** receipts: the ids of the users that have read it. */
    private JsonObject news(JsonObject n) {
        JsonObject u = get("users", "user_id", i(n, "user_id"));
        JsonArray receipts = new JsonArray();
        for (JsonObject r : all("receipts", "news_id", i(n, "news_id"))) receipts.add(i(r, "user_id"));
        return obj("news_id", i(n, "news_id"), "type", i(n, "type"), "user_id", i(n, "user_id"), "name", s(u, "name"),
                "publisher_name", s(u, "name"), "publisher_image", urls(s(u, "avatar")), "title", s(n, "title"),
                "content", s(n, "content"), "time", i(n, "time"), "images", urls(s(n, "images")), "receipts", receipts);
    }

    private void receipt(int newsId, int userId) {
        for (JsonObject r : all("receipts", "news_id", newsId)) if (i(r, "user_id") == userId) return;
        add("receipts", "receipt_id", obj("news_id", newsId, "user_id", userId, "time", now()));
    }

    private JsonObject homework(JsonObject h) {
        return obj("homework_id", i(h, "homework_id"), "class_id", i(h, "class_id"), "class_name", s(get("classes", "class_id", i(h, "class_id")), "name"),
                "user_id", i(h, "user_id"), "content", s(h, "content"), "images", urls(s(h, "images")), "time", i(h, "time"));
    }

    private JsonObject menu(JsonObject m) {
        return obj("menu_id", i(m, "menu_id"), "school_id", i(m, "school_id"), "description", s(m, "description"),
                "image", urls(s(m, "image")), "meal", i(m, "meal"), "time", i(m, "time"));
    }

    private JsonObject absence(JsonObject x) {
        return obj("absence_id", i(x, "absence_id"), "student_id", i(x, "student_id"), "name", s(get("children", "child_id", i(x, "student_id")), "name"),
                "start_time", i(x, "start_time"), "end_time", i(x, "end_time"), "state", i(x, "state"), "absence_type", s(x, "type"));
    }

    private static boolean covers(JsonObject absence, int day) {
        return i(absence, "start_time") < day + 86400 && i(absence, "end_time") >= day;
    }

    /** The child's attendance row of that day, made on first use: an approved absence's type, else present. */
    private JsonObject day(JsonObject child, int day) {
        for (JsonObject x : all("attendances", "student_id", i(child, "child_id"))) if (i(x, "date") == day) return x;
        String state = "present";
        for (JsonObject x : all("absences", "student_id", i(child, "child_id"))) {
            if (i(x, "state") == 1 && covers(x, day) && !s(x, "type").isEmpty()) state = s(x, "type");
        }
        return add("attendances", "id", obj("student_id", i(child, "child_id"), "date", day, "state", state, "time", now()));
    }
}
