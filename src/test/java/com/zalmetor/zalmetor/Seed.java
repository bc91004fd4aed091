package com.zalmetor.zalmetor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.rules.ExternalResource;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertTrue;

/** Runs the backend stand-in for each test, and seeds it through its HTTP API as the app does. */
public class Seed extends ExternalResource {
    /**
     * Same host and port as ProfileTest.HOST, and every path passed to call is relative to /v1/.
     */
    public static final String API = "http://127.0.0.1:8089/v1/";
    public backend.BackendServer server;

    @Override
    protected void before() throws Exception {
        // Started before each test and stopped after it.
        server = backend.BackendServer.start();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Signs a user up; answers the session (result.id, auth_token). */
    public static JsonObject signUp(String name) {
        // The email is the name without spaces, so names that differ only in spaces give the same
        // email.
        return call("POST", "users", null, "{\"fullname\":\"" + name + "\",\"connect_login\":{\"email\":\""
                + name.replace(" ", "") + "@example.com\",\"password\":\"secret1\"}}");
    }

    /**
     * A public video made as the app makes one (pipeline, one moment, preview, publish, and with hd its HD cut); answers
     * the experience, or without hd the pending pipeline ({tmp_video_id}).
     */
    public static JsonObject video(Object owner, String title, boolean hd, String... tags) throws Exception {
        JsonObject pipeline = call("POST", "vp", owner, null).getAsJsonObject("result");
        String vp = pipeline.get("tmp_video_id").getAsString();
        ByteArrayOutputStream clip = new ByteArrayOutputStream();
        // Multipart body with boundary "b", the one call declares for byte bodies.
        clip.write("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"clip.mp4\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        clip.write(Seed.class.getResourceAsStream("/com/zalmetor/zalmetor/player/clip.mp4").readAllBytes());
        clip.write("\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8));
        String rush = call("POST", "vp/" + vp + "/media", owner, clip.toByteArray()).getAsJsonObject("result").get("rush_id").getAsString();
        // One preview is made from the single rush, and its id is what gets published.
        String preview = call("POST", "vp/" + vp + "/previews/list", owner, "{\"rushes\":[{\"id\":\"" + rush + "\"}]}")
                .getAsJsonArray("result").get(0).getAsJsonObject().get("id").getAsString();
        // With no tags the array is [""], since joining nothing gives an empty string.
        call("POST", "vp/" + vp + "/publish", owner, "{\"preview_id\":\"" + preview + "\",\"data\":{\"title\":\"" + title
                + "\",\"description\":\"\",\"tags\":[\"" + String.join("\",\"", tags) + "\"]}}");
        if (!hd) return pipeline;
        call("POST", "vp/" + vp + "/media_hd", owner, "{\"rush_id\":\"" + rush + "\"}");
        // The experience id is read only after the HD cut has been requested.
        String experience = call("GET", "vp/" + vp + "/status", owner, null).getAsJsonObject("result").get("experience_id").getAsString();
        return call("GET", "experiences/" + experience, owner, null).getAsJsonObject("result");
    }

    /** The id of a session's user, or of an experience or user. */
    public static String id(JsonObject o) {
        // A session holds the id under result, while an experience or user has it at the top
        // level.
        return (o.has("result") ? o.getAsJsonObject("result") : o).get("id").getAsString();
    }

    /**
     * A request as this user (a session, or its token) or nobody, with a JSON body (String), a multipart body (bytes) or
     * none; answers the successful reply.
     */
    public static JsonObject call(String method, String path, Object as, Object body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(API + path).openConnection();
            c.setRequestMethod(method);
            // A JsonObject must be a session carrying auth_token. Anything else is cast to the
            // token string.
            if (as != null) c.setRequestProperty("X-Auth-Token", as instanceof JsonObject ? ((JsonObject) as).get("auth_token").getAsString() : (String) as);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", body instanceof String ? "application/json" : "multipart/form-data; boundary=b");
                c.getOutputStream().write(body instanceof String ? ((String) body).getBytes(StandardCharsets.UTF_8) : (byte[]) body);
            }
            JsonObject answer = new JsonParser().parse(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            // An unsuccessful answer fails the test with the whole reply. An HTTP error status
            // makes getInputStream throw, which ends as an AssertionError.
            assertTrue(answer.toString(), answer.get("success").getAsBoolean());
            return answer;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
