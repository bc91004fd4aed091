/*
 * Turns one JSON item into a card model: a title, an optional picture URL and a schema string.
 * ContentAdapter splits the schema on "=" to decide where a tap leads. The picture comes from
 * picture_url when that key exists, otherwise from thumbnail_url.
 */
package com.zalmetor.zalmetor;

import com.google.gson.JsonObject;

public class Content {
    private String title;
    private String pictureUrl;
    private String schemaUrl;

    public Content(JsonObject json){

        // A missing title key throws here. Only an explicit JSON null becomes the empty string,
        // which ContentAdapter checks for.
        if (!json.get("title").isJsonNull()){
            this.title = json.get("title").getAsString();
        }
        else{
            title = "";
        }

        // If picture_url exists but is null, thumbnail_url is not tried and pictureUrl stays null.
        if (json.has("picture_url")){
            if (!json.get("picture_url").isJsonNull()){
                this.pictureUrl = json.get("picture_url").getAsString();
            }
        }
        else{
            if (json.has("thumbnail_url")){
                if (!json.get("thumbnail_url").isJsonNull()){
                    this.pictureUrl = json.get("thumbnail_url").getAsString();
                }
            }
        }

        if (json.has("schema_url")){
            this.schemaUrl = json.get("schema_url").getAsString();
        }
        else{
            // Without schema_url the item is treated as a video. Example: id 42 gives "video=42".
            this.schemaUrl = "video="+json.get("id").getAsString();
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPictureUrl() {
        if(pictureUrl == null)
            return null;
        else if(!pictureUrl.startsWith("https"))
            return pictureUrl.replace("http","https");
        else
            return pictureUrl;

    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public String getSchemaUrl() {
        return schemaUrl;
    }

    public void setSchemaUrl(String schemaUrl) {
        this.schemaUrl = schemaUrl;
    }
}
