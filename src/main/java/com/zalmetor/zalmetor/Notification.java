/*
 * Builds one list entry from a server JSON object, branching on its "class" field. A
 * "Notification" object supplies the id, the timestamp, both message texts, an optional creator
 * and a target. A "User" object becomes an entry whose two messages are the same localized
 * follower and contribution summary, built through the Context's plural resources. Any other class
 * leaves every field at its default. The remaining members are plain accessors over the parsed
 * state.
 */
package com.zalmetor.zalmetor;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;

public class Notification {

    private  String _id;
    private String createdAt;
    private String shortMessage;
    private String message;
    private User creator;
    private boolean isFollower;
    /**
     * Holds an Experience, a User or null, so callers must check the runtime type before using it.
     */
    private Object target;

    /**
     * Each key read here must be present with the expected JSON type, because every get(...)
     * result is used directly and a missing key gives null. ctx is used only by the "User" branch.
     */
    public Notification(final JsonObject object, Context ctx){

        if(object.get("class").getAsString().equals("Notification")){
            this._id = object.get("id").getAsString();
            this.createdAt = object.get("created_at").getAsString();
            this.shortMessage = object.get("short_message").getAsString();
            this.message = object.get("message").getAsString();

            // creator may be JSON null, and then the field stays null.
            if(!object.get("creator").isJsonNull()){
                this.creator = new User(object.get("creator").getAsJsonObject());
            }

            // Only "Experience" and "User" targets are kept; any other class leaves target null.
            // An ExperienceException also leaves it null, and the exception is only printed.
            if (object.get("target").getAsJsonObject().get("class").getAsString().equals("Experience")) {
                try {
                    this.target = new Experience(object.get("target").getAsJsonObject());
                } catch (Experience.ExperienceException e) {
                    e.printStackTrace();
                }
            } else if (object.get("target").getAsJsonObject().get("class").getAsString().equals("User")){
                this.target = new User(object.get("target").getAsJsonObject());
                // This reads the creator's user_context, not the target's. With a JSON null creator
                // or no "is_follower" in user_context, the flag keeps its default of false.
                if(!object.get("creator").isJsonNull() && object.get("creator").getAsJsonObject().has("user_context")){
                    if(object.get("creator").getAsJsonObject().get("user_context").getAsJsonObject().has("is_follower")){
                        this.isFollower = object.get("creator").getAsJsonObject().get("user_context").getAsJsonObject().get("is_follower").getAsBoolean();
                    }
                } else {
                    this.isFollower = false;
                }
            }
        } else if (object.get("class").getAsString().equals("User")){
            Log.d("NOTIFICATIONSCREATE", object.toString());
            this._id = object.get("id").getAsString();
            // For nb_followers 3 and contribution 1, this is the followers plural chosen for 3,
            // then " • ", then the contributions plural chosen for 1. message gets exactly the
            // same text.
            this.shortMessage = ctx.getResources().getQuantityString(R.plurals.zalmetor_profile_followers, object.get("nb_followers").getAsInt(),object.get("nb_followers").getAsInt()) + " • " + ctx.getResources().getQuantityString(R.plurals.zalmetor_profile_contributions,object.get("contribution").getAsInt(),object.get("contribution").getAsInt());
            this.message = ctx.getResources().getQuantityString(R.plurals.zalmetor_profile_followers, object.get("nb_followers").getAsInt(),object.get("nb_followers").getAsInt()) + " • " + ctx.getResources().getQuantityString(R.plurals.zalmetor_profile_contributions,object.get("contribution").getAsInt(),object.get("contribution").getAsInt());
            this.creator = new User(object);
            // Unlike the "Notification" branch, this one requires user_context and is_follower on
            // the object itself. createdAt is never set in this branch, so it stays null.
            this.isFollower = object.get("user_context").getAsJsonObject().get("is_follower").getAsBoolean();

            // target is optional here. When it is missing, the entry falls back to its creator, so
            // both fields point at the same User instance.
            if(object.has("target")){
                if (object.get("target").getAsJsonObject().get("class").getAsString().equals("Experience")) {
                    try {
                        this.target = new Experience(object.get("target").getAsJsonObject());
                    } catch (Experience.ExperienceException e) {
                        e.printStackTrace();
                    }
                } else if (object.get("target").getAsJsonObject().get("class").getAsString().equals("User")){
                    this.target = new User(object.get("target").getAsJsonObject());
                }
            } else {
                this.target = this.creator;
            }


        }


    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getShortMessage() {
        return shortMessage;
    }

    public void setShortMessage(String shortMessage) {
        this.shortMessage = shortMessage;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public User getCreator() {
        return creator;
    }

    public void setCreator(User creator) {
        this.creator = creator;
    }

    public Object getTarget() {
        return target;
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    public boolean isFollower() {
        return isFollower;
    }

    public void setFollower(boolean follower) {
        isFollower = follower;
    }
}
