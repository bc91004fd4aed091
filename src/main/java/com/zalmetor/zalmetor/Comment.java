/*
 * Holds one line shown with an author picture and name, built either from a server JSON object or
 * from a Parcel. The JSON constructor branches on the "class" field. A "Comment" object fills the
 * comment fields, while a "User" object reuses the same fields to describe a user, with a counts
 * summary as the text and the follow state in isFollower. Parcelable support writes and reads
 * seven string fields in one fixed order. isFollower is not written, so a Comment rebuilt from a
 * Parcel always has it false.
 */
package com.zalmetor.zalmetor;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.JsonObject;

public class Comment implements Parcelable {

    private String id;
    private String comment;
    private String userID;
    private String experienceID;
    private String createdAt;
    private String picture_url;
    private String name;
    private boolean isFollower;

    public Comment(String id, String comment, String userID, String experienceID, String createdAt, String picture_url, String name) {
        this.id = id;
        this.comment = comment;
        this.userID = userID;
        this.experienceID = experienceID;
        this.createdAt = createdAt;
        this.picture_url = picture_url;
        this.name = name;
    }

    public Comment(JsonObject jsonObject) {
        Log.d("COMMENT",jsonObject.toString());
        // Any other class value leaves every field null and isFollower false. A missing "class"
        // key throws a NullPointerException, because Gson returns null for absent keys.
        if (jsonObject.get("class").getAsString().equals("Comment")) {
            this.id = jsonObject.get("id").getAsString();
            this.comment = jsonObject.get("comment").getAsString();
            this.userID = jsonObject.get("user_id").getAsString();
            this.experienceID = jsonObject.get("experience_id").getAsString();
            this.createdAt = jsonObject.get("created_at").getAsString();
            this.picture_url = jsonObject.get("picture_url").getAsString();
            this.name = jsonObject.get("name").getAsString();
        }else if(jsonObject.get("class").getAsString().equals("User")){
            this.id = jsonObject.get("id").getAsString();
            // For a User object the user's id fills both id and userID, and experienceID and
            // createdAt stay null.
            this.userID = jsonObject.get("id").getAsString();
            // Example: contribution 12 and nb_followers 340 give "12 videos . 340 subscribers".
            this.comment = jsonObject.get("contribution").getAsString()+" videos . "+jsonObject.get("nb_followers").getAsString()+" subscribers";
            this.picture_url = jsonObject.get("picture_url").getAsString();
            this.name = jsonObject.get("fullname").getAsString();
            this.isFollower = jsonObject.get("user_context").getAsJsonObject().get("is_follower").getAsBoolean();
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getExperienceID() {
        return experienceID;
    }

    public void setExperienceID(String experienceID) {
        this.experienceID = experienceID;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getPicture_url() {
        if(picture_url.contains("facebook") && !picture_url.startsWith("https"))
            return picture_url.replace("http","https");
        else
            return picture_url;
    }

    public void setPicture_url(String picture_url) {
        this.picture_url = picture_url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isFollower() {
        return isFollower;
    }

    public void setFollower(boolean follower) {
        isFollower = follower;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in Comment(Parcel). A new field has to go at
        // the same position in both.
        dest.writeString(this.id);
        dest.writeString(this.comment);
        dest.writeString(this.userID);
        dest.writeString(this.experienceID);
        dest.writeString(this.createdAt);
        dest.writeString(this.picture_url);
        dest.writeString(this.name);
    }

    public Comment(Parcel in){
        this.id = in.readString();
        this.comment = in.readString();
        this.userID = in.readString();
        this.experienceID = in.readString();
        this.createdAt = in.readString();
        this.picture_url = in.readString();
        this.name = in.readString();

    }

    /**
     * Android looks up this static CREATOR field by name to rebuild Comments, for example from
     * Intent extras.
     */
    public static final Parcelable.Creator<Comment> CREATOR
            = new Parcelable.Creator<Comment>() {
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }

        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };
}
