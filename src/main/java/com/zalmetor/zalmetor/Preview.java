package com.zalmetor.zalmetor;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * One edit proposed by the server for a video pipeline. A placeholder from previews/list has a
 * null url and may lack the distribution (one {in, out} pair in ms per moment) and the size.
 */
public class Preview {

    private String id;
    private String url;
    private JsonArray distribution;
    /**
     * width and height stay 0 when missing or null.
     */
    private int width;
    private int height;

    public Preview(JsonObject json) {
        id = json.get("id").getAsString();
        // A null url marks a placeholder.
        if (json.has("url") && !json.get("url").isJsonNull()) {
            url = json.get("url").getAsString();
        }
        // Stays null unless "distribution" is a JSON array. Callers must check before reading
        // moments.
        if (json.has("distribution") && json.get("distribution").isJsonArray()) {
            distribution = json.get("distribution").getAsJsonArray();
        }
        if (json.has("width") && !json.get("width").isJsonNull()) {
            width = json.get("width").getAsInt();
        }
        if (json.has("height") && !json.get("height").isJsonNull()) {
            height = json.get("height").getAsInt();
        }
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public JsonArray getDistribution() {
        return distribution;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
