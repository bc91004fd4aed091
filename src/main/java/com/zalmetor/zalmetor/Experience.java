/*
 * Holds one experience record and fills it either from a server JSON object (Gson) or from an
 * Android Parcel. The JSON constructor copies each field; several are stored as raw JSON text
 * rather than plain strings. Any failure while reading the JSON is rethrown as the inner
 * ExperienceException, which carries the source object. writeToParcel and the Parcel constructor
 * must stay in exactly the same field order, because Parcel data has no keys. Apart from that, the
 * class is plain getters and setters over mutable fields.
 */
package com.zalmetor.zalmetor;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.JsonObject;
import com.instabug.library.Instabug;

import java.util.ArrayList;

public class Experience implements Parcelable {
    private User user;
    private String id;
    private String created_at;
    private String exp_type;
    private String start;
    private String stop;
    private String start_precision;
    private String stop_precision;
    private String title;
    private String description;
    private String pos_x;
    private String pos_y;
    private String color;
    private String permalink;
    private String nb_likes;
    private ArrayList<Comment> comments;
    /**
     * Comment count as reported by the server under comments.count; it is separate from the
     * comments list, which the JSON constructor leaves empty.
     */
    private int nb_comments;
    private String preferred_kpi;
    private String background;
    private String data;
    private String video_url;
    private String thumbnail;
    private boolean isBookmarked;
    /**
     * Only set through setKpis; neither the JSON constructor nor the Parcel code reads or writes
     * it.
     */
    private Kpi[] kpis;
    private ArrayList<String> tags;
    private boolean isPublic;
    private String share_url;
    private int nb_views;
    private int width;
    private int height;
    private boolean commented;

    /**
     * Stays false when user_context or its is_reshared key is absent.
     */
    private boolean isReshared = false;

    public String getDownload_url() {
        return download_url;
    }

    public void setDownload_url(String download_url) {
        this.download_url = download_url;
    }

    private String download_url;

    /**
     * Keys read with get() and no has() check must be present: id, created_at, title, description,
     * tags, comments, video_url, user, share_url, mp4_url and public. A missing key makes get()
     * return null, the next call throws, and the catch below wraps it.
     */
    public Experience(JsonObject exp) throws ExperienceException {
        try{
        Log.d("EXPERIENCE",exp.toString());
        this.id = exp.get("id").getAsString();
        this.created_at = exp.get("created_at").getAsString();
        // String.valueOf on a JsonElement stores its JSON text, so a string value "abc" becomes
        // "\"abc\"" with quotes, and a JSON null or missing key becomes "null"; the same holds for
        // the other String.valueOf fields below.
        this.exp_type = String.valueOf(exp.get("exp_type"));
        this.start = String.valueOf(exp.get("start"));
        this.stop = String.valueOf(exp.get("stop"));
        this.start_precision = String.valueOf(exp.get("start_precision"));
        this.stop_precision = String.valueOf(exp.get("stop_precision"));
        // A JSON null title or description becomes an empty string instead of null.
        if(!exp.get("title").isJsonNull()){
            this.title = exp.get("title").getAsString();
        }else{
            this.title = "";
        }
        if(!exp.get("description").isJsonNull()){
            this.description = exp.get("description").getAsString();
        }else{
            this.description = "";
        }


        this.tags = new ArrayList<>();
        Log.d("TAGS", "BEfore");
        // Each tag gets a "#" prefix, so ["sea","sun"] is stored as ["#sea","#sun"]; a non-array
        // value leaves the list empty.
        if(exp.get("tags").isJsonArray()){
            for(int i = 0; i < exp.get("tags").getAsJsonArray().size(); i++){
                Log.d("TAGS", "in");
                this.tags.add("#" + exp.get("tags").getAsJsonArray().get(i).getAsString());
            }
        }

        this.pos_x = String.valueOf(exp.get("pos_x"));
        this.pos_y = String.valueOf(exp.get("pos_y"));
        this.color = String.valueOf(exp.get("color"));
        this.permalink = String.valueOf(exp.get("permalink"));
        this.nb_likes = String.valueOf(exp.get("nb_likes"));

        this.comments = new ArrayList<>();
        // Only the count is taken from the comments object; when comments is not an object,
        // nb_comments keeps its default of 0.
        if(exp.get("comments").isJsonObject()){
            this.nb_comments = exp.get("comments").getAsJsonObject().get("count").getAsInt();

        }
        this.preferred_kpi = String.valueOf(exp.get("preferred_kpi"));

        this.background = String.valueOf(exp.get("background"));
        this.data = String.valueOf(exp.get("data"));
        // A JSON null leaves video_url null; the same pattern applies to download_url from mp4_url
        // below.
        if(!exp.get("video_url").isJsonNull()){
            this.video_url = exp.get("video_url").getAsString();
        }
        // thumbnail_url is the fallback when thumbnail is missing or null, and is skipped when null.
        if(exp.has("thumbnail") && !exp.get("thumbnail").isJsonNull()){
            this.thumbnail = exp.get("thumbnail").getAsString();
        }else if(exp.has("thumbnail_url") && !exp.get("thumbnail_url").isJsonNull()){
            this.thumbnail = exp.get("thumbnail_url").getAsString();
        }
        // The user object is required; User parses it with its own constructor.
        this.user = new User(exp.get("user").getAsJsonObject());
        // Without user_context, isBookmarked, commented and isReshared all keep their default of
        // false.
        if (exp.has("user_context")){
            if(exp.get("user_context").getAsJsonObject().has("is_bookmarked")){
                this.isBookmarked = exp.get("user_context").getAsJsonObject().get("is_bookmarked").getAsBoolean();
            }
            if(exp.get("user_context").getAsJsonObject().has("is_commented")){
                // is_commented is read as a number, so 1 or 3 give true and 0 gives false;
                // is_reshared below needs a value above 0.
                if(exp.get("user_context").getAsJsonObject().get("is_commented").getAsInt()>=1){
                    this.commented = true;
                }else{
                    this.commented = false;
                }
            }else{
                this.commented = false;
            }
            if(exp.get("user_context").getAsJsonObject().has("is_reshared")){
                if(exp.get("user_context").getAsJsonObject().get("is_reshared").getAsInt()>0){
                    this.isReshared = true;
                }else{
                    this.isReshared = false;
                }

            }
        }
        this.share_url = exp.get("share_url").getAsString();
        if(!exp.get("mp4_url").isJsonNull()){
            this.download_url = exp.get("mp4_url").getAsString();
        }
        // A JSON null for public counts as public (true); otherwise the boolean is used as given.
        if(exp.get("public").isJsonNull()){
            this.isPublic = true;
        }else{
            this.isPublic = exp.get("public").getAsBoolean();
        }
        if(exp.has("nb_views") && !exp.get("nb_views").isJsonNull()){
            this.nb_views = exp.get("nb_views").getAsInt();
        }
        // Both width and height must be present inside video_dimension when it is non-null;
        // otherwise they stay 0.
        if(exp.has("video_dimension") && !exp.get("video_dimension").isJsonNull()){
            this.width = exp.get("video_dimension").getAsJsonObject().get("width").getAsInt();
            this.height = exp.get("video_dimension").getAsJsonObject().get("height").getAsInt();
        }

        } catch (Exception e){
            // Every exception from the block above, including a NullPointerException from a
            // missing key, is wrapped along with the whole source JSON.
            throw new ExperienceException(e, exp);
        }

    }
    /**
     * Non-static inner class, so each instance holds a reference to an Experience instance.
     */
    public class ExperienceException extends Exception{
        Exception e;
        private final JsonObject json;

        ExperienceException(Exception e, JsonObject json){
            this.e = e;
            this.json = json;
        }
        /**
         * Overrides the usual behaviour: it logs the offending JSON, prints the wrapped cause's
         * trace and reports that cause to Instabug under the "Experience" label.
         */
        public void printStackTrace(){
            Log.d("Catched exception on :", json.toString());
            e.printStackTrace();

            Instabug.reportException(e,"Experience");

        }
    }

    /**
     * Reads fields in the same order writeToParcel writes them; changing one side without the
     * other shifts every later field.
     */
    public Experience(Parcel in) {
        user = in.readParcelable(User.class.getClassLoader());
        id = in.readString();
        created_at = in.readString();
        exp_type = in.readString();
        start = in.readString();
        stop = in.readString();
        start_precision = in.readString();
        stop_precision = in.readString();
        title = in.readString();
        description = in.readString();
        tags = new ArrayList<String>();
        // Replaces the list created just above with whatever readArrayList returns for the list
        // written by writeList.
        tags = in.readArrayList(null);
        Log.d("TAGS", "BEfore");
        pos_x = in.readString();
        pos_y = in.readString();
        color = in.readString();
        permalink = in.readString();
        nb_likes = in.readString();
        comments = new ArrayList<Comment>();
        // Fills the fresh list using Comment.CREATOR, matching writeTypedList on the write side.
        in.readTypedList(comments, Comment.CREATOR);
        nb_comments = in.readInt();
        preferred_kpi = in.readString();
        background = in.readString();
        data = in.readString();
        video_url = in.readString();
        thumbnail = in.readString();
        // Booleans travel as the strings "true" or "false" and are compared back with
        // equals("true").
        isBookmarked = in.readString().equals("true");
        commented = in.readString().equals("true");
        share_url = in.readString();
        nb_views = in.readInt();
        width = in.readInt();
        height = in.readInt();
        // A one-element array is needed because readBooleanArray fills an array of the length that
        // writeBooleanArray wrote, here 1.
        boolean[] reshared = new boolean[1];
        in.readBooleanArray(reshared);
        isReshared = reshared[0];
        isPublic = in.readString().equals("true");
        download_url = in.readString();
    }



    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getExp_type() {
        return exp_type;
    }

    public void setExp_type(String exp_type) {
        this.exp_type = exp_type;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getStop() {
        return stop;
    }

    public void setStop(String stop) {
        this.stop = stop;
    }

    public String getStart_precision() {
        return start_precision;
    }

    public void setStart_precision(String start_precision) {
        this.start_precision = start_precision;
    }

    public String getStop_precision() {
        return stop_precision;
    }

    public void setStop_precision(String stop_precision) {
        this.stop_precision = stop_precision;
    }

    public Kpi[] getKpis() {
        return kpis;
    }

    public void setKpis(Kpi[] kpis) {
        this.kpis = kpis;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPos_x() {
        return pos_x;
    }

    public void setPos_x(String pos_x) {
        this.pos_x = pos_x;
    }

    public String getPos_y() {
        return pos_y;
    }

    public void setPos_y(String pos_y) {
        this.pos_y = pos_y;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getPermalink() {
        return permalink;
    }

    public void setPermalink(String permalink) {
        this.permalink = permalink;
    }

    public String getNb_likes() {
        return nb_likes;
    }

    public void setNb_likes(String nb_likes) {
        this.nb_likes = nb_likes;
    }

    /**
     * After JSON construction this list is empty; only setComments or a Parcel round trip can fill
     * it.
     */
    public ArrayList<Comment> getComments() {
        return comments;
    }

    public void setComments(ArrayList<Comment> comments) {
        this.comments = comments;
    }

    public int getNb_comments() {
        return nb_comments;
    }

    public void setNb_comments(int nb_comments) {
        this.nb_comments = nb_comments;
    }

    public String getPreferred_kpi() {
        return preferred_kpi;
    }

    public void setPreferred_kpi(String preferred_kpi) {
        this.preferred_kpi = preferred_kpi;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getVideo_url() {
        return video_url;
    }

    public void setVideo_url(String video_url) {
        this.video_url = video_url;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }

    public void setBookmarked(boolean bookmarked) {
        isBookmarked = bookmarked;
    }

    public boolean isBookmarked() {

        return isBookmarked;
    }

    public String getShare_url() {
        return share_url;
    }

    public void setShare_url(String share_url) {
        this.share_url = share_url;
    }

    /**
     * Android uses this static field to rebuild instances; createFromParcel delegates to the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<Experience> CREATOR = new Parcelable.Creator<Experience>() {
        @Override
        public Experience createFromParcel(Parcel in) {
            return new Experience(in);
        }

        @Override
        public Experience[] newArray(int size) {
            return new Experience[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(user, flags);
        dest.writeString(id);
        dest.writeString(created_at);
        dest.writeString(exp_type);
        dest.writeString(start);
        dest.writeString(stop);
        dest.writeString(start_precision);
        dest.writeString(stop_precision);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeList(tags);
        dest.writeString(pos_x);
        dest.writeString(pos_y);
        dest.writeString(color);
        dest.writeString(permalink);
        dest.writeString(nb_likes);
        dest.writeTypedList(comments);
        dest.writeInt(nb_comments);
        dest.writeString(preferred_kpi);
        dest.writeString(background);
        dest.writeString(data);
        dest.writeString(video_url);
        dest.writeString(thumbnail);
        // String.valueOf gives "true" or "false", which the reader turns back into a boolean.
        dest.writeString(String.valueOf(isBookmarked));
        dest.writeString(String.valueOf(commented));
        dest.writeString(share_url);
        dest.writeInt(nb_views);
        dest.writeInt(width);
        dest.writeInt(height);
        // Wrapped in a one-element array to match readBooleanArray with a length-1 array on the
        // read side.
        dest.writeBooleanArray(new boolean[] {this.isReshared});
        dest.writeString(String.valueOf(isPublic));
        dest.writeString(download_url);

    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean aPublic) {
        isPublic = aPublic;
    }

    public int getNb_views() {
        return nb_views;
    }

    public void setNb_views(int nb_views) {
        this.nb_views = nb_views;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public boolean isReshared() {
        return isReshared;
    }

    public boolean isCommented() {
        return commented;
    }

    public void setCommented(boolean commented) {
        this.commented = commented;
    }
    public void setReshared(boolean reshared) {
        isReshared = reshared;
    }
}
