// Stand-in backend for this app: starts the HTTP API and the realtime service, and routes requests.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    public static final int HTTP_PORT = 8089, REALTIME_PORT = 8090;

    private final ServerSocket http;
    private final ExecutorService pool;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final Realtime realtime;
    private final String base;
    private volatile Store store;
    /** Requests whose path holds this text (such as "/discover/") are refused, as a failing backend refuses them. */
    public volatile String refused;
    private final Map<String, JsonObject> facebookUsers = new ConcurrentHashMap<>();
    private final Dropbox dropbox = new Dropbox();
    private final Drive drive = new Drive();
    /** While set, a request whose path holds it fails as when the server is unreachable (a gateway's 503); unanswered counts them. */
    public volatile String unreachable;
    public final AtomicInteger unanswered = new AtomicInteger();

    private BackendServer(int httpPort, int realtimePort) throws IOException {
        base = "http://127.0.0.1:" + httpPort;
        realtime = new Realtime(realtimePort);
        realtime.startAndWait();
        store = new Store(base, realtime);
        pool = Executors.newCachedThreadPool();
        http = new ServerSocket();
        try {
            http.setReuseAddress(true);
            http.bind(new InetSocketAddress("127.0.0.1", httpPort), 50);
        } catch (IOException e) {
            http.close();
            realtime.shutdown();
            throw e;
        }
        pool.execute(new Runnable() {
            @Override
            public void run() {
                while (!http.isClosed()) {
                    try {
                        final Socket connection = http.accept();
                        open.add(connection);
                        try {
                            pool.execute(new Runnable() {
                                @Override
                                public void run() {
                                    serve(connection);
                                }
                            });
                        } catch (RuntimeException e) {
                            connection.close(); // stopping
                        }
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        });
    }

    /** Starts the API on 127.0.0.1:8089 and the realtime service on 127.0.0.1:8090, with an empty store. */
    public static BackendServer start() throws IOException {
        return start(HTTP_PORT, REALTIME_PORT);
    }

    public static BackendServer start(int httpPort, int realtimePort) throws IOException {
        return new BackendServer(httpPort, realtimePort);
    }

    public void stop() {
        try {
            http.close();
            for (Socket s : open) s.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        pool.shutdownNow();
        realtime.shutdown();
    }

    /** Forgets everything: users, videos, pipelines, uploads. */
    public void reset() {
        store = new Store(base, realtime);
    }

    public Store store() {
        return store;
    }

    /** How many clients the realtime service has open. */
    public int realtimeConnections() {
        return realtime.connections().size();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Backend on http://127.0.0.1:" + HTTP_PORT + "/, realtime on ws://127.0.0.1:" + REALTIME_PORT + "/app/<key>");
        new CountDownLatch(1).await();
    }

    // ---- HTTP/1.1 (by hand: the JDK server refuses the "//v1/..." paths the app sends) ----

    private void serve(Socket connection) {
        try {
            InputStream in = new BufferedInputStream(connection.getInputStream());
            OutputStream out = connection.getOutputStream();
            String line = readLine(in);
            while (line != null && line.isEmpty()) line = readLine(in);
            if (line == null) return;
            String[] request = line.split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
                if (h.indexOf(':') > 0) headers.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(Locale.ROOT), h.substring(h.indexOf(':') + 1).trim());
            }
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            byte[] body = "chunked".equalsIgnoreCase(headers.get("transfer-encoding")) ? readChunked(in)
                    : readFully(in, Integer.parseInt(headers.containsKey("content-length") ? headers.get("content-length") : "0"));
            String[] answer = new String[]{"200 OK", "application/json; charset=utf-8", ""};
            byte[] bytes = unreachable != null && request.length > 1 && request[1].contains(unreachable) ? unavailable(answer)
                    : answer(request[0], request.length > 1 ? request[1] : "/", headers, body, answer);
            // one request a connection: a client never reuses a connection that a stop() has closed
            out.write(("HTTP/1.1 " + answer[0] + "\r\nContent-Type: " + answer[1] + "\r\nContent-Length: " + bytes.length
                    + "\r\n" + answer[2] + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            // the client went away
        } finally {
            open.remove(connection);
            try {
                connection.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private byte[] unavailable(String[] answer) {
        unanswered.incrementAndGet();
        answer[0] = "503 Service Unavailable";
        answer[1] = "text/plain";
        return "Service Unavailable".getBytes(StandardCharsets.UTF_8);
    }

    /** The body of the answer; status, content type and other header lines go in answer[0..2]. */
    private byte[] answer(String method, String target, Map<String, String> headers, byte[] body, String[] answer) {
        try {
            List<String> path = new ArrayList<>();
            for (String s : target.replaceAll("[?#].*$", "").replaceAll("^[a-z]+://[^/]*", "").split("/")) {
                if (!s.isEmpty()) path.add(s);
            }
            if (!path.isEmpty() && path.get(0).matches("v\\d+")) path.remove(0);
            String contentType = headers.get("content-type");
            JsonObject json = new JsonObject();
            Part file = null;
            if (contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
                for (Part part : multipart(body, contentType)) {
                    if (part.fileName != null) {
                        file = part;
                    } else {
                        String text = new String(part.bytes, StandardCharsets.UTF_8);
                        json.add(part.name, parse(text) != null ? parse(text) : new JsonPrimitive(text));
                    }
                }
            } else if (parse(new String(body, StandardCharsets.UTF_8)) instanceof JsonObject) {
                json = (JsonObject) parse(new String(body, StandardCharsets.UTF_8));
            }
            Map<String, String> query = query(target.replaceAll("^[^?]*\\??", ""));
            if (!path.isEmpty() && path.get(0).equals("graph")) {
                return graph(method, path, query, answer).toString().getBytes(StandardCharsets.UTF_8);
            }
            if (!path.isEmpty() && path.get(0).endsWith(".dropboxapi.com")) return dropbox.answer(method, path, headers, json, answer);
            if (!path.isEmpty() && path.get(0).matches("www\\.googleapis\\.com|lh3\\.googleusercontent\\.com")) {
                return drive.answer(method, path, query, headers, new String(body, StandardCharsets.UTF_8), answer);
            }
            if (refused != null && target.contains(refused)) throw new Store.Fail("Refused");
            Store s = store;
            if (method.equals("GET") && path.size() == 2 && path.get(0).equals("media")) {
                Store.Media m = s.media(path.get(1).replaceAll("\\..*$", ""));
                if (m != null) {
                    answer[1] = m.type;
                    return m.bytes;
                }
                answer[0] = "404 Not Found";
                throw new Store.Fail("Not found");
            }
            synchronized (s) {
                return route(s, method, path, headers.get("x-auth-token"), json, file).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Store.Fail f) {
            return Store.failJson(f.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return Store.failJson("Bad request: " + e).toString().getBytes(StandardCharsets.UTF_8);
        }
    }

    /** Matches "METHOD a/b/*" against the path; answers the values in place of "*", or null. */
    private static String[] match(String method, List<String> path, String spec) {
        String[] words = spec.split(" "), parts = words[1].split("/");
        if (!words[0].equals(method) || parts.length != path.size()) return null;
        List<String> values = new ArrayList<>();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].equals("*")) values.add(path.get(i));
            else if (!parts[i].equals(path.get(i))) return null;
        }
        return values.toArray(new String[0]);
    }

    private static JsonObject route(Store s, String m, List<String> p, String token, JsonObject body, Part file) {
        String[] v;
        // Account
        if (match(m, p, "POST session") != null) return s.signIn(body);
        if (match(m, p, "POST users") != null) return s.signUp(body);
        if (match(m, p, "POST password_recovery") != null) return s.recover(body);
        if (match(m, p, "POST password_change") != null) return s.changePassword(s.me(token), body);
        // Users
        if ((v = match(m, p, "GET users/*")) != null) return s.getUser(s.viewer(token), v[0], body);
        if ((v = match(m, p, "PUT users/*")) != null) return s.editUser(s.me(token), v[0], body);
        if (match(m, p, "POST users/*/follow") != null) return s.follow(s.me(token), body, true);
        if (match(m, p, "DELETE users/*/follow") != null) return s.follow(s.me(token), body, false);
        if ((v = match(m, p, "GET users/*/subscribers")) != null) return s.people(s.viewer(token), v[0], true, body);
        if ((v = match(m, p, "GET users/*/subscriptions")) != null) return s.people(s.viewer(token), v[0], false, body);
        if ((v = match(m, p, "GET users/*/experiences")) != null) return s.userExperiences(s.viewer(token), v[0], body);
        if (match(m, p, "GET users/*/feed") != null) return s.feed(s.me(token), body);
        if (match(m, p, "GET users/*/notifications") != null) return s.notifications(s.me(token), body);
        if (match(m, p, "POST users/*/bookmarks") != null) return s.bookmark(s.me(token), body, true);
        if (match(m, p, "DELETE users/*/bookmarks") != null) return s.bookmark(s.me(token), body, false);
        // Discover and search
        if (match(m, p, "GET discover") != null) return s.discover(s.viewer(token), body);
        if (match(m, p, "GET search") != null) return s.search(s.viewer(token), body);
        // Videos, likes, comments
        if ((v = match(m, p, "GET experiences/*")) != null) return s.getExperience(s.viewer(token), v[0]);
        if ((v = match(m, p, "PUT experiences/*")) != null) return s.editExperience(s.me(token), v[0], body);
        if ((v = match(m, p, "DELETE experiences/*")) != null) return s.deleteExperience(s.me(token), v[0]);
        if ((v = match(m, p, "POST experiences/*/reshare")) != null) return s.reshare(s.me(token), v[0], true);
        if ((v = match(m, p, "DELETE experiences/*/reshare")) != null) return s.reshare(s.me(token), v[0], false);
        if ((v = match(m, p, "GET experiences/*/comments")) != null) return s.comments(s.viewer(token), v[0], body);
        if ((v = match(m, p, "GET experiences/*/bookmarked_by")) != null) return s.likers(s.viewer(token), v[0], body);
        if (match(m, p, "POST comment") != null || match(m, p, "POST comments") != null) return s.comment(s.me(token), body);
        if ((v = match(m, p, "DELETE comments/*")) != null) return s.deleteComment(s.me(token), v[0]);
        if (match(m, p, "GET tips") != null) return s.tips(body);
        // Video pipeline
        if (match(m, p, "GET vp/parameters") != null) return s.parameters();
        if (match(m, p, "POST vp") != null) return s.createPipeline(s.me(token));
        if ((v = match(m, p, "DELETE vp/*")) != null) return s.abort(s.me(token), v[0]);
        if ((v = match(m, p, "GET vp/*/status")) != null) return s.status(s.me(token), v[0]);
        if ((v = match(m, p, "POST vp/*/media")) != null || (v = match(m, p, "POST vp/*/media_hd")) != null) {
            return s.upload(s.me(token), v[0], body, file == null ? null : file.bytes, file == null ? null : file.fileName,
                    file == null ? null : file.type, p.get(2).equals("media_hd"));
        }
        if ((v = match(m, p, "POST vp/*/previews/list")) != null) return s.previewsList(s.me(token), v[0], body);
        if ((v = match(m, p, "POST vp/*/previews/generate")) != null) return s.previewsGenerate(s.me(token), v[0], body);
        if ((v = match(m, p, "POST vp/*/previews/*/regenerate_music")) != null) return s.regenerateMusic(s.me(token), v[0], v[1]);
        if ((v = match(m, p, "POST vp/*/publish")) != null) return s.publish(s.me(token), v[0], body);
        throw new Store.Fail("No such request: " + m + " /" + String.join("/", p));
    }

    /**
     * The Facebook Graph API (runs and tests send https://graph.facebook.com/... here, under /graph;
     * the login service itself is not rebuilt): POST {app-id}/accounts/test-users makes a test user
     * with an access token, me answers the id and name of the token's user.
     */
    private JsonObject graph(String method, List<String> p, Map<String, String> q, String[] answer) {
        if (match(method, p, "POST graph/*/*/accounts/test-users") != null) {
            // Test-user ids count up from 100001 by how many have been made here, not ids such as
            // Facebook hands out.
            JsonObject user = Store.obj("id", String.valueOf(100001 + facebookUsers.size()), "name", q.containsKey("name") ? q.get("name") : "Open Graph Test User");
            String token = UUID.randomUUID().toString();
            facebookUsers.put(token, user);
            // The answer holds access_token, id and name only, while the Graph API's test-user
            // call also answers a login_url, an email and a password.
            return Store.merge(Store.obj("access_token", token), user);
        }
        // The token is read only from the access_token query parameter, while the Graph API also
        // accepts it in an Authorization header.
        JsonObject me = q.containsKey("access_token") ? facebookUsers.get(q.get("access_token")) : null;
        // a GET comes as a body-less POST from the test host's HttpURLConnection (see TestCustomApplication)
        if ((match(method, p, "GET graph/*/me") != null || match(method, p, "POST graph/*/me") != null) && me != null) return me;
        answer[0] = "400 Bad Request";
        return Store.obj("error", Store.obj("message", me == null ? "Invalid OAuth access token." : "Unsupported request",
                "type", "OAuthException", "code", me == null ? 190 : 100));
    }

    /** The parameters of a query string or form body. */
    static Map<String, String> query(String query) {
        Map<String, String> q = new HashMap<>();
        for (String kv : query.split("&")) {
            if (kv.contains("=")) q.put(kv.substring(0, kv.indexOf('=')), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static JsonElement parse(String text) {
        try {
            JsonElement e = new JsonParser().parse(text);
            return e.isJsonObject() || e.isJsonArray() ? e : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) return line.size() == 0 ? null : line.toString("ISO-8859-1");
            if (c != '\r') line.write(c);
        }
        return line.toString("ISO-8859-1");
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        for (int n = 0, r; n < length; n += r) {
            if ((r = in.read(data, n, length - n)) < 0) throw new IOException("Body cut short");
        }
        return data;
    }

    private static byte[] readChunked(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int size; (size = Integer.parseInt(readLine(in).replaceAll(";.*$", "").trim(), 16)) > 0; ) {
            body.write(readFully(in, size));
            readLine(in);
        }
        while (!readLine(in).isEmpty()) {
            // trailers
        }
        return body.toByteArray();
    }

    static class Part {
        String name, fileName, type;
        byte[] bytes;
    }

    /** Splits a multipart/form-data body into its parts. */
    static List<Part> multipart(byte[] body, String contentType) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        List<Part> parts = new ArrayList<>();
        if (!b.find()) return parts;
        byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, headersEnd < 0 ? start : headersEnd);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            Part part = new Part();
            Matcher name = Pattern.compile("(?i)\\bname=\"([^\"]*)\"").matcher(headers);
            Matcher fileName = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
            Matcher type = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(headers);
            part.name = name.find() ? name.group(1) : "";
            part.fileName = fileName.find() ? fileName.group(1) : null;
            part.type = type.find() ? type.group(1).trim() : null;
            int end = next - 2 >= headersEnd + 4 ? next - 2 : next; // the CRLF before the delimiter
            part.bytes = java.util.Arrays.copyOfRange(body, headersEnd + 4, end);
            parts.add(part);
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
