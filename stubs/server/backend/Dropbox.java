// Replacement of Dropbox's API v2 (api.dropboxapi.com and content.dropboxapi.com; runs and tests send
// them here under /{host}/...), for the calls the app's Dropbox SDK makes: the account, search,
// thumbnails, temporary links (and the files behind them) and downloads. Dropbox's own login is
// not rebuilt: POST oauth2/token signs in a new account, whose files are clips made with ffmpeg.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static backend.Store.obj;
import static backend.Store.str;

/**
 * Keeps accounts keyed by bearer token and temporary links keyed by their random id. answer serves
 * sign-in and link downloads without a token, then the account routes, then routes that first
 * resolve the argument's path to a file.
 */
class Dropbox {

    static class Account {
        String id, name;
        List<DbxFile> files = new ArrayList<>();
    }

    static class DbxFile {
        String id, pathDisplay, pattern, rev;
        long modified;
    }

    private final Map<String, Account> byToken = new ConcurrentHashMap<>();
    private final Map<String, DbxFile> links = new ConcurrentHashMap<>();

    /** The body of the answer; status, content type and other headers go in answer[0..2]. */
    byte[] answer(String method, List<String> p, Map<String, String> headers, JsonObject body, String[] answer) {
        String route = method + " " + String.join("/", p);
        // Any request signs in a new account: no code, client or secret is checked, unlike
        // Dropbox's token endpoint.
        if (route.equals("POST api.dropboxapi.com/oauth2/token")) return json(signIn());
        if (method.equals("GET") && p.size() == 4 && p.get(1).equals("apitl")) {
            DbxFile linked = links.get(p.get(3));
            if (linked != null) {
                answer[1] = "video/mp4";
                return Clips.video(linked.pattern);
            }
            return error(answer, "404 Not Found", obj(".tag", "not_found"));
        }
        String auth = headers.get("authorization");
        Account account = auth == null ? null : byToken.get(auth.replaceFirst("^Bearer ", ""));
        if (account == null) return error(answer, "401 Unauthorized", obj(".tag", "invalid_access_token"));
        JsonObject arg = headers.containsKey("dropbox-api-arg") ? new JsonParser().parse(headers.get("dropbox-api-arg")).getAsJsonObject() : body;
        switch (route) {
            case "POST api.dropboxapi.com/2/users/get_current_account":
                return json(obj("account_id", account.id, "name", obj("given_name", account.name, "surname", "", "familiar_name", account.name,
                        "display_name", account.name, "abbreviated_name", account.name.substring(0, 1)), "email", account.name.toLowerCase(Locale.ROOT)
                        + "@example.com", "email_verified", true, "disabled", false, "locale", "en", "referral_link", "https://db.tt/" + account.id.substring(5, 13),
                        "is_paired", false, "account_type", obj(".tag", "basic")));
            case "POST api.dropboxapi.com/2/files/search": {
                String folder = str(arg, "path") == null ? "" : str(arg, "path").toLowerCase(Locale.ROOT);
                String query = str(arg, "query") == null ? "" : str(arg, "query").toLowerCase(Locale.ROOT);
                JsonArray matches = new JsonArray();
                for (DbxFile f : account.files) {
                    String lower = f.pathDisplay.toLowerCase(Locale.ROOT);
                    if (lower.startsWith(folder + "/") && lower.substring(lower.lastIndexOf('/') + 1).contains(query))
                        matches.add(obj("match_type", obj(".tag", "filename"), "metadata", metadata(f)));
                }
                // Every match comes in one page. Any start or max_results in the argument is
                // ignored, unlike Dropbox, which pages search results.
                return json(obj("matches", matches, "more", false, "start", matches.size()));
            }
        }
        DbxFile file = find(account, str(arg, "path"));
        if (file == null) return error(answer, "409 Conflict", obj(".tag", "path", "path", obj(".tag", "not_found")));
        switch (route) {
            case "POST api.dropboxapi.com/2/files/get_temporary_link": {
                // The link never expires here, while Dropbox's temporary links last four hours.
                String link = UUID.randomUUID().toString().replace("-", "");
                links.put(link, file);
                return json(obj("metadata", metadata(file), "link", "https://content.dropboxapi.com/apitl/1/" + link));
            }
            case "POST content.dropboxapi.com/2/files/get_thumbnail":
                // Any size or format in the argument is ignored, so this is always the same small
                // JPEG, where Dropbox honours both.
                return download(metadata(file), "image/jpeg", Clips.thumbnail(file.pattern), answer);
            case "POST content.dropboxapi.com/2/files/download":
                return download(metadata(file), "application/octet-stream", Clips.video(file.pattern), answer);
        }
        return error(answer, "400 Bad Request", obj(".tag", "other"));
    }

    /** A new account with two clips (made now, if they are not yet), and its token. */
    private JsonObject signIn() {
        Account account = new Account();
        String uid = String.valueOf(1000 + byToken.size());
        account.id = "dbid:" + String.format("%35s", uid).replace(' ', 'A');
        account.name = "Dropbox user " + uid;
        String[][] clips = {{"/Videos/Surf.mp4", "testsrc"}, {"/Videos/Snow.mp4", "smptebars"}};
        for (String[] clip : clips) {
            DbxFile f = new DbxFile();
            f.id = "id:" + UUID.randomUUID().toString().replace("-", "").substring(0, 22);
            f.pathDisplay = clip[0];
            f.pattern = clip[1];
            f.rev = Long.toHexString(System.nanoTime()) + "0";
            f.modified = System.currentTimeMillis();
            Clips.video(f.pattern);
            Clips.thumbnail(f.pattern);
            account.files.add(f);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        byToken.put(token, account);
        return obj("access_token", token, "token_type", "bearer", "uid", uid, "account_id", account.id);
    }

    /** The file at this path (any case), or with this id ("id:..."). */
    private static DbxFile find(Account account, String path) {
        for (DbxFile f : account.files) {
            if (f.id.equals(path) || f.pathDisplay.equalsIgnoreCase(String.valueOf(path))) return f;
        }
        return null;
    }

    private static JsonObject metadata(DbxFile f) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String at = format.format(new Date(f.modified));
        return obj(".tag", "file", "name", f.pathDisplay.substring(f.pathDisplay.lastIndexOf('/') + 1), "id", f.id, "client_modified", at,
                "server_modified", at, "rev", f.rev, "size", Clips.video(f.pattern).length, "path_lower", f.pathDisplay.toLowerCase(Locale.ROOT),
                "path_display", f.pathDisplay);
    }

    /** A content endpoint's answer: the bytes, with the file's metadata in the Dropbox-API-Result header. */
    private static byte[] download(JsonObject metadata, String type, byte[] bytes, String[] answer) {
        answer[1] = type;
        answer[2] = "Dropbox-API-Result: " + metadata + "\r\n";
        return bytes;
    }

    private static byte[] error(String[] answer, String status, JsonObject error) {
        answer[0] = status;
        // error_summary names only the top tag, where Dropbox's also names nested tags, such as
        // path/not_found/.
        return json(obj("error_summary", str(error, ".tag") + "/", "error", error));
    }

    private static byte[] json(JsonObject o) {
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }
}
