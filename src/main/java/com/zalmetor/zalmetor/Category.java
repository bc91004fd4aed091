/*
 * Builds one labelled group of Content items from a JSON object whose "data" object holds a
 * "label" string and a "content" array, with one Content per array element, kept in array order.
 */
package com.zalmetor.zalmetor;

import android.util.Log;

import com.google.gson.JsonObject;

import java.util.ArrayList;

public class Category {

    private String label;
    private ArrayList<Content> contents;

    public Category(JsonObject json){
        Log.d("Category",json.toString());
        label = json.get("data").getAsJsonObject().get("label").getAsString();
        contents = new ArrayList<>();

        // Re-reads data.content on each pass. An empty array leaves contents empty, and a missing
        // "data", "label" or "content" key makes Gson return null, so the chain throws a
        // NullPointerException.
        for(int i=0;i<json.get("data").getAsJsonObject().get("content").getAsJsonArray().size();i++){
            contents.add(new Content(json.get("data").getAsJsonObject().get("content").getAsJsonArray().get(i).getAsJsonObject()));
        }
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public ArrayList<Content> getContents() {
        return contents;
    }

    public void setContents(ArrayList<Content> contents) {
        this.contents = contents;
    }
}
