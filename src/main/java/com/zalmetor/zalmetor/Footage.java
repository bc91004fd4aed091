/*
 * Models one media item from local storage, Google Drive, Dropbox, a JSON library entry or a
 * "GOPRO" camera URL pair, with a time in milliseconds (moment), audio and climax flags, and
 * references to the list views that display it. Its state can be passed between Android components
 * as a Parcel, and a few HD fields can be saved to and restored from SharedPreferences keyed by
 * rushId. trim and trimShorten use mp4parser to cut the source MP4 around moment, snapping both
 * cuts to sync samples of the first track that has them. They write the cut to the cache directory
 * and record where moment falls inside it, as shortenFile/shortenMoment or HDFile/HDMoment. Worker
 * threads and a Future can be attached so killProcessingThread can stop them.
 */
package com.zalmetor.zalmetor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.Container;
import com.dropbox.core.DbxDownloader;
import com.dropbox.core.v2.files.FileMetadata;
import com.google.api.services.drive.model.File;
import com.google.gson.JsonObject;
import com.googlecode.mp4parser.FileDataSourceViaHeapImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Parcelable through the Parcel constructor, writeToParcel and CREATOR, and Cloneable so that
 * clone can call super.clone.
 */
public class Footage implements Parcelable, Cloneable {
    private Integer id;
    private String path;
    protected String type;
    /**
     * A time in milliseconds into the source: trim and trimShorten divide it by 1000 to get
     * seconds, and getDuration/setDuration read and write it. The placeholder constructors set it
     * to -1 or -2.
     */
    private int moment;
    private String rushId;
    private boolean audiOn;
    private boolean climax;
    private boolean toEdit;
    private int color;
    /**
     * View references set by the list code; setAudiOn, setClimax, deleteMarker and similar methods
     * change them directly. They are not parcelled, and clone shares them with the copy.
     */
    private ImageView audioIcon;
    private ImageView climaxIcon;
    private View toEditIcon;
    private String shortenFile;
    private String transcodeFile;
    /**
     * Position of moment in ms inside shortenFile after trim; equals moment when the clip was
     * copied whole.
     */
    private double shortenMoment;
    private Bitmap selectedMomentImage;
    private String driveFileID;
    private String driveToken;
    private String driveDuration;
    private String driveURL;
    private TextView editText;
    private MediaMetadataRetriever mediaMetadataRetriever;
    private DbxDownloader<FileMetadata> dropboxFilemetadata;
    private String dropboxPath;
    private String dropboxId;
    public String goproThumbnailUrl;
    public String goproVideoUrl;
    public String goproFilename;
    public String goproSSID;
    /**
     * Position of moment in ms inside HDFile after trimShorten; also saved to and restored from
     * SharedPreferences as an int.
     */
    private double HDMoment;
    private String HDFile;
    private String libID;
    private String libSD;
    private String libHD;
    private String libThumbnail;

    /**
     * Source length in ms; trim and trimShorten only cut when it exceeds 12000 and otherwise reuse
     * the whole clip.
     */
    private long totalTimeInMillisec;
    private String thumbPath;
    private long size;
    /**
     * Starts true and only setHasHD changes it; a Parcel round trip also leaves it true, because
     * the field initializer runs in that constructor too.
     */
    private boolean hasHD = true;
    /**
     * Work tied to this footage; killProcessingThread stops whichever of the thread, daemon and
     * Future is set.
     */
    private Thread processingThread;
    private Thread transcoderDeamon;
    private boolean isTranscoded = false;
    private double transcodeProgress;
    private boolean trimmed = false;
    private Future<Void> transcoder;

    /**
     * Dummy constructor to remember the place of a dragged element
     *
     * @param _color color of the thumbnail
     */
    public Footage(int _color) {
        // Drag placeholder marked by id -1; type stays null, so isAudiOn must not be called on it.
        id = -1;
        moment = -1;
        audiOn = true;
        climax = false;
        toEdit = false;
        color = _color;
    }

    /**
     * Placeholder constructor with a given id
     *
     * @param _color color of the thumbnail
     * @param id     id of the placeholder
     */
    public Footage(int _color, int id) {
        // moment -2 tells this placeholder apart from the drag placeholder's -1, and the id is
        // supplied by the caller.
        this.id = id;
        moment = -2;
        audiOn = true;
        climax = false;
        toEdit = false;
        color = _color;
    }

    /**
     * Default constructor
     *
     * @param _id   unique id
     * @param _path footage path
     * @param _type type
     */
    public Footage(int _id, String _path, String _type, Context context) {
        // The Context argument is not used; color stays 0, so getRectangle returns the plain
        // rectangle.
        id = _id;
        path = _path;
        type = _type;
        moment = -1;
        audiOn = true;
        climax = false;
        toEdit = false;
    }

    /**
     * Google drive constructor
     *
     * @param footageId id
     * @param filePath  path
     * @param content   type
     * @param duration  duration
     * @param url       url
     * @param fileId    file id
     */
    public Footage(int footageId, String filePath, String content, String duration, String url, String fileId) {
        // Only identifiers and Drive metadata are set: moment stays 0 and audiOn false here,
        // unlike the default constructor.
        id = footageId;
        type = content;
        path = filePath;
        driveDuration = duration;
        driveURL = url;
        driveFileID = fileId;
    }

    /**
     * Dropbox constructor
     *
     * @param content    type
     * @param _path      path
     * @param _thumbnail file
     */
    public Footage(String content, String _path, String _thumbnail, DbxDownloader<FileMetadata> filemetadata) {
        // id is always 4 for this source; path holds the thumbnail and dropboxPath the remote
        // file. getResult must return metadata, because its id is read at once.
        id = 4;
        type = content;
        dropboxPath = _path;
        path = _thumbnail;
        dropboxFilemetadata = filemetadata;
        dropboxId = filemetadata.getResult().getId();
    }

    /**
     * Google drive file constructor
     *
     * @param file   file
     * @param _type  type
     */
    public Footage(File file, String _type) {
        // The Drive file id is parsed as a decimal int, so a non-numeric id throws
        // NumberFormatException; path takes the thumbnail link.
        id = Integer.valueOf(file.getId());
        path = file.getThumbnailLink();
        type = _type;
        moment = -1;
        audiOn = true;
        climax = false;
        toEdit = false;
    }


    /**
     * LIBRARY constructor
     *
     * @param content  file content
     */
    public Footage(JsonObject content) {
        // All four keys must be present, since JsonObject.get returns null for a missing member
        // and getAsString would then throw. path mirrors libID and id is fixed at 5.
        libID = content.get("id").getAsString();
        libSD = content.get("sd").getAsString();
        libHD = content.get("hd").getAsString();
        libThumbnail = content.get("thumbnail").getAsString();
        type = "RUSH_LIBRARY";
        path = libID;
        id = 5;
        audiOn = true;
        climax = false;
    }

    /**
     * Constructor that only sets the type
     *
     * @param footageType type
     */
    public Footage(String footageType) {
        // Only type is set; id stays null, so writeToParcel, which unboxes id, cannot run on such
        // an object until setId is called.
        type = footageType;
    }

    /**
     * GOPRO constructor
     *
     * @param _thumbnailUrl url
     * @param _videoUrl     url
     */
    public Footage(String _thumbnailUrl, String _videoUrl, String _filename, String ssid) {
        // id is fixed at 10 and path takes the file name, so code that builds names from path,
        // such as setSelectedMomentImage, uses the file name.
        goproThumbnailUrl = _thumbnailUrl;
        goproVideoUrl = _videoUrl;
        goproFilename = _filename;
        type = "GOPRO";
        id = 10;
        path = goproFilename;
        goproSSID = ssid;
    }

    public Footage(Context context, String rushId) {
        // Restores what saveToSharedMemory wrote to the preferences file named after rushId.
        // hdmoment comes back as a whole number because it was stored as an int, and as 0 when
        // absent; id stays null.
        SharedPreferences sharedPref = context.getSharedPreferences(rushId, Context.MODE_PRIVATE);
        HDMoment = (double) sharedPref.getInt("hdmoment", 0);
        HDFile = sharedPref.getString("hdfile", null);
        goproSSID = sharedPref.getString("gopro_SSID", null);
        this.rushId = rushId;
    }

    /**
     * Gets the id of the footage
     *
     * @return id of the footage
     */
    public Integer getId() {
        return id;
    }

    /**
     * Sets the id of the footage
     *
     * @param id of the footage
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Gets the path of the footage
     *
     * @return path of the footage
     */
    public String getPath() {
        return path;
    }

    /**
     * Sets the path of the footage
     *
     * @param path of the footage
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Gets the type of the footage
     *
     * @return type of the footage
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the type of the footage
     *
     * @param type of the footage
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Gets the duration of the footage
     *
     * @return duration of the footage
     */
    public int getDuration() {
        return moment;
    }

    /**
     * Sets the duration of the footage
     *
     * @param duration of the footage
     */
    public void setDuration(int duration) {
        moment = duration;
    }

    /**
     * Gets the rushId
     *
     * @return rushId
     */
    public String getRushId() {
        return rushId;
    }

    /**
     * Sets the rushId of the footage
     *
     * @param rushId of the footage
     */
    public void setRushId(String rushId) {
        this.rushId = rushId;
    }

    /**
     * Gets true if we have to use the audio of the footage, false otherwise
     *
     * @return true if we have to use the audio of the footage, false otherwise
     */
    public boolean isAudiOn() {
        // A PICTURE never contributes audio, whatever audiOn holds; type must be non-null or
        // equals throws.
        return type.equals("PICTURE") ? false : audiOn;
    }

    /**
     * Sets true if we have to use the audio of the footage, false otherwise
     *
     * @param audiOn true if we have to use the audio of the footage, false otherwise
     */
    public void setAudiOn(boolean audiOn) {
        this.audiOn = audiOn;
        // setEditText and setAudioIcon must have been called first. The audio icon is shown when
        // audio is off, so it marks muted footage; the edit text is hidden on every change.
        editText.setVisibility(View.GONE);
        if (this.audiOn) {
            audioIcon.setVisibility(View.GONE);
        } else {
            audioIcon.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Gets true if it is a climax in the footage, false otherwise
     *
     * @return true if it is a climax in the footage, false otherwise
     */
    public boolean isClimax() {
        return climax;
    }

    /**
     * Sets true if it is a climax in the footage, false otherwise
     *
     * @param climax true if it is a climax in the footage, false otherwise
     */
    public void setClimax(boolean climax) {
        this.climax = climax;
        // Needs setEditText and setClimaxIcon first; unlike the audio icon, this icon is visible
        // when the flag is true.
        editText.setVisibility(View.GONE);
        if (this.climax) {
            climaxIcon.setVisibility(View.VISIBLE);
        } else {
            climaxIcon.setVisibility(View.GONE);
        }

    }

    /**
     * Gets true if footage needs to be edited, false otherwise
     *
     * @return true if footage needs to be edited, false otherwise
     */
    public boolean isToEdit() {
        return toEdit;
    }

    /**
     * Sets true if footage needs to be edited, false otherwise
     *
     * @param toEdit true if footage needs to be edited, false otherwise
     */
    public void setToEdit(boolean toEdit) {
        // Only the flag changes; toEditIcon is left as it is, and toEdit is not parcelled.
        Log.d("SET", String.valueOf(toEdit));
        this.toEdit = toEdit;
    }

    /**
     * Get the color ID
     *
     * @return color ID
     */
    public int getColor() {
        return color;
    }

    /**
     * Get the audio ImageView
     *
     * @return ImageView
     */
    public ImageView getAudioIcon() {
        return audioIcon;
    }

    /**
     * Set the audio ImageView
     *
     * @param audioIcon ImageView
     */
    public void setAudioIcon(ImageView audioIcon) {
        this.audioIcon = audioIcon;
    }

    /**
     * Get the climax ImageView
     *
     * @return ImageView
     */
    public ImageView getClimaxIcon() {
        return climaxIcon;
    }

    /**
     * Set the climax ImageView
     *
     * @param climaxIcon ImageView
     */
    public void setClimaxIcon(ImageView climaxIcon) {
        this.climaxIcon = climaxIcon;
    }

    /**
     * Get the to-edit View
     *
     * @return View
     */
    public View getToEditIcon() {
        return toEditIcon;
    }

    /**
     * Set the to-edit View
     *
     * @param toEditIcon View
     */
    public void setToEditIcon(View toEditIcon) {
        this.toEditIcon = toEditIcon;
    }

    /**
     * Set colorId
     *
     * @param color int
     */
    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Null until trim, preparePhoto or setShortenFile fills it.
     */
    public String getShortenFile() {
        return shortenFile;
    }

    public void setShortenFile(String shortenFile) {
        this.shortenFile = shortenFile;
    }

    public int getRectangle() {
        // Maps five known color values to their rectangle drawables. Any other value, including
        // the 0 left by constructors that do not set color, yields the plain rectangle.
        int rectangle;
        switch (color) {
            case R.color.maya_blue:
                rectangle = R.drawable.rectangle_maya_blue;
                break;
            case R.color.medium_turquoise:
                rectangle = R.drawable.rectangle_turquoise;
                break;
            case R.color.dark_pastel_purple:
                rectangle = R.drawable.rectangle_pastel_purple;
                break;
            case R.color.toolbox:
                rectangle = R.drawable.rectangle_toolbox;
                break;
            case R.color.rich_lilac:
                rectangle = R.drawable.rectangle_lilac;
                break;
            default:
                rectangle = R.drawable.rectangle;
        }
        return rectangle;
    }

    /**
     * The five colored rectangle drawables, in a different order from the switch in getRectangle;
     * the plain rectangle is not in the array.
     */
    public static int[] rectangle = {R.drawable.rectangle_turquoise,
            R.drawable.rectangle_maya_blue,
            R.drawable.rectangle_toolbox,
            R.drawable.rectangle_pastel_purple,
            R.drawable.rectangle_lilac};


    @Override
    public Object clone() {
        // Shallow copy by Object.clone: views, bitmap, threads and the Future are shared with the
        // original. Because the class is Cloneable the catch is not reached in practice; if it
        // were, null would be returned.
        Object o = null;
        try {
            o = super.clone();
        } catch (CloneNotSupportedException e) {

        }
        return o;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Constructor from Parcel, reads back fields IN THE ORDER they were written
     */
    public Footage(Parcel in) {
        // One-element array reused for both flags; readBooleanArray needs the array length to
        // match the length written, which is 1 for each flag. Fields that writeToParcel does not
        // write (toEdit, size, dropboxPath, the views, threads and Future) come back at their
        // field defaults.
        boolean[] checks = new boolean[1];
        id = in.readInt();
        path = in.readString();
        type = in.readString();
        moment = in.readInt();
        rushId = in.readString();
        in.readBooleanArray(checks);
        audiOn = checks[0];
        in.readBooleanArray(checks);
        climax = checks[0];
        color = in.readInt();
        shortenFile = in.readString();
        transcodeFile = in.readString();
        shortenMoment = in.readDouble();

        driveToken = in.readString();
        driveDuration = in.readString();
        driveFileID = in.readString();
        driveURL = in.readString();

        dropboxId = in.readString();

        goproFilename = in.readString();
        goproVideoUrl = in.readString();
        goproThumbnailUrl = in.readString();
        goproSSID = in.readString();

        HDFile = in.readString();
        HDMoment = in.readDouble();

        libThumbnail = in.readString();
        libHD = in.readString();
        libSD = in.readString();
        libID = in.readString();
        totalTimeInMillisec = in.readLong();
        thumbPath = in.readString();


    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeInt unboxes id, so id must be non-null. The order of these writes is the contract
        // the Parcel constructor reads back, so any field added here must be read at the same
        // position there.
        dest.writeInt(id);
        dest.writeString(path);
        dest.writeString(type);
        dest.writeInt(moment);
        dest.writeString(rushId);
        // Booleans are written as one-element arrays to match the readBooleanArray calls in the
        // Parcel constructor.
        dest.writeBooleanArray(new boolean[]{audiOn});
        dest.writeBooleanArray(new boolean[]{climax});
        dest.writeInt(color);
        dest.writeString(shortenFile);
        dest.writeString(transcodeFile);
        dest.writeDouble(shortenMoment);

        dest.writeString(driveToken);
        dest.writeString(driveDuration);
        dest.writeString(driveFileID);
        dest.writeString(driveURL);
        dest.writeString(dropboxId);

        dest.writeString(goproFilename);
        dest.writeString(goproVideoUrl);
        dest.writeString(goproThumbnailUrl);
        dest.writeString(goproSSID);

        dest.writeString(HDFile);
        dest.writeDouble(HDMoment);

        dest.writeString(libThumbnail);
        dest.writeString(libHD);
        dest.writeString(libSD);
        dest.writeString(libID);
        dest.writeLong(totalTimeInMillisec);
        dest.writeString(thumbPath);

    }

    public static final Creator<Footage> CREATOR
            = new Creator<Footage>() {
        @Override
        public Footage createFromParcel(Parcel in) {
            // Delegates to the Parcel constructor, which reads in writeToParcel's order.
            return new Footage(in);
        }

        @Override
        public Footage[] newArray(int size) {
            return new Footage[size];
        }
    };

    /**
     * Cuts the source MP4 around moment, keeping startInterval ms before and endInterval ms after
     * it, widened to sync samples, into the cache file tmp_<moment>.mp4. shortenFile and
     * shortenMoment then describe the cut. Clips of 12 s or less are copied whole instead.
     */
    public void trim(Context activity, int startInterval, int endInterval) {
        if (totalTimeInMillisec > 12000) {
            Log.d("TRIM_PATH", path);

            // Integer division truncates each term to whole seconds before subtracting. Example:
            // moment 15500, startInterval 3000 and endInterval 2000 give 15-3=12 and 15+2=17.
            double startTime1 = moment / 1000 - startInterval / 1000;
            double endTime1 = moment / 1000 + endInterval / 1000;
            // A moment near the beginning can give a negative start, which is clamped to 0.
            if (startTime1 < 0)
                startTime1 = 0;

            boolean timeCorrected = false;

            java.io.File inFile = new java.io.File(path);
            try {
                Movie movie = new Movie();
                List<Track> tracks = new ArrayList<>();

                if (type.equals("VIDEO")) {
                    movie = MovieCreator.build(new FileDataSourceViaHeapImpl(path));
                    tracks = movie.getTracks();
                } else if (type.equals("GOPRO")) {
                }

                // The movie's tracks are cleared and re-added in cropped form below; the originals
                // are still held in tracks.
                movie.setTracks(new LinkedList<Track>());
                for (Track track : tracks) {
                    // Only the first track with sync samples moves the cuts: the start moves back
                    // to a sync sample at or before it, and the end moves forward to the next sync
                    // after it. Every track is then cut at those same times. Example: sync samples
                    // at 0, 10 and 20 s turn 12..17 into 10..20.
                    if (track.getSyncSamples() != null && track.getSyncSamples().length > 0 && !timeCorrected) {
                        startTime1 = correctTimeToSyncSample(track, startTime1, false);
                        endTime1 = correctTimeToSyncSample(track, endTime1, true);
                        timeCorrected = true;
                    }
                }

                for (Track track : tracks) {
                    long currentSample = 0, startSample1 = -1, endSample1 = -1;
                    double currentTime = 0, lastTime = -1;
                    for (int i = 0; i < track.getSampleDurations().length; i++) {
                        long delta = track.getSampleDurations()[i];
                        // For each cut time, the track's last sample that starts at or before it
                        // becomes the index. The currentTime > lastTime test skips a sample that
                        // starts at the same time as the one before it, keeping the first of them.
                        if (currentTime > lastTime && currentTime <= startTime1) {
                            startSample1 = currentSample;
                        }
                        if (currentTime > lastTime && currentTime <= endTime1) {
                            endSample1 = currentSample;
                        }
                        lastTime = currentTime;
                        // Sample durations are in track timescale units, so dividing by the
                        // timescale gives seconds.
                        currentTime += (double) delta / track.getTrackMetaData().getTimescale();
                        currentSample++;
                    }
                    // A track whose end index is still -1 or 0 has no sample past its first one at
                    // or before the end time, and it is left out of the output.
                    if (endSample1 > 0) {
                        movie.addTrack(new AppendTrack(new CroppedTrack(track, startSample1, endSample1)));
                    }
                }
                DefaultMp4Builder builder = new DefaultMp4Builder();
                Container out = builder.build(movie);
                java.io.File file = new java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath() + "/TEMP_ZALMETOR");
                Log.d("CREATEDIRECTORY", String.valueOf(file.mkdir()));
                // The cut always goes to the app cache as tmp_<moment>.mp4, and shortenFile points
                // at it.
                file = new java.io.File(activity.getCacheDir(), "tmp_" + moment + ".mp4");
                shortenFile = file.getPath();
                file.createNewFile();

                FileOutputStream fos = new FileOutputStream(file);
                FileChannel fc = fos.getChannel();
                // trimmed is set here, before the container is written.
                trimmed = true;

                try {
                    out.writeContainer(fc);
                } catch (IllegalArgumentException e) {
                    doWithFFMPEG(activity,path, Double.toString(startTime1), Double.toString(endTime1), shortenFile);
                    e.printStackTrace();
                }


                fc.close();
                fos.close();

                // Converts the cut start back to ms to place moment inside the cut file. Example:
                // moment 15500 with the start snapped to 10 s gives shortenMoment 5500.
                if (startTime1 != 0) {
                    shortenMoment = moment - 1000.0 * startTime1;
                } else {
                    shortenMoment = moment;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                // Short clips are copied whole to the same cache name, so later steps find a file
                // in shortenFile either way, and the moment keeps its offset.
                java.io.File file = new java.io.File(activity.getCacheDir(), "tmp_" + moment + ".mp4");
                shortenFile = file.getPath();
                file.createNewFile();
                copy(new java.io.File(path), file);
                shortenMoment = moment;
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Copies src to dst in 1 KB chunks until read returns -1 at end of stream; FileOutputStream
     * truncates an existing dst first.
     */
    public void copy(java.io.File src, java.io.File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    private void doWithFFMPEG(Context context, String videoFile, String startTime, String endTime, String finalFile) {
    }

    /**
     * Like trim, but both offsets are added to moment, so a start before the moment needs a
     * negative startTime. The result goes to HDFile and HDMoment in the cache. Clips of 12 s or
     * less keep the source path and moment.
     */
    public void trimShorten(Context context, float startTime, float end) {
        if (totalTimeInMillisec > 12000) {
            // moment/1000 is integer division but startTime/1000 is float division, so only the
            // moment is truncated. Example: moment 15500, startTime -3500 and end 2000 give
            // 15-3.5=11.5 and 15+2=17.
            double startTime1 = moment / 1000 + startTime / 1000;
            double endTime1 = moment / 1000 + end / 1000;
            if (startTime1 < 0)
                startTime1 = 0;
            try {
                Movie movie = MovieCreator.build(new FileDataSourceViaHeapImpl(path));
                List<Track> tracks = movie.getTracks();
                for (Track track : tracks) {

                    // Only logs the sample description box types; nothing is changed.
                    List<Box> boxes = track.getSampleDescriptionBox().getBoxes();
                    for (Box box : boxes) {

                        Log.d("BOX", box.getType());

                    }
                }
                movie.setTracks(new LinkedList<Track>());
                for (Track track : tracks) {
                    Log.d("track", String.valueOf(track.getDuration()));
                }

                boolean timeCorrected = false;
                for (Track track : tracks) {
                    Log.d("track 1", String.valueOf(track.getDuration()));
                    // Same snapping as in trim: the first track with sync samples sets both cut
                    // times for every track.
                    if (track.getSyncSamples() != null && track.getSyncSamples().length > 0 && !timeCorrected) {
                        Log.d("TRIMBEFORE", startTime1 + " " + endTime1);
                        startTime1 = correctTimeToSyncSample(track, startTime1, false);
                        endTime1 = correctTimeToSyncSample(track, endTime1, true);
                        Log.d("TRIMAFTER", startTime1 + " " + endTime1);
                        timeCorrected = true;
                    }
                }

                for (Track track : tracks) {
                    long currentSample = 0, startSample1 = -1, endSample1 = -1;
                    double currentTime = 0, lastTime = -1;
                    for (int i = 0; i < track.getSampleDurations().length; i++) {
                        long delta = track.getSampleDurations()[i];
                        if (currentTime > lastTime && currentTime <= startTime1) {
                            startSample1 = currentSample;
                        }
                        if (currentTime > lastTime && currentTime <= endTime1) {
                            endSample1 = currentSample;
                        }
                        lastTime = currentTime;
                        currentTime += (double) delta / track.getTrackMetaData().getTimescale();
                        currentSample++;
                    }
                    if (endSample1 > 0) {
                        movie.addTrack(new AppendTrack(new CroppedTrack(track, startSample1, endSample1)));
                    }
                }
                long start1 = System.currentTimeMillis();
                DefaultMp4Builder builder = new DefaultMp4Builder();
                Container out = builder.build(movie);
                long start2 = System.currentTimeMillis();
                // The name is built from rushId and the current shortenMoment, which is a double,
                // giving for example tmpBIS<rushId>_5500.0.mp4.
                java.io.File file = new java.io.File(context.getCacheDir(), "tmpBIS" + rushId + "_" + shortenMoment + ".mp4");
                List<Box> boxes = out.getBoxes();
                for (Box box : boxes) {

                    Log.d("BOX", box.getType());

                }
                HDFile = file.getPath();
                file.createNewFile();

                FileOutputStream fos = new FileOutputStream(file);
                FileChannel fc = fos.getChannel();
                out.writeContainer(fc);

                fc.close();
                fos.close();

                long start3 = System.currentTimeMillis();
                // Build and write timings go to standard error, apart from Log.
                System.err.println("Building IsoFile took : " + (start2 - start1) + "ms");
                System.err.println("Writing IsoFile took  : " + (start3 - start2) + "ms");
                Log.d("DEBUGSTARTIME", "moment" + HDMoment + "+" + 1000.0 * startTime1);

                if (startTime1 != 0) {
                    // Same conversion as in trim: the position of moment in ms inside HDFile.
                    HDMoment = moment - 1000.0 * startTime1;
                } else {
                    HDMoment = moment;
                }
                Log.d("DEBUGSTARTIME", "result" + HDMoment);
                Log.d("STARTTIME", String.valueOf(HDMoment));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // No cut: the HD file is the source itself and the moment is unchanged.
            HDMoment = moment;
            HDFile = path;
        }
    }

    /**
     * Maps a cut time in seconds to a sync-sample time. It builds the start time of every sync
     * sample, then returns the first one strictly after cutHere when next is true, or the one
     * before that (0 if none is earlier) when next is false. Past the last sync sample, both cases
     * return the last one. Example with sync times 0, 10 and 20: cutHere 10 gives 20 for next and
     * 10 otherwise.
     */
    private static double correctTimeToSyncSample(Track track, double cutHere, boolean next) {
        double[] timeOfSyncSamples = new double[track.getSyncSamples().length];
        long currentSample = 0;
        double currentTime = 0;
        for (int i = 0; i < track.getSampleDurations().length; i++) {
            long delta = track.getSampleDurations()[i];

            // binarySearch needs the sync sample numbers sorted ascending. Each hit stores the
            // time at that sync sample's index, so the times array comes out in the same order.
            if (Arrays.binarySearch(track.getSyncSamples(), currentSample + 1) >= 0) {
                // samples always start with 1 but we start with zero therefore +1
                timeOfSyncSamples[Arrays.binarySearch(track.getSyncSamples(), currentSample + 1)] = currentTime;
            }
            currentTime += (double) delta / (double) track.getTrackMetaData().getTimescale();
            currentSample++;

        }
        double previous = 0;
        for (double timeOfSyncSample : timeOfSyncSamples) {
            if (timeOfSyncSample > cutHere) {
                if (next) {
                    return timeOfSyncSample;
                } else {
                    return previous;
                }
            }
            previous = timeOfSyncSample;
        }
        // Reached when no sync sample comes after cutHere; both callers shown check that the track
        // has sync samples, so the array is not empty here.
        return timeOfSyncSamples[timeOfSyncSamples.length - 1];
    }

    public void setTranscodeFile(String transcodeFile) {
        this.transcodeFile = transcodeFile;
    }

    public String getTranscodeFile() {
        return transcodeFile;
    }

    public double getShortenMoment() {
        return shortenMoment;
    }

    public void setShortenMoment(double shortenMoment) {
        this.shortenMoment = shortenMoment;
    }

    public String getHDFile() {
        return HDFile;
    }

    public void setHDFile(String HDFile) {
        this.HDFile = HDFile;
    }

    public double getHDMoment() {
        return HDMoment;
    }

    public void setHDMoment(double HDMoment) {
        this.HDMoment = HDMoment;
    }

    /**
     * Photos need no cutting: every file field points at the original path and all moments are 0.
     */
    public void preparePhoto() {
        transcodeFile = path;
        shortenFile = path;
        HDFile = path;
        moment = 0;
        HDMoment = moment;
        shortenMoment = 0;
        thumbPath = path;
    }

    /**
     * Must follow a trim that set shortenFile and shortenMoment: the cut file is reused as both
     * the transcode and the HD file.
     */
    public void prepareGOPRO() {
        transcodeFile = shortenFile;
        HDFile = shortenFile;
        HDMoment = shortenMoment;
    }

    private int markerNumber;

    public void setMarkerNumber(int markerNumber) {
        this.markerNumber = markerNumber;
    }

    public int getMarkerNumber() {
        return markerNumber;
    }

    private TextView marker;
    private View gradient;

    public void addMarker(TextView pin, View grad) {
        gradient = grad;
        marker = pin;
    }

    public TextView getMarker() {
        return marker;
    }

    /**
     * addMarker must have run first, since both views are dereferenced.
     */
    public void deleteMarker() {
        marker.setVisibility(View.GONE);
        gradient.setVisibility(View.GONE);
    }

    public void setMarkerText(int markerText) {
        marker.setText(String.valueOf(markerText));
    }

    public View getGradient() {
        return gradient;
    }

    private FootageAdapter.ViewHolder holder;

    public void setHolder(FootageAdapter.ViewHolder holder) {
        this.holder = holder;
    }

    public FootageAdapter.ViewHolder getHolder() {
        return holder;
    }

    /**
     * Persists HDMoment (cast to int, dropping the fraction, so 4321.7 becomes 4321), HDFile and
     * goproSSID under the keys the Context constructor reads; commit writes synchronously.
     */
    public void saveToSharedMemory(Context context, String rushId) {
        Log.d("HDFILE", "GOPRO save to shared memory :" + getHDFile());

        SharedPreferences sharedPref = context.getSharedPreferences(
                rushId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("hdmoment", (int) HDMoment);
        editor.putString("hdfile", HDFile);
        editor.putString("gopro_SSID", goproSSID);
        editor.commit();
    }

    private TextView label;

    public void setLabel(TextView label) {
        this.label = label;
    }

    public TextView getLabel() {
        return label;
    }

    public void setSelectedMomentImage(Bitmap selectedMomentImage, Activity activity) {
        this.selectedMomentImage = selectedMomentImage;
        // The cache name comes from path with slashes removed and, when it ends in .mp4, .mp4
        // turned into .png. Example: /sdcard/DCIM/a.mp4 becomes sdcardDCIMa.png.
        String filename = path.replace("/", "");
        if (filename.endsWith(".mp4")) {
            filename = filename.replace(".mp4", ".png");
        }
        FileOutputStream out = null;

        java.io.File dest = new java.io.File(activity.getCacheDir(), filename);
        // thumbPath is set before the write, so it names the file even when compress or the stream
        // throws; errors are only printed.
        thumbPath = dest.getPath();
        Log.d("debugBITMAP", "thumbpath " + thumbPath);

        try {
            out = new FileOutputStream(dest);
            // PNG is a lossless format, the compression factor (90) is ignored
            selectedMomentImage.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Bitmap getSelectedMomentImage() {
        return selectedMomentImage;
    }

    public String getDriveURL() {
        return driveURL;
    }

    public void setDriveURL(String driveURL) {
        this.driveURL = driveURL;
    }

    public String getDriveDuration() {
        return driveDuration;
    }

    public void setDriveDuration(String driveDuration) {
        this.driveDuration = driveDuration;
    }

    public String getDriveFileID() {
        return driveFileID;
    }

    public void setDriveFileID(String driveFileID) {
        this.driveFileID = driveFileID;
    }

    public String getDriveToken() {
        return driveToken;
    }

    public void setDriveToken(String driveToken) {
        this.driveToken = driveToken;
    }

    public void setMediaMetadataRetriever(MediaMetadataRetriever mediaMetadataRetriever) {
        this.mediaMetadataRetriever = mediaMetadataRetriever;
    }

    public MediaMetadataRetriever getMediaMetadataRetriever() {
        return mediaMetadataRetriever;
    }

    public String getDropboxPath() {
        return dropboxPath;
    }

    public void setDropboxPath(String dropboxPath) {
        this.dropboxPath = dropboxPath;
    }

    public DbxDownloader<FileMetadata> getDropboxFilemetadata() {
        return dropboxFilemetadata;
    }

    public void setDropboxFilemetadata(DbxDownloader<FileMetadata> dropboxFilemetadata) {
        this.dropboxFilemetadata = dropboxFilemetadata;
    }

    public String getDropboxId() {
        return dropboxId;
    }

    public String getGoproThumbnailUrl() {
        return goproThumbnailUrl;
    }

    public void setGoproThumbnailUrl(String goproThumbnail) {
        this.goproThumbnailUrl = goproThumbnail;
    }

    public String getGoproVideoUrl() {
        return goproVideoUrl;
    }

    public void setGoproVideoUrl(String goproVideoUrl) {
        this.goproVideoUrl = goproVideoUrl;
    }

    public String getGoproFilename() {
        return goproFilename;
    }

    public void setGoproFilename(String goproFilename) {
        this.goproFilename = goproFilename;
    }

    public String getGoproSSID() {
        return goproSSID;
    }

    public void setGoproSSID(String goproSSID) {
        this.goproSSID = goproSSID;
    }

    public String getLibThumbnail() {
        return libThumbnail;
    }

    public void setLibThumbnail(String libThumbnail) {
        this.libThumbnail = libThumbnail;
    }

    public String getLibHD() {
        return libHD;
    }

    public void setLibHD(String libHD) {
        this.libHD = libHD;
    }

    public String getLibSD() {
        return libSD;
    }

    public void setLibSD(String libSD) {
        this.libSD = libSD;
    }

    public String getLibID() {
        return libID;
    }

    public void setLibID(String libID) {
        this.libID = libID;
    }

    /**
     * Must be set before trim or trimShorten, because 0 sends both into the short-clip branch.
     */
    public void setTotalTimeInMillisec(long totalTimeInMillisec) {
        this.totalTimeInMillisec = totalTimeInMillisec;
    }

    public long getTotalTimeInMillisec() {
        return totalTimeInMillisec;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean hasHD() {
        return hasHD;
    }

    public void setHasHD(boolean hasHD) {
        this.hasHD = hasHD;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumb) {
        this.thumbPath = thumb;
    }

    public void attachProcessingThread(Thread thread) {
        this.processingThread = thread;
    }

    public void killProcessingThread() {
        // Cancels the Future with interruption, marks the footage as transcoded, then interrupts
        // both threads. Each step is skipped when its target is unset, so with nothing attached
        // only the flag changes.
        if (transcoder != null)
            transcoder.cancel(true);
        isTranscoded = true;
        if (processingThread != null)
            processingThread.interrupt();
        if (transcoderDeamon != null)
            transcoderDeamon.interrupt();
    }

    public void setTranscoder(Future<Void> transcoder) {
        this.transcoder = transcoder;
    }

    public void setTranscoderDeamon(Thread transcoderDeamon) {
        this.transcoderDeamon = transcoderDeamon;
        // The thread is started here, so callers must pass a thread that has not been started;
        // starting one twice throws IllegalThreadStateException.
        this.transcoderDeamon.start();
    }

    public Thread getTranscoderDeamon() {
        return transcoderDeamon;
    }

    public void setTranscodeProgress(double transcodeProgress) {
        this.transcodeProgress = transcodeProgress;
    }

    public double getTranscodeProgress() {
        return transcodeProgress;
    }

    /**
     * Setter despite its name; the no-argument overload is the getter, and isTrimmed follows the
     * same pattern.
     */
    public void isTranscoded(boolean bool) {
        isTranscoded = bool;
    }

    public boolean isTranscoded() {
        return isTranscoded;
    }

    public boolean isTrimmed() {
        return trimmed;
    }

    public void isTrimmed(boolean bool) {
        trimmed = bool;
    }

    public void setEditText(TextView editText) {
        this.editText = editText;
    }

    private CircleImageView gridDrawable;
    public void setGridDrawable(CircleImageView drawable){
        this.gridDrawable = drawable;
    }

    public CircleImageView getGridDrawable(){
        return gridDrawable;
    }

}
