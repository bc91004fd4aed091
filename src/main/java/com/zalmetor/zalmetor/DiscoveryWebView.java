/*
 * Holds the five strings read once from the item's "data" object and carries them through a
 * Parcel, so a banner can travel in an Intent or Bundle. writeToParcel and the Parcel constructor
 * handle the fields in the same order: icon, message, color, background, url.
 */
package com.zalmetor.zalmetor;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

/**
 * A Discover banner, built from the whole {"type": "Webview", "data": {...}} item. Its "data"
 * holds the icon URL, the message, the text colour and background colour (#RRGGBB) and the URL
 * of the page that WebViewActivity shows; a missing key throws.
 */
public class DiscoveryWebView implements Parcelable {

    private String icon;
    private String message;
    private String color;
    private String background;
    private String url;

    public DiscoveryWebView(JsonObject json) {
        JsonObject data = json.get("data").getAsJsonObject();
        icon = data.get("icon").getAsString();
        message = data.get("message").getAsString();
        color = data.get("color").getAsString();
        background = data.get("background").getAsString();
        url = data.get("url").getAsString();
    }

    /**
     * Reads in exactly the order writeToParcel writes; changing one side needs the same change on
     * the other.
     */
    public DiscoveryWebView(Parcel in) {
        icon = in.readString();
        message = in.readString();
        color = in.readString();
        background = in.readString();
        url = in.readString();
    }

    public String getIcon() {
        return icon;
    }

    public String getMessage() {
        return message;
    }

    public String getColor() {
        return color;
    }

    public String getBackground() {
        return background;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Used by Android to rebuild instances from a Parcel, through the Parcel constructor.
     */
    public static final Parcelable.Creator<DiscoveryWebView> CREATOR = new Parcelable.Creator<DiscoveryWebView>() {
        @Override
        public DiscoveryWebView createFromParcel(Parcel in) {
            return new DiscoveryWebView(in);
        }

        @Override
        public DiscoveryWebView[] newArray(int size) {
            return new DiscoveryWebView[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because only strings are written, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(icon);
        dest.writeString(message);
        dest.writeString(color);
        dest.writeString(background);
        dest.writeString(url);
    }
}
