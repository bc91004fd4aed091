/*
 * Holds the metadata of one video pipeline and can persist it in SharedPreferences and carry it
 * between components as a Parcelable. The five-argument constructor writes title, description,
 * tags, preview id and public flag to a preferences file named after the pipeline id, and the
 * two-argument constructor reads them back. Progress and message live only in memory and in
 * parcels. Thumbnail paths go to one shared preferences file under a per-id key, so id must be set
 * before setThumbPath or getThumbPath is called.
 */
package com.zalmetor.zalmetor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class VideoPipeline implements Parcelable{
    private String id, title, description, tags, previewID, progress,
            message, thumbPath;
    private boolean isPublic;

    /**
     * Sets only the id, so the text fields stay null and isPublic stays false.
     */
    VideoPipeline(String _id){
        id = _id;
    }

    public VideoPipeline(String videoPipelineId, String title, String description, String tags, String previewID, boolean isPublic,
                         Context applicationContext){
        // Each pipeline gets its own preferences file named by its id, so two pipelines never
        // overwrite each other's title or tags.
        SharedPreferences sharedPref = applicationContext.getSharedPreferences(videoPipelineId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("title",title);
        editor.putString("description",description);
        editor.putString("tags",tags);
        editor.putString("previewID", previewID);
        editor.putBoolean("isPublic",isPublic);

        this.title = title;
        this.description = description;
        this.tags = tags;
        this.previewID = previewID;
        this.isPublic = isPublic;
        this.id = videoPipelineId;
        // commit writes synchronously, so a later two-argument constructor with the same id reads
        // these values back.
        editor.commit();
    }

    public VideoPipeline(String videoPipelineId, Context applicationContext){
        this.id = videoPipelineId;
        SharedPreferences sharedPref = applicationContext.getSharedPreferences(videoPipelineId, Context.MODE_PRIVATE);
        this.title = sharedPref.getString("title", null);
        this.description = sharedPref.getString("description",null);
        this.tags = sharedPref.getString("tags",null);
        this.previewID =sharedPref.getString("previewID",null);
        // Missing keys give null strings, but isPublic defaults to true, unlike the id-only and
        // empty constructors, which leave it false.
        this.isPublic = sharedPref.getBoolean("isPublic",true);
    }

    /**
     * Leaves every field unset; used when the caller fills the object through setters.
     */
    public VideoPipeline(){}

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getPreviewID() {
        return previewID;
    }

    public void setPreviewID(String previewID) {
        this.previewID = previewID;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean aPublic) {
        isPublic = aPublic;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public String getMessage(){
        return message;
    }

    public void setMessage(String in){
        message = in;
    }

    public void setThumbPath(String thumbPath, Context context){
        this.thumbPath = thumbPath;
        // The file name is the literal "videoPipelineId", shared by all pipelines, and entries are
        // told apart by key; for id "42" the key is "thumb42".
        SharedPreferences sharedPref = context.getSharedPreferences("videoPipelineId", Context.MODE_APPEND);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("thumb"+id,thumbPath);
        Log.d("THUMBING set", "thumb" + id + " : " + thumbPath);
        editor.commit();
    }

    public String getThumbPath(Context context){
        SharedPreferences sharedPref = context.getSharedPreferences("videoPipelineId", Context.MODE_PRIVATE);
        // Returns "" when no thumbnail was stored and overwrites the in-memory thumbPath with the
        // stored value.
        thumbPath = sharedPref.getString("thumb"+id, "");
        Log.d("THUMBING get", "thumb" +id + " : " + thumbPath);
        return thumbPath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the reads in the Parcel constructor field for field, or values
        // land in the wrong fields.
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(tags);
        dest.writeString(previewID);
        // Parcel has no boolean writer used here, so the flag travels as byte 1 or 0.
        dest.writeByte((byte) (isPublic ? 1 : 0));
        dest.writeString(progress);
        dest.writeString(message);
        dest.writeString(thumbPath);
    }

    public VideoPipeline(Parcel in){
        id = in.readString();
        title = in.readString();
        description = in.readString();
        tags = in.readString();
        previewID = in.readString();
        // Any nonzero byte is read as true.
        isPublic = in.readByte() != 0;
        progress = in.readString();
        message = in.readString();
        thumbPath = in.readString();
    }

    /**
     * Android looks up this static CREATOR field to rebuild VideoPipeline objects and arrays from
     * a Parcel.
     */
    public static final Parcelable.Creator<VideoPipeline> CREATOR =
            new Parcelable.Creator<VideoPipeline>(){
                public VideoPipeline createFromParcel(Parcel in){
                    return new VideoPipeline(in);
                }
                public VideoPipeline[] newArray(int size){
                    return new VideoPipeline[size];
                }
            };
}
