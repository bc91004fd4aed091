/*
 * Holds a choice's id, name and icon, read from JSON or from a Parcel, and writes them back in the
 * order id, name, icon.
 */
package com.zalmetor.zalmetor;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

/**
 * A music or mood choice from v1/vp/parameters. A missing or null "icon" becomes "", which the
 * lists read as no icon.
 */
public class Parameter implements Parcelable {

    private String id;
    private String name;
    private String icon;

    public Parameter(JsonObject json) {
        id = json.get("id").getAsString();
        name = json.get("name").getAsString();
        // Checks both has and isJsonNull because Gson's getAsString throws on an explicit JSON
        // null.
        if (json.has("icon") && !json.get("icon").isJsonNull()) {
            icon = json.get("icon").getAsString();
        } else {
            icon = "";
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.icon);
    }

    /**
     * Reads in the same order writeToParcel writes; the two must change together.
     */
    public Parameter(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.icon = in.readString();
    }

    public static final Parcelable.Creator<Parameter> CREATOR
            = new Parcelable.Creator<Parameter>() {
        public Parameter createFromParcel(Parcel in) {
            return new Parameter(in);
        }

        public Parameter[] newArray(int size) {
            return new Parameter[size];
        }
    };
}
