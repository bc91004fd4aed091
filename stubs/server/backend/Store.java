// Stand-in backend for this app: the in-memory store and the logic behind every request.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class Store {

    public static final String TOKEN_ERROR = "Token invalid or expired";
    static final int MOMENT_COUNT = 5, BEFORE = 3000, AFTER = 3000, PREVIEW_COUNT = 3;
    static final String[] MUSICS = {"Pop", "Rock", "Electro", "Acoustic"};
    static final String[] MOODS = {"Chill", "Energetic", "Epic"};

    /** An error answered as {"success":false,"error":[message]}. */
    public static class Fail extends RuntimeException {
        public Fail(String message) {
            super(message);
        }
    }

    static class User {
        String id, fullname, email, password, temp, resetAt, facebook, twitter, picture, poster,
                biography, location, website, gender, birthday, phone;
        Set<String> following = new LinkedHashSet<>();
    }

    static class Exp {
        String id, owner, title, description, video, thumb;
        long created;
        boolean isPublic = true;
        List<String> tags = new ArrayList<>();
        Set<String> likes = new LinkedHashSet<>(), reshares = new LinkedHashSet<>();
    }

    static class Comment {
        String id, exp, user, text;
        long created;
    }

    static class Notif {
        String id, to, from, exp, message, shortMessage;
        long created;
    }

    static class Rush {
        String id, sourceType, source, sd, hd, hdStatus;
        JsonElement startTime, absoluteStart;
    }

    static class Preview {
        String id, lead;
        JsonArray rushes;
        JsonElement mood, music;
        boolean ready;
    }

    static class Pipeline {
        String id, owner, status = "created", preview, experience;
        JsonObject published;
        Map<String, Rush> rushes = new LinkedHashMap<>();
        Map<String, Preview> previews = new LinkedHashMap<>();
        List<String> required = new ArrayList<>();
    }

    public static class Media {
        public final String type, ext;
        public final byte[] bytes;

        Media(String type, String ext, byte[] bytes) {
            this.type = type;
            this.ext = ext;
            this.bytes = bytes;
        }
    }

    final String base;
    final Realtime realtime;
    private int seq;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, Exp> exps = new LinkedHashMap<>();
    final List<Comment> comments = new ArrayList<>();
    final List<Notif> notifs = new ArrayList<>();
    final Map<String, Pipeline> pipelines = new HashMap<>();
    final Map<String, Media> media = new HashMap<>();
    // Discover's web banners: no request makes them, so the store holds them from the start.
    final List<JsonObject> banners = new ArrayList<>();
    /** What the stand-in would mail: the last message sent to each address. */
    public final Map<String, String> mailbox = new HashMap<>();

    public Store(String base, Realtime realtime) {
        this.base = base;
        this.realtime = realtime;
        media.put("avatar", new Media("image/png", "png", png(new Color(0x4A90E2))));
        media.put("placeholder", new Media("image/png", "png", png(new Color(0xF5A623))));
        media.put("welcome", new Media("text/html", "html", ("<html><body><h1>Welcome</h1><p>Film your moments, mark the best"
                + " ones and we cut them to music.</p></body></html>").getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        banners.add(obj("icon", url("avatar"), "message", "New here? See how it works", "color", "#FFFFFF",
                "background", "#4A90E2", "url", url("welcome")));
    }

    // ---- helpers ----

    private String newId() {
        return String.valueOf(++seq);
    }

    static String date(long t) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(t));
    }

    /** Builds an object from key/value pairs; null values become JSON null. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            String k = (String) kv[i];
            if (v == null) o.add(k, JsonNull.INSTANCE);
            else if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else o.addProperty(k, v.toString());
        }
        return o;
    }

    static JsonObject merge(JsonObject into, JsonObject from) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) into.add(e.getKey(), e.getValue());
        return into;
    }

    static JsonObject ok(JsonElement result) {
        return result == null ? obj("success", true) : obj("success", true, "result", result);
    }

    static JsonObject failJson(String message) {
        JsonArray error = new JsonArray();
        error.add(new JsonPrimitive(message));
        return obj("success", false, "error", error);
    }

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
    }

    static JsonObject child(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : new JsonObject();
    }

    static int num(JsonObject o, String key, int fallback) {
        try {
            return o.has(key) ? o.get(key).getAsInt() : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    private static byte[] png(Color color) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 64, 64);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    public Media media(String key) {
        return media.get(key);
    }

    /** Keeps uploaded bytes; the type comes from the file name or the content's first bytes. */
    String putMedia(byte[] bytes, String fileName, String declared) {
        String ext = fileName != null && fileName.contains(".")
                ? fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US) : "";
        String type;
        if (bytes.length > 2 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8) {
            type = "image/jpeg";
            ext = "jpg";
        } else if (bytes.length > 3 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') {
            type = "image/png";
            ext = "png";
        } else if (ext.matches("mp4|m4v|mov|3gp|webm") || (bytes.length > 8 && new String(bytes, 4, 4).equals("ftyp"))) {
            type = "video/" + (ext.equals("webm") ? "webm" : ext.equals("3gp") ? "3gpp" : "mp4");
            if (ext.isEmpty()) ext = "mp4";
        } else if (ext.matches("gif|webp|bmp")) {
            type = "image/" + ext;
        } else {
            type = declared != null ? declared : "application/octet-stream";
            if (ext.isEmpty()) ext = type.startsWith("image/") ? type.substring(6) : "bin";
        }
        String key = newId();
        media.put(key, new Media(type, ext, bytes));
        return key;
    }

    String url(String key) {
        return key == null ? null : base + "/v1/media/" + key + "." + media.get(key).ext;
    }

    /** A URL that ends in .mp4 (the player is picked by the ending); served whatever the bytes. */
    String videoUrl(String key) {
        return base + "/v1/media/" + key + ".mp4";
    }

    /** Decodes a "data:<type>;base64,<bytes>" value. */
    String putDataUri(String uri) {
        int comma = uri.indexOf(',');
        String declared = uri.startsWith("data:") && uri.indexOf(';') > 5 ? uri.substring(5, uri.indexOf(';')) : null;
        return putMedia(Base64.getMimeDecoder().decode(uri.substring(comma + 1)), null, declared);
    }

    private void push(Pipeline p, String event, JsonObject data) {
        if (realtime != null) realtime.publish("tmp-video-" + p.id, event, data);
    }

    // ---- users and session ----

    User viewer(String token) {
        return token == null ? null : users.get(tokens.get(token));
    }

    User me(String token) {
        User u = viewer(token);
        if (u == null) throw new Fail(TOKEN_ERROR);
        return u;
    }

    private User user(String id) {
        User u = users.get(id);
        if (u == null) throw new Fail("User not found");
        return u;
    }

    private User byEmail(String email) {
        for (User u : users.values()) {
            if (u.email != null && u.email.equalsIgnoreCase(email)) return u;
        }
        return null;
    }

    private User newUser(String fullname) {
        User u = new User();
        u.id = newId();
        u.fullname = fullname;
        users.put(u.id, u);
        return u;
    }

    private JsonObject session(User u, String reset) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, u.id);
        return merge(ok(merge(profile(u, u, true), obj("connect_login", obj("email", u.email, "reset", reset)))),
                obj("auth_token", token));
    }

    /** POST v1/users: sign up by email, or sign in (creating the account once) by Facebook or Twitter token. */
    public JsonObject signUp(JsonObject body) {
        String fullname = str(body, "fullname");
        if (body.has("connect_facebook") || body.has("connect_twitter")) {
            boolean facebook = body.has("connect_facebook");
            JsonObject connect = child(body, facebook ? "connect_facebook" : "connect_twitter");
            String token = facebook ? str(connect, "token") : str(child(connect, "token"), "oauth_token");
            if (token == null || token.isEmpty()) throw new Fail("Missing token");
            for (User u : users.values()) {
                if (token.equals(facebook ? u.facebook : u.twitter)) return session(u, null);
            }
            User u = newUser(fullname != null ? fullname : facebook ? "Facebook user" : "Twitter user");
            if (facebook) u.facebook = token;
            else u.twitter = token;
            return session(u, null);
        }
        JsonObject login = child(body, "connect_login");
        String email = str(login, "email"), password = str(login, "password");
        if (email == null || email.trim().isEmpty() || password == null || password.isEmpty()) {
            throw new Fail("Email and password are required");
        }
        if (byEmail(email.trim()) != null) throw new Fail("This email is already used");
        User u = newUser(fullname != null && !fullname.isEmpty() ? fullname : email.trim().split("@")[0]);
        u.email = email.trim();
        u.password = password;
        return session(u, null);
    }

    /** POST v1/session: sign in by email; a temporary password answers a non-null reset. */
    public JsonObject signIn(JsonObject body) {
        JsonObject login = child(body, "connect_login");
        String email = str(login, "email"), password = str(login, "password");
        User u = email == null ? null : byEmail(email.trim());
        if (u != null && password != null) {
            if (password.equals(u.password)) return session(u, null);
            if (password.equals(u.temp)) return session(u, u.resetAt);
        }
        throw new Fail("Wrong email or password");
    }

    /** POST v1/password_recovery: mails a temporary password. */
    public JsonObject recover(JsonObject body) {
        String email = str(child(body, "password_recovery"), "email");
        User u = email == null ? null : byEmail(email.trim());
        if (u == null) throw new Fail("Unknown email");
        u.temp = UUID.randomUUID().toString().substring(0, 8);
        u.resetAt = date(System.currentTimeMillis());
        mailbox.put(u.email, u.temp);
        System.out.println("[mail to " + u.email + "] temporary password: " + u.temp);
        return ok(null);
    }

    /** POST v1/password_change. */
    public JsonObject changePassword(User me, JsonObject body) {
        String password = str(body, "new_password");
        if (password == null || password.isEmpty()) throw new Fail("Password can't be empty");
        me.password = password;
        me.temp = null;
        me.resetAt = null;
        return ok(null);
    }

    private int contribution(User u, User viewer) {
        int n = 0;
        for (Exp e : exps.values()) {
            if (e.owner.equals(u.id) && visible(e, viewer)) n++;
        }
        return n;
    }

    private int followers(User u) {
        int n = 0;
        for (User other : users.values()) {
            if (other.following.contains(u.id)) n++;
        }
        return n;
    }

    JsonObject userJson(User u, User viewer) {
        return obj("class", "User", "id", u.id, "fullname", u.fullname,
                "picture_url", url(u.picture != null ? u.picture : "avatar"),
                "contribution", contribution(u, viewer), "nb_followers", followers(u),
                "user_context", obj("is_follower", viewer != null && viewer.following.contains(u.id),
                        "is_followed", viewer != null && u.following.contains(viewer.id)));
    }

    /** The profile; the owner asking with flavour "profile" also gets the private fields. */
    JsonObject profile(User u, User viewer, boolean full) {
        // The app prefixes a poster_url starting with /v1/ with its host.
        JsonObject o = merge(userJson(u, viewer), obj("poster_url", u.poster == null ? null : "/v1/media/" + u.poster + "." + media.get(u.poster).ext,
                "location", u.location, "biography", u.biography, "website", u.website));
        return !full ? o : merge(o, obj("email", u.email, "gender", u.gender, "birthday", u.birthday, "phone", u.phone,
                "connect_facebook", u.facebook == null ? null : obj("connected", true)));
    }

    /** GET v1/users/{id}. */
    public JsonObject getUser(User viewer, String id, JsonObject body) {
        User u = user(id);
        return ok(profile(u, viewer, viewer == u && "profile".equals(str(body, "flavour"))));
    }

    /** PUT v1/users/{id}: profile fields, password, picture and poster as data URIs. */
    public JsonObject editUser(User me, String id, JsonObject body) {
        if (!me.id.equals(id)) throw new Fail("You can only edit your own profile");
        String v;
        if ((v = str(body, "fullname")) != null && !v.trim().isEmpty()) me.fullname = v.trim();
        if ((v = str(body, "email")) != null && !v.trim().isEmpty()) {
            User other = byEmail(v.trim());
            if (other != null && other != me) throw new Fail("This email is already used");
            me.email = v.trim();
        }
        if ((v = str(body, "password")) != null && v.length() > 1) me.password = v;
        if (body.has("biography")) me.biography = str(body, "biography");
        if (body.has("location")) me.location = str(body, "location");
        if (body.has("website")) me.website = str(body, "website");
        if (body.has("gender")) me.gender = str(body, "gender");
        if (body.has("phone")) me.phone = str(body, "phone");
        if ((v = str(body, "birthday")) != null) me.birthday = birthday(v);
        if ((v = str(body, "picture")) != null) me.picture = putDataUri(v);
        if ((v = str(body, "poster")) != null) me.poster = putDataUri(v);
        return ok(profile(me, me, true));
    }

    /** The app sends Date.toString() ("Wed May 17 00:00:00 GMT+02:00 1990") and reads back ISO. */
    static String birthday(String v) {
        Matcher m = Pattern.compile("^\\w{3} (\\w{3}) (\\d{1,2}) .* (\\d{4})$").matcher(v.trim());
        if (!m.matches()) return v;
        int month = "JanFebMarAprMayJunJulAugSepOctNovDec".indexOf(m.group(1)) / 3 + 1;
        return String.format(Locale.US, "%s-%02d-%02dT00:00:00.000Z", m.group(3), month, Integer.parseInt(m.group(2)));
    }

    /** POST/DELETE v1/users/{me}/follow. */
    public JsonObject follow(User me, JsonObject body, boolean on) {
        User target = user(str(body, "followed_user_id"));
        if (target == me) throw new Fail("You can't follow yourself");
        if (on && me.following.add(target.id)) {
            notify(target.id, me.id, null, me.fullname + " started following you", "New follower");
        } else if (!on && me.following.remove(target.id)) {
            unnotify(target.id, me.id, null, "New follower");
        }
        return ok(null);
    }

    /** GET v1/users/{id}/subscribers and /subscriptions. */
    public JsonObject people(User viewer, String id, boolean subscribers, JsonObject body) {
        User u = user(id);
        List<JsonElement> list = new ArrayList<>();
        if (subscribers) {
            for (User other : users.values()) {
                if (other.following.contains(u.id)) list.add(userJson(other, viewer));
            }
        } else {
            for (String f : u.following) list.add(userJson(users.get(f), viewer));
        }
        return page(list, body, 10);
    }

    // ---- experiences ----

    static boolean visible(Exp e, User viewer) {
        return e.isPublic || (viewer != null && viewer.id.equals(e.owner));
    }

    private Exp exp(String id, User viewer) {
        Exp e = exps.get(id);
        if (e == null || !visible(e, viewer)) throw new Fail("Video not found");
        return e;
    }

    private List<Exp> newestFirst() {
        List<Exp> list = new ArrayList<>(exps.values());
        Collections.reverse(list);
        return list;
    }

    JsonObject expJson(Exp e, User viewer) {
        JsonArray tags = new JsonArray();
        for (String t : e.tags) tags.add(new JsonPrimitive(t));
        int mine = 0, count = 0;
        for (Comment c : comments) {
            if (c.exp.equals(e.id)) {
                count++;
                if (viewer != null && c.user.equals(viewer.id)) mine++;
            }
        }
        String video = e.video == null ? null : videoUrl(e.video);
        return obj("class", "Experience", "id", e.id, "created_at", date(e.created), "title", e.title,
                "description", e.description, "tags", tags, "comments", obj("count", count),
                "nb_likes", e.likes.size(), "nb_reshares", e.reshares.size(), "nb_views", 0,
                "video_url", video, "mp4_url", video,
                "thumbnail", url(e.thumb != null ? e.thumb : "placeholder"),
                "user", userJson(users.get(e.owner), viewer),
                "user_context", obj("is_bookmarked", viewer != null && e.likes.contains(viewer.id),
                        "is_commented", mine, "is_reshared", viewer != null && e.reshares.contains(viewer.id) ? 1 : 0),
                "share_url", base + "/v1/experiences/" + e.id, "public", e.isPublic, "video_dimension", null);
    }

    JsonObject content(Exp e) {
        return obj("id", e.id, "title", e.title, "thumbnail_url", url(e.thumb != null ? e.thumb : "placeholder"),
                "schema_url", "video=" + e.id);
    }

    private static List<String> tags(JsonObject body) {
        List<String> list = new ArrayList<>();
        if (body.has("tags") && body.get("tags").isJsonArray()) {
            for (JsonElement t : body.getAsJsonArray("tags")) {
                String tag = t.getAsString().trim();
                if (tag.startsWith("#")) tag = tag.substring(1).trim();
                if (!tag.isEmpty() && !list.contains(tag)) list.add(tag);
            }
        }
        return list;
    }

    /** GET v1/experiences/{id}. */
    public JsonObject getExperience(User viewer, String id) {
        return ok(expJson(exp(id, viewer), viewer));
    }

    private Exp own(User me, String id) {
        Exp e = exp(id, me);
        if (!e.owner.equals(me.id)) throw new Fail("This video is not yours");
        return e;
    }

    /** PUT v1/experiences/{id}: title, description, public, tags. */
    public JsonObject editExperience(User me, String id, JsonObject body) {
        Exp e = own(me, id);
        if (body.has("title")) e.title = str(body, "title");
        if (body.has("description")) e.description = str(body, "description");
        if (body.has("public")) e.isPublic = body.get("public").getAsBoolean();
        if (body.has("tags")) e.tags = tags(body);
        return ok(expJson(e, me));
    }

    /** DELETE v1/experiences/{id}: the video, its comments and the notifications about it. */
    public JsonObject deleteExperience(User me, String id) {
        Exp e = own(me, id);
        exps.remove(e.id);
        for (Iterator<Comment> it = comments.iterator(); it.hasNext(); ) {
            if (it.next().exp.equals(e.id)) it.remove();
        }
        for (Iterator<Notif> it = notifs.iterator(); it.hasNext(); ) {
            if (e.id.equals(it.next().exp)) it.remove();
        }
        return ok(null);
    }

    /** POST/DELETE v1/users/{me}/bookmarks: a like answers a result, an unlike none. */
    public JsonObject bookmark(User me, JsonObject body, boolean on) {
        Exp e = exp(str(body, "experience_id"), me);
        if (!on) {
            if (e.likes.remove(me.id)) unnotify(e.owner, me.id, e.id, "New like");
            return ok(null);
        }
        if (e.likes.add(me.id) && !e.owner.equals(me.id)) {
            notify(e.owner, me.id, e.id, me.fullname + " liked your video " + e.title, "New like");
        }
        return ok(obj("experience_id", e.id, "nb_likes", e.likes.size()));
    }

    /** POST/DELETE v1/experiences/{id}/reshare. */
    public JsonObject reshare(User me, String id, boolean on) {
        Exp e = exp(id, me);
        if (on) e.reshares.add(me.id);
        else e.reshares.remove(me.id);
        return ok(obj("id", e.id, "user_context", obj("is_reshared", e.reshares.contains(me.id) ? 1 : 0)));
    }

    /** GET v1/experiences/{id}/bookmarked_by. */
    public JsonObject likers(User viewer, String id, JsonObject body) {
        List<JsonElement> list = new ArrayList<>();
        for (String u : exp(id, viewer).likes) list.add(userJson(users.get(u), viewer));
        return page(list, body, 10);
    }

    /** GET v1/users/{id}/experiences. */
    public JsonObject userExperiences(User viewer, String id, JsonObject body) {
        User u = user(id);
        List<JsonElement> list = new ArrayList<>();
        for (Exp e : newestFirst()) {
            if (e.owner.equals(u.id) && visible(e, viewer)) list.add(expJson(e, viewer));
        }
        return page(list, body, 10);
    }

    /** GET v1/users/{me}/feed: videos of followed users and the ones they reshared. */
    public JsonObject feed(User me, JsonObject body) {
        List<JsonElement> list = new ArrayList<>();
        for (Exp e : newestFirst()) {
            boolean followed = me.following.contains(e.owner);
            for (String r : e.reshares) followed |= me.following.contains(r);
            if (followed && visible(e, me)) list.add(expJson(e, me));
        }
        return page(list, body, 10);
    }

    // ---- comments and notifications ----

    JsonObject commentJson(Comment c) {
        User u = users.get(c.user);
        return obj("class", "Comment", "id", c.id, "comment", c.text, "user_id", c.user, "experience_id", c.exp,
                "created_at", date(c.created), "picture_url", url(u.picture != null ? u.picture : "avatar"),
                "name", u.fullname);
    }

    /** GET v1/experiences/{id}/comments, newest first. */
    public JsonObject comments(User viewer, String id, JsonObject body) {
        exp(id, viewer);
        List<JsonElement> list = new ArrayList<>();
        for (int i = comments.size() - 1; i >= 0; i--) {
            if (comments.get(i).exp.equals(id)) list.add(commentJson(comments.get(i)));
        }
        return page(list, body, 10);
    }

    /** POST v1/comment/. */
    public JsonObject comment(User me, JsonObject body) {
        Exp e = exp(str(body, "experience_id"), me);
        String text = str(body, "comment");
        if (text == null || text.trim().isEmpty()) throw new Fail("Comment can't be empty");
        Comment c = new Comment();
        c.id = newId();
        c.exp = e.id;
        c.user = me.id;
        c.text = text;
        c.created = System.currentTimeMillis();
        comments.add(c);
        if (!e.owner.equals(me.id)) {
            notify(e.owner, me.id, e.id, me.fullname + " commented on your video: " + text, "New comment");
        }
        return ok(commentJson(c));
    }

    /** DELETE v1/comments/{id}: by its author or the video's owner. */
    public JsonObject deleteComment(User me, String id) {
        for (Comment c : comments) {
            if (c.id.equals(id)) {
                Exp e = exps.get(c.exp);
                if (!c.user.equals(me.id) && (e == null || !e.owner.equals(me.id))) throw new Fail("Not allowed");
                comments.remove(c);
                return ok(null);
            }
        }
        throw new Fail("Comment not found");
    }

    private void notify(String to, String from, String exp, String message, String shortMessage) {
        Notif n = new Notif();
        n.id = newId();
        n.to = to;
        n.from = from;
        n.exp = exp;
        n.message = message;
        n.shortMessage = shortMessage;
        n.created = System.currentTimeMillis();
        notifs.add(n);
    }

    /** Takes back the notification of a follow or like that was undone. */
    private void unnotify(String to, String from, String exp, String shortMessage) {
        for (Iterator<Notif> it = notifs.iterator(); it.hasNext(); ) {
            Notif n = it.next();
            if (n.to.equals(to) && n.from.equals(from) && n.shortMessage.equals(shortMessage) && (exp == null || exp.equals(n.exp))) it.remove();
        }
    }

    /** GET v1/users/{me}/notifications, newest first; a follow targets the follower. */
    public JsonObject notifications(User me, JsonObject body) {
        List<JsonElement> list = new ArrayList<>();
        for (int i = notifs.size() - 1; i >= 0; i--) {
            Notif n = notifs.get(i);
            if (!n.to.equals(me.id)) continue;
            User from = users.get(n.from);
            JsonObject target = n.exp != null ? expJson(exps.get(n.exp), me) : userJson(from, me);
            list.add(obj("class", "Notification", "id", n.id, "created_at", date(n.created),
                    "short_message", n.shortMessage, "message", n.message,
                    "creator", from == null ? null : userJson(from, me), "target", target));
        }
        return page(list, body, 15);
    }

    // ---- discover and search ----

    /** One page of a list, by the body's "page" (from 1) and "per_page". */
    static JsonObject page(List<JsonElement> items, JsonObject body, int size) {
        int p = Math.max(1, num(body, "page", 1)), n = items.size();
        size = Math.max(1, num(body, "per_page", size));
        int from = Math.min(n, (p - 1) * size), to = Math.min(n, from + size);
        JsonArray a = new JsonArray();
        for (int i = from; i < to; i++) a.add(items.get(i));
        JsonObject answer = ok(a);
        answer.addProperty("current_page", p);
        answer.addProperty("is_last_page", to >= n);
        return answer;
    }

    private static JsonObject item(String type, JsonObject data) {
        return obj("type", type, "data", data);
    }

    /** A user card with a strip of their latest videos. */
    private JsonObject userCard(User u, User viewer) {
        JsonObject o = userJson(u, viewer);
        JsonArray strip = new JsonArray();
        for (Exp e : newestFirst()) {
            if (e.owner.equals(u.id) && e.isPublic && strip.size() < 5) strip.add(content(e));
        }
        o.add("experiences", strip);
        return o;
    }

    /** GET v2/discover/: banners, popular tags, newest public videos, and a user to follow after every 4 videos. */
    public JsonObject discover(User viewer, JsonObject body) {
        List<JsonElement> videos = new ArrayList<>(), people = new ArrayList<>(), list = new ArrayList<>();
        final Map<String, Integer> count = new HashMap<>();
        Map<String, Exp> latest = new HashMap<>();
        for (Exp e : newestFirst()) {
            if (!e.isPublic) continue;
            videos.add(item("Experience", expJson(e, viewer)));
            for (String t : e.tags) {
                count.put(t, count.containsKey(t) ? count.get(t) + 1 : 1);
                if (!latest.containsKey(t)) latest.put(t, e);
            }
        }
        List<User> others = new ArrayList<>(users.values());
        Collections.reverse(others);
        for (User u : others) {
            if (viewer == null || (u != viewer && !viewer.following.contains(u.id))) people.add(item("User", userCard(u, viewer)));
        }
        List<String> tags = new ArrayList<>(count.keySet());
        Collections.sort(tags, new java.util.Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return count.get(b) - count.get(a);
            }
        });
        JsonArray tiles = new JsonArray();
        for (String t : tags.subList(0, Math.min(10, tags.size()))) {
            tiles.add(obj("title", "#" + t, "thumbnail_url", url(latest.get(t).thumb != null ? latest.get(t).thumb : "placeholder"),
                    "schema_url", "search=%23" + t));
        }
        for (JsonObject b : banners) list.add(item("Webview", b));
        if (!tags.isEmpty()) list.add(item("Category", obj("label", "Popular tags", "content", tiles)));
        for (int i = 0; i < videos.size(); i++) {
            list.add(videos.get(i));
            if (i % 4 == 3 && !people.isEmpty()) list.add(people.remove(0));
        }
        list.addAll(people);
        return page(list, body, 10);
    }

    /** GET v2/search/: "#tag" finds videos by tag; other text finds users by name and videos by text. */
    public JsonObject search(User viewer, JsonObject body) {
        String q = str(body, "q") == null ? "" : str(body, "q").trim().toLowerCase(Locale.ROOT);
        boolean byTag = q.startsWith("#");
        if (byTag) q = q.substring(1).trim();
        List<JsonElement> list = new ArrayList<>();
        if (!byTag) {
            for (User u : users.values()) {
                if (u.fullname.toLowerCase(Locale.ROOT).contains(q)) list.add(item("User", userCard(u, viewer)));
            }
        }
        for (Exp e : newestFirst()) {
            if (!visible(e, viewer)) continue;
            boolean match = !byTag && ((e.title != null && e.title.toLowerCase(Locale.ROOT).contains(q))
                    || (e.description != null && e.description.toLowerCase(Locale.ROOT).contains(q)));
            for (String t : e.tags) {
                match |= byTag ? t.equalsIgnoreCase(q) : t.toLowerCase(Locale.ROOT).contains(q);
            }
            if (match) list.add(item("Experience", expJson(e, viewer)));
        }
        return page(list, body, 10);
    }

    /** GET v1/tips: the help texts, all of them or one category ("first_video"). */
    public JsonObject tips(JsonObject body) {
        String[] tips = {"first_video|Moments|Pick your best moments|Open a video and place a marker on each moment you want in your edit.",
                "first_video|Preview|Choose your edit|We cut your moments to music; swipe the previews and keep the one you like.",
                "help|Share|Publish and share|Give your video a title and tags, then share it with your followers."};
        String category = str(body, "category");
        JsonArray a = new JsonArray();
        for (int i = 0; i < tips.length; i++) {
            String[] t = tips[i].split("\\|");
            if (category == null || category.equals("all") || category.equals(t[0])) {
                a.add(obj("id", String.valueOf(i + 1), "category", t[0], "title", t[1], "short_title", t[1], "long_title", t[2],
                        "description", t[3], "video_url", base + "/v1/media/tip-" + (i + 1) + ".mp4"));
            }
        }
        return ok(a);
    }

    // ---- video pipeline ----

    /** GET v1/vp/parameters. */
    public JsonObject parameters() {
        JsonArray musics = new JsonArray(), moods = new JsonArray();
        for (int i = 0; i < MUSICS.length; i++) musics.add(obj("id", i + 1, "name", MUSICS[i], "icon", ""));
        for (int i = 0; i < MOODS.length; i++) moods.add(obj("id", i + 1, "name", MOODS[i], "icon", url("placeholder")));
        return ok(obj("moment_count", MOMENT_COUNT, "moment_capture_ms", obj("before", BEFORE, "after", AFTER),
                "musics", musics, "moods", moods));
    }

    /** POST v1/vp. */
    public JsonObject createPipeline(User me) {
        Pipeline p = new Pipeline();
        p.id = newId();
        p.owner = me.id;
        pipelines.put(p.id, p);
        return ok(obj("tmp_video_id", p.id));
    }

    private Pipeline pipeline(User me, String id) {
        Pipeline p = pipelines.get(id);
        if (p == null || !p.owner.equals(me.id)) throw new Fail("Video pipeline not found");
        return p;
    }

    /** DELETE v1/vp/{id}. */
    public JsonObject abort(User me, String id) {
        Pipeline p = pipeline(me, id);
        if (!p.status.equals("completed")) p.status = "aborted";
        return ok(obj("tmp_video_id", p.id, "status", p.status));
    }

    /**
     * POST v1/vp/{id}/media (a moment, as a file or a Drive/Dropbox reference) and
     * POST v1/vp/{id}/media_hd (the HD cut of a required rush, after publish).
     */
    public JsonObject upload(User me, String id, JsonObject body, byte[] file, String fileName, String fileType, boolean hd) {
        Pipeline p = pipeline(me, id);
        if (hd && p.status.equals("completed")) return ok(obj("rush_id", str(body, "rush_id"), "remaining", new JsonArray()));
        if (p.status.equals("aborted") || p.status.equals("completed")) throw new Fail("This video is " + p.status);
        JsonObject m = child(body, "media");
        if (!hd) {
            Rush r = new Rush();
            r.id = newId();
            r.sourceType = str(m, "source_type") != null ? str(m, "source_type") : "file";
            r.source = str(m, "source");
            r.startTime = m.get("start_time");
            r.absoluteStart = child(body, "source").get("absolute_start_time");
            byte[] bytes = moment(file, m);
            if (bytes != null) r.sd = putMedia(bytes, fileName, fileType);
            p.rushes.put(r.id, r);
            push(p, "rush_is_uploaded", obj("rush_id", r.id));
            return ok(obj("rush_id", r.id));
        }
        if (!p.status.equals("published")) throw new Fail("This video is not published yet");
        Rush r = p.rushes.get(str(body, "rush_id"));
        if (r == null || !p.required.contains(r.id)) throw new Fail("Unknown rush");
        if (file != null && file.length == 0) {
            r.hdStatus = "postprocessing_error";
            push(p, "rush_upload_error", obj("rush_id", r.id));
        } else {
            byte[] bytes = moment(file, m);
            r.hd = bytes != null ? putMedia(bytes, fileName, fileType) : r.sd;
            r.hdStatus = "uploaded";
            push(p, "rush_is_uploaded", obj("rush_id", r.id));
        }
        JsonArray remaining = new JsonArray();
        for (String rid : p.required) {
            if (!"uploaded".equals(p.rushes.get(rid).hdStatus)) remaining.add(new JsonPrimitive(rid));
        }
        if (remaining.size() == 0) complete(p);
        return ok(obj("rush_id", r.id, "remaining", remaining));
    }

    /**
     * The moment's bytes: the file sent, or a Dropbox or Drive moment sent by reference, fetched from
     * their API (replaced on this server) with its token; else null.
     */
    private byte[] moment(byte[] file, JsonObject media) {
        if (file != null) return file;
        String type = str(media, "source_type"), source = str(media, "source");
        if (!"dropbox".equals(type) && !"google_drive".equals(type)) return null;
        try {
            HttpURLConnection c;
            if (type.equals("dropbox")) {
                c = (HttpURLConnection) new URL(base + "/content.dropboxapi.com/2/files/download").openConnection();
                c.setRequestMethod("POST");
                c.setRequestProperty("Dropbox-API-Arg", obj("path", source).toString());
            } else {
                c = (HttpURLConnection) new URL(base + "/www.googleapis.com/drive/v3/files/" + URLEncoder.encode(String.valueOf(source), "UTF-8")
                        + "?alt=media").openConnection();
            }
            c.setRequestProperty("Authorization", "Bearer " + str(media, "token"));
            if (c.getResponseCode() != 200) throw new Fail("Cannot fetch the moment from " + type);
            return c.getInputStream().readAllBytes();
        } catch (IOException e) {
            throw new Fail("Cannot fetch the moment from " + type + ": " + e);
        }
    }

    /** Every HD rush is in: the stand-in renderer makes the video from the preview's lead moment. */
    private void complete(Pipeline p) {
        JsonObject data = child(p.published, "data");
        Exp e = new Exp();
        e.id = newId();
        e.owner = p.owner;
        e.created = System.currentTimeMillis();
        e.title = str(data, "title");
        e.description = str(data, "description");
        e.tags = tags(data);
        e.isPublic = !(p.published.get("is_public") instanceof JsonPrimitive) || p.published.get("is_public").getAsBoolean();
        List<String> order = new ArrayList<>(p.required);
        order.add(0, p.previews.get(p.preview).lead);
        for (String rid : order) {
            Rush r = p.rushes.get(rid);
            String key = r.hd != null ? r.hd : r.sd;
            if (key == null) continue;
            if (e.video == null || (!media.get(e.video).type.startsWith("video/") && media.get(key).type.startsWith("video/"))) e.video = key;
            if (e.thumb == null && media.get(key).type.startsWith("image/")) e.thumb = key;
        }
        exps.put(e.id, e);
        p.status = "completed";
        p.experience = e.id;
        push(p, "video_is_completed", obj("tmp_video_id", p.id, "experience_id", e.id));
    }

    JsonObject previewJson(Pipeline p, Preview pr) {
        JsonArray distribution = new JsonArray();
        for (JsonElement el : pr.rushes) {
            boolean climax = el.getAsJsonObject().has("climax") && el.getAsJsonObject().get("climax").getAsBoolean();
            distribution.add(obj("id", str(el.getAsJsonObject(), "id"), "in", climax ? -BEFORE : -BEFORE / 2,
                    "out", climax ? AFTER : AFTER / 2));
        }
        Rush lead = p.rushes.get(pr.lead);
        String key = lead == null ? null : lead.hd != null && p.status.equals("completed") ? lead.hd : lead.sd;
        return obj("id", pr.id, "url", pr.ready ? videoUrl(key != null ? key : pr.lead) : null, "mood", pr.mood,
                "music", pr.music, "distribution", distribution, "width", 320, "height", 180);
    }

    /** POST v1/vp/{id}/previews/list: a few versions of the edit, not made yet (url null). */
    public JsonObject previewsList(User me, String id, JsonObject body) {
        Pipeline p = pipeline(me, id);
        JsonArray rushes = new JsonArray();
        if (body.has("rushes") && body.get("rushes").isJsonArray()) {
            for (JsonElement el : body.getAsJsonArray("rushes")) {
                if (el.isJsonObject() && p.rushes.containsKey(str(el.getAsJsonObject(), "id"))) rushes.add(el);
            }
        }
        if (rushes.size() == 0) throw new Fail("No moment uploaded");
        List<String> leads = new ArrayList<>();
        for (JsonElement el : rushes) {
            Rush r = p.rushes.get(str(el.getAsJsonObject(), "id"));
            if (r.sd != null && media.get(r.sd).type.startsWith("video/")) leads.add(r.id);
        }
        if (leads.isEmpty()) leads.add(str(rushes.get(0).getAsJsonObject(), "id"));
        p.previews.clear();
        JsonArray a = new JsonArray();
        int music = num(body, "music", 1);
        for (int i = 0; i < PREVIEW_COUNT; i++) {
            Preview pr = new Preview();
            pr.id = newId();
            pr.rushes = rushes;
            pr.mood = body.get("mood");
            pr.music = i == 0 && body.has("music") ? body.get("music") : new JsonPrimitive((music - 1 + i) % MUSICS.length + 1);
            pr.lead = leads.get(i % leads.size());
            p.previews.put(pr.id, pr);
            a.add(previewJson(p, pr));
        }
        return ok(a);
    }

    /** POST v1/vp/{id}/previews/generate: the stand-in renderer makes them at once. */
    public JsonObject previewsGenerate(User me, String id, JsonObject body) {
        Pipeline p = pipeline(me, id);
        JsonArray a = new JsonArray();
        if (body.has("preview_ids") && body.get("preview_ids").isJsonArray()) {
            for (JsonElement el : body.getAsJsonArray("preview_ids")) {
                Preview pr = p.previews.get(el.getAsString());
                if (pr == null) continue;
                if (!pr.ready) {
                    pr.ready = true;
                    push(p, "preview_is_ready", previewJson(p, pr));
                }
                a.add(previewJson(p, pr));
            }
        }
        return ok(a);
    }

    /** POST v2/vp/{id}/previews/{preview}/regenerate_music: the same edit on the next music. */
    public JsonObject regenerateMusic(User me, String id, String previewId) {
        Pipeline p = pipeline(me, id);
        Preview pr = p.previews.get(previewId);
        if (pr == null) throw new Fail("Preview not found");
        int music = num(obj("m", pr.music), "m", 0);
        pr.music = new JsonPrimitive(music % MUSICS.length + 1);
        pr.ready = true;
        push(p, "preview_is_ready", previewJson(p, pr));
        return ok(previewJson(p, pr));
    }

    /** POST v1/vp/{id}/publish: keeps title, tags, privacy and answers the HD cuts it needs. */
    public JsonObject publish(User me, String id, JsonObject body) {
        Pipeline p = pipeline(me, id);
        Preview pr = p.previews.get(str(body, "preview_id"));
        if (pr == null) throw new Fail("Preview not found");
        if (p.status.equals("aborted") || p.status.equals("completed")) throw new Fail("This video is " + p.status);
        p.published = body;
        p.status = "published";
        p.preview = pr.id;
        p.required.clear();
        JsonArray requirements = new JsonArray();
        for (JsonElement el : previewJson(p, pr).getAsJsonArray("distribution")) {
            p.required.add(str(el.getAsJsonObject(), "id"));
            requirements.add(el);
        }
        return ok(obj("tmp_video_id", p.id, "requirements", requirements));
    }

    /** GET v1/vp/{id}/status: the rushes are the published edit's once it is published. */
    public JsonObject status(User me, String id) {
        Pipeline p = pipeline(me, id);
        JsonArray rushes = new JsonArray();
        for (Rush r : p.rushes.values()) {
            if (!p.required.isEmpty() && !p.required.contains(r.id)) continue;
            JsonObject datas = new JsonObject();
            if (r.sd != null || r.source != null) datas.add("sd", obj("status", "uploaded", "url", r.sd == null ? null : url(r.sd)));
            if (r.hdStatus != null) datas.add("hd", obj("status", r.hdStatus, "url", r.hd == null ? null : url(r.hd)));
            rushes.add(obj("id", r.id, "source_type", r.sourceType, "start_time", r.startTime, "datas", datas));
        }
        return ok(obj("tmp_video_id", p.id, "status", p.status, "experience_id", p.status.equals("completed") ? p.experience : null,
                "rushes", rushes));
    }
}
