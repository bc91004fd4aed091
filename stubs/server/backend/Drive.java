// Replacement of Google's Drive API (www.googleapis.com, and its thumbnails on
// lh3.googleusercontent.com; runs and tests send them here under /{host}/...), for what the app
// calls: the files list (Drive v2) with the fields it reads, the thumbnails, and a file's content
// (v3, alt=media) for a valid Bearer token. Google's sign-in is not rebuilt: POST oauth2/v4/token
// hands the token of a Google account (made at its first token), whose files are clips made with
// ffmpeg.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static backend.Store.obj;

class Drive {
    /** Every account's files: a title and the test pattern of its clip. */
    private static final String[][] FILES = {{"Surf.MP4", "testsrc"}, {"Snow.MP4", "smptebars"}};

    /** Each token's account, and each account's token (made, with its clips, at its first token). */
    private final Map<String, String> tokens = new ConcurrentHashMap<>(), accountTokens = new ConcurrentHashMap<>();

    /** The body of the answer; status and content type go in answer[0] and answer[1]. */
    byte[] answer(String method, List<String> p, Map<String, String> query, Map<String, String> headers, String form, String[] answer) {
        String route = method + " " + String.join("/", p);
        if (route.equals("POST www.googleapis.com/oauth2/v4/token")) {
            String account = BackendServer.query(form).get("account");
            if (!accountTokens.containsKey(account)) {
                for (String[] file : FILES) {
                    Clips.video(file[1]);
                    Clips.thumbnail(file[1]);
                }
                String token = "ya29." + UUID.randomUUID().toString().replace("-", "");
                accountTokens.put(account, token);
                tokens.put(token, account);
            }
            // Tokens are never dropped, so one keeps working past its expires_in, where Google
            // stops accepting an access token once it expires.
            return json(obj("access_token", accountTokens.get(account), "token_type", "Bearer", "expires_in", 3600));
        }
        if (method.equals("GET") && p.size() == 2 && p.get(0).equals("lh3.googleusercontent.com")) {
            String[] file = file(p.get(1).replaceFirst("=.*$", ""));
            if (file != null) {
                answer[1] = "image/jpeg";
                return Clips.thumbnail(file[1]);
            }
            answer[0] = "404 Not Found";
            return new byte[0];
        }
        String auth = headers.get("authorization");
        if (auth == null || !tokens.containsKey(auth.replaceFirst("^Bearer ", ""))) {
            answer[0] = "401 Unauthorized";
            return json(obj("error", obj("code", 401, "message", "Invalid Credentials")));
        }
        if (route.equals("GET www.googleapis.com/drive/v2/files")) {
            // Only a title contains clause of q is applied and every other clause is ignored,
            // unlike Drive, which applies the whole query.
            Matcher contains = Pattern.compile("title contains '(.*)'").matcher(String.valueOf(query.get("q")));
            String part = contains.find() ? contains.group(1).toLowerCase(Locale.ROOT) : "";
            JsonArray items = new JsonArray();
            for (int i = 0; i < FILES.length; i++) {
                if (!FILES[i][0].toLowerCase(Locale.ROOT).contains(part)) continue;
                String id = id(i);
                items.add(obj("kind", "drive#file", "id", id, "title", FILES[i][0], "mimeType", "video/mp4",
                        "thumbnailLink", "https://lh3.googleusercontent.com/" + id + "=s220",
                        "alternateLink", "https://drive.google.com/file/d/" + id + "/view?usp=drivesdk",
                        "videoMediaMetadata", obj("width", 640, "height", 360, "durationMillis", String.valueOf(Clips.SECONDS * 1000))));
            }
            return json(obj("kind", "drive#fileList", "items", items));
        }
        if (method.equals("GET") && p.size() == 5 && String.join("/", p.subList(0, 4)).equals("www.googleapis.com/drive/v3/files")
                && "media".equals(query.get("alt")) && file(p.get(4)) != null) {
            answer[1] = "video/mp4";
            return Clips.video(file(p.get(4))[1]);
        }
        answer[0] = "404 Not Found";
        return json(obj("error", obj("code", 404, "message", "File not found")));
    }

    private static String id(int i) {
        return "0B" + FILES[i][0].replace(".", "") + "Clip" + i;
    }

    private static String[] file(String id) {
        for (int i = 0; i < FILES.length; i++) {
            if (id(i).equals(id)) return FILES[i];
        }
        return null;
    }

    private static byte[] json(JsonObject o) {
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }
}
