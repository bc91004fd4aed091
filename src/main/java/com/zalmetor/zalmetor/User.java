/*
 * Holds a user's profile and, for the signed-in user, keeps id, name, token and picture in the
 * "USER-PREFS" shared preferences. A user can be built four ways: from values, from those stored
 * preferences, from a Parcel, or from a server JSON object that also carries counts, experiences
 * and follow flags. Social tokens and a set of video pipeline ids are read and written straight to
 * the same preferences file, not held in fields. The Parcel constructor and writeToParcel must
 * keep the same field order, and logout clears the whole file.
 */
package com.zalmetor.zalmetor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.ArraySet;
import android.util.Log;

import com.facebook.login.LoginManager;
import com.google.gson.JsonObject;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;
import java.util.Set;

public class User  implements Parcelable{
    private String nbFollowers;
    private String contribution;
    private String _id;
    private String fullName;
    private String pictureUrl;
    private boolean isFollowed;
    private boolean isFollower;
    private String token;
    /**
     * Holds the set last read or written; the preferences entry is what persists.
     */
    private Set<String> videoPipelinedId;

    private ArrayList<Content> content;


    /**
     * Fields not passed here stay null or false.
     */
    public User(String _id, String fullname, String token){
        this._id = _id;
        this.fullName = fullname;
        this.token = token;
    }

    /**
     * When no "_id" is stored, nothing else is read and every field stays null or false.
     */
    public User(Context context){
        SharedPreferences sharedPref =  context.getSharedPreferences("USER-PREFS", context.MODE_PRIVATE);
        this._id = sharedPref.getString("_id", null);
        if (_id != null){
            this.fullName = sharedPref.getString("fullname", null);
            this.token = sharedPref.getString("token", null);
            this.pictureUrl = sharedPref.getString("picture", null);

        }
    }


    /**
     * All four values go out in one commit, which writes synchronously, and the analytics profile
     * is identified by this id.
     */
    public void saveAsPersonnalUser(Context context){
        SharedPreferences sharedPref =  context.getSharedPreferences("USER-PREFS", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("_id", this._id);

        String projectToken = context.getString(R.string.mix_panel_token);
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, projectToken);
        mixpanel.identify(this._id);

        editor.putString("fullname", this.fullName);
        editor.putString("token", this.token);
        editor.putString("picture", this.pictureUrl);
        editor.commit();
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Stored only in preferences; no field of this instance changes.
     */
    public void addFBToken(String token, Context context){
        SharedPreferences sharedPref =  context.getSharedPreferences("USER-PREFS", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("fbToken", token);
        editor.commit();
    }

    public String getFacebookToken(Context context) {
        SharedPreferences sharedPref =  context.getSharedPreferences("USER-PREFS", context.MODE_PRIVATE);
        return sharedPref.getString("fbToken", null);
    }

    public void addTwitterToken(Context context, String token, String secret){
        SharedPreferences sharedPref =  context.getSharedPreferences("USER-PREFS", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("twitterToken", token);
        editor.putString("twitterTokenSecret", secret);
        editor.commit();
    }
    /**
     * tokens needs room for two entries and is filled in place, with null for any value not
     * stored.
     */
    public void getTwitterTokens(Context context, String[] tokens){
        SharedPreferences sharedPref =  context.getSharedPreferences("USER-PREFS", context.MODE_PRIVATE);
        tokens[0] = sharedPref.getString("twitterToken", null);
        tokens[1] = sharedPref.getString("twitterTokenSecret",null);
    }

    /**
     * The context argument is unused; the value comes from the field.
     */
    public String getPictureUrl(Context context) {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        Log.d("USERPICTURE SET", pictureUrl);
        this.pictureUrl = pictureUrl;
    }

    public void setVideoPipelinedId(String videoPipelinedId, Context context) {
        SharedPreferences sharedPref =  context.getSharedPreferences("USER-PREFS", context.MODE_PRIVATE);
        // A copy: the set getStringSet returns must not be changed in place.
        this.videoPipelinedId = new ArraySet<String>(sharedPref.getStringSet("videoPipelineIds", new ArraySet<String>()));
        // Set semantics drop duplicates, so saving the same id twice stores it once.
        this.videoPipelinedId.add(videoPipelinedId);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putStringSet("videoPipelineIds",this.videoPipelinedId);
        editor.commit();
    }

    public Set<String> getVideoPipelinedId(Context context) {
        SharedPreferences sharedPref =  context.getSharedPreferences("USER-PREFS", context.MODE_PRIVATE);
        // Returns null, not an empty set, when nothing is stored; removePipelineId copies the
        // result before changing it.
        videoPipelinedId = sharedPref.getStringSet("videoPipelineIds",null);

        return videoPipelinedId;
    }

    public String getNbFollowers() {
        return nbFollowers;
    }

    public void setNbFollowers(String nbFollowers) {
        this.nbFollowers = nbFollowers;
    }

    public String getContribution() {
        return contribution;
    }

    public void setContribution(String contribution) {
        this.contribution = contribution;
    }

    public ArrayList<Content> getContents() {
        return content;
    }

    public void setContents(ArrayList<Content> contents) {
        this.content = contents;
    }

    public boolean isFollower() {
        return isFollower;
    }

    public boolean isFollowing() {
        return isFollowed;
    }

    public void setFollower(boolean follower) {
        isFollower = follower;
    }

    public void setFollowed(boolean followed) {
        isFollowed = followed;
    }

    public void logout(Context context) {
        // This clears every stored value, including the social tokens,
        // and then logs out of Facebook.
        SharedPreferences settings = context.getSharedPreferences("USER-PREFS",Context.MODE_PRIVATE);
        settings.edit().clear().commit();
        LoginManager.getInstance().logOut();
    }

    public void removePipelineId(String videoPipelineId, Context context) {
        Set<String> ids = new ArraySet<String>(getVideoPipelinedId(context));
        ids.remove(videoPipelineId);
        SharedPreferences sharedPref =  context.getSharedPreferences("USER-PREFS", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Putting null removes the key, so once the last id is removed, reads return null rather
        // than an empty set.
        if (ids.size() >0){
            editor.putStringSet("videoPipelineIds",ids);
        }
        else{
            editor.putStringSet("videoPipelineIds",null);
        }
        editor.commit();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<User> CREATOR
            = new Parcelable.Creator<User>() {
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes: five strings, the two flags as one array,
     * then the token. content and the pipeline set are not carried.
     */
    public User(Parcel in){
        nbFollowers = in.readString();
        contribution = in.readString();
        _id = in.readString();
        fullName = in.readString();
        pictureUrl = in.readString();
        // The length must equal the two booleans written, since readBooleanArray throws when the
        // lengths differ.
        boolean[] bool = new boolean[2];
        in.readBooleanArray(bool);
        isFollowed = bool[0];
        isFollower = bool[1];
        token = in.readString();
    }

    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(nbFollowers);
        dest.writeString(contribution);
        dest.writeString(_id);
        dest.writeString(fullName);
        dest.writeString(pictureUrl);
        boolean[] boolArray = {isFollowed,isFollower};
        dest.writeBooleanArray(boolArray);
        dest.writeString(token);
    }

    /**
     * Parses a server user object. "id", "fullname", "contribution", "nb_followers" and
     * "picture_url" must be present; "picture_url" may be JSON null, in which case it becomes an
     * empty string.
     */
    public User(JsonObject json){
        Log.d("JSONUSER", json.toString());
        this._id = json.getAsJsonObject().get("id").getAsString();
        this.fullName = json.getAsJsonObject().get("fullname").getAsString();
        if (!json.getAsJsonObject().get("picture_url").isJsonNull()) {
            this.pictureUrl = json.getAsJsonObject().get("picture_url").getAsString();
        }
        else{
            this.pictureUrl = new String();
        }

        this.contribution = json.getAsJsonObject().get("contribution").getAsString();
        // Numeric values are kept as text, so a count of 12 is stored as "12".
        this.nbFollowers = json.getAsJsonObject().get("nb_followers").getAsString();
        this.content = new ArrayList<Content>();
        // Without an "experiences" array, content is an empty list rather than null.
        if (json.getAsJsonObject().has("experiences")) {
            for (int i = 0; i < json.getAsJsonObject().get("experiences").getAsJsonArray().size(); i++) {
                this.content.add(new Content(json.getAsJsonObject().get("experiences").getAsJsonArray().get(i).getAsJsonObject()));
            }
        }
        // If "user_context" or either flag is missing, that flag stays false.
        if (json.getAsJsonObject().has("user_context")){
            if (json.getAsJsonObject().get("user_context").getAsJsonObject().has("is_followed")){
                this.isFollowed = json.getAsJsonObject().get("user_context").getAsJsonObject().get("is_followed").getAsBoolean();
            }
            if(json.getAsJsonObject().get("user_context").getAsJsonObject().has("is_follower")){
                this.isFollower = json.getAsJsonObject().get("user_context").getAsJsonObject().get("is_follower").getAsBoolean();
            }
        }
    }
}
