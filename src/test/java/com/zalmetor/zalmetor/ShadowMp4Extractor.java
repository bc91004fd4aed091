/*
 * Robolectric shadow for MediaExtractor that indexes an MP4 with mp4parser when setDataSource is
 * called, downloading http sources to a temporary file first. For each track it precomputes every
 * sample's time in microseconds and its sync flag, and keeps a cursor in next and a selection
 * flag. getSampleTrackIndex picks the selected track whose next sample is earliest, and the time,
 * flag, read and advance calls all go through it, so samples of several selected tracks come out
 * interleaved in time order. setDataSource must come first, and it resets all cursors and
 * selections.
 */
package com.zalmetor.zalmetor;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.coremedia.iso.boxes.sampleentry.SampleEntry;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.boxes.mp4.ESDescriptorBox;
import com.mp4parser.iso14496.part15.AvcConfigurationBox;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Map;

/**
 * The host's MediaExtractor (Robolectric's own shadow holds no media and selects one track only):
 * reads the MP4 file or http URL it is given with mp4parser, and hands out the samples of the
 * selected tracks in time order, with their times and sync flags, as a device's extractor does.
 */
@Implements(MediaExtractor.class)
public class ShadowMp4Extractor {
    /**
     * Empty until a source is set, so getTrackCount answers 0 before setDataSource and after
     * release.
     */
    private Track[] tracks = new Track[0];
    /** Per track: each sample's time (us), whether it is a sync sample, and the next one to read. */
    private long[][] times;
    private boolean[][] sync;
    private int[] next;
    private boolean[] selected;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        File file = new File(path);
        // A source starting with http is downloaded whole to a temp file removed when the JVM
        // exits, because MovieCreator reads a file path.
        if (path.startsWith("http")) {
            file = File.createTempFile("extractor", ".mp4");
            file.deleteOnExit();
            try (InputStream in = new URL(path).openStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Movie movie = MovieCreator.build(file.getPath());
        tracks = movie.getTracks().toArray(new Track[0]);
        times = new long[tracks.length][];
        sync = new boolean[tracks.length][];
        next = new int[tracks.length];
        selected = new boolean[tracks.length];
        for (int t = 0; t < tracks.length; t++) {
            long[] durations = tracks[t].getSampleDurations();
            long scale = tracks[t].getTrackMetaData().getTimescale(), at = 0;
            times[t] = new long[durations.length];
            sync[t] = new boolean[durations.length];
            for (int i = 0; i < durations.length; i++) {
                // Each time is the sum of the earlier durations, scaled to microseconds with the
                // multiplication first. With timescale 90000 and durations of 3000, sample 2 is at
                // 6000 * 1000000 / 90000 = 66666 us.
                times[t][i] = at * 1000000 / scale;
                at += durations[i];
            }
            long[] syncSamples = tracks[t].getSyncSamples();
            // A track without a sync table, such as the muxer's audio, counts every sample as
            // sync; table entries are 1-based sample numbers, hence s - 1.
            if (syncSamples == null) Arrays.fill(sync[t], true);
            else for (long s : syncSamples) sync[t][(int) s - 1] = true;
        }
    }

    @Implementation
    protected void setDataSource(String path, Map<String, String> headers) throws IOException {
        // The headers are dropped and the URL alone is fetched.
        setDataSource(path);
    }

    @Implementation
    protected int getTrackCount() {
        return tracks.length;
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        Track track = tracks[index];
        SampleEntry entry = track.getSampleDescriptionBox().getSampleEntry();
        MediaFormat format;
        // Video becomes AVC with its first SPS and PPS as csd-0 and csd-1, each behind a start
        // code; any other entry is taken as AAC with its AudioSpecificConfig bytes as csd-0.
        if (entry instanceof VisualSampleEntry) {
            VisualSampleEntry video = (VisualSampleEntry) entry;
            format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, video.getWidth(), video.getHeight());
            AvcConfigurationBox avc = video.getBoxes(AvcConfigurationBox.class).get(0);
            format.setByteBuffer("csd-0", startCode(avc.getSequenceParameterSets().get(0)));
            format.setByteBuffer("csd-1", startCode(avc.getPictureParameterSets().get(0)));
        } else {
            AudioSampleEntry audio = (AudioSampleEntry) entry;
            format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, (int) audio.getSampleRate(), audio.getChannelCount());
            format.setByteBuffer("csd-0", ByteBuffer.wrap(audio.getBoxes(ESDescriptorBox.class).get(0).getEsDescriptor()
                    .getDecoderConfigDescriptor().getAudioSpecificInfo().getConfigBytes()));
        }
        // The largest sample sets the max input size, so a buffer sized from it can hold every
        // sample of the track.
        int largest = 0;
        for (int i = 0; i < track.getSamples().size(); i++) largest = (int) Math.max(largest, track.getSamples().get(i).getSize());
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, largest);
        // The track duration converted from its timescale to microseconds.
        format.setLong(MediaFormat.KEY_DURATION, track.getDuration() * 1000000 / track.getTrackMetaData().getTimescale());
        return format;
    }

    /**
     * Puts the four bytes 0 0 0 1 before the NAL unit; after flip the buffer reads from 0 to
     * length + 4.
     */
    private static ByteBuffer startCode(byte[] nal) {
        ByteBuffer b = ByteBuffer.allocate(nal.length + 4);
        b.put(new byte[]{0, 0, 0, 1}).put(nal).flip();
        return b;
    }

    @Implementation
    protected void selectTrack(int index) {
        if (index < 0 || index >= tracks.length) throw new IllegalArgumentException("No track " + index);
        selected[index] = true;
    }

    @Implementation
    protected void unselectTrack(int index) {
        if (index < 0 || index >= tracks.length) throw new IllegalArgumentException("No track " + index);
        selected[index] = false;
    }

    /** Each selected track goes to its sync sample closest to this time (the app seeks with SEEK_TO_CLOSEST_SYNC). */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        // mode is ignored. For each selected track, best starts at the length to mean none found;
        // the first sync sample is taken, then only a strictly closer one replaces it. With sync
        // samples at 0 and 2000000 us, a seek to 1000000 keeps 0. With no sync sample the cursor
        // lands at the end and the track yields nothing more. Unselected tracks keep their cursor.
        for (int t = 0; t < tracks.length; t++) {
            if (!selected[t]) continue;
            int best = times[t].length;
            for (int i = 0; i < times[t].length; i++) {
                if (sync[t][i] && (best == times[t].length || Math.abs(times[t][i] - timeUs) < Math.abs(times[t][best] - timeUs))) best = i;
            }
            next[t] = best;
        }
    }

    /** The selected track whose next sample comes first, or -1 at the end. */
    @Implementation
    protected int getSampleTrackIndex() {
        int first = -1;
        for (int t = 0; t < tracks.length; t++) {
            // Strict < keeps the lower track index when two next samples share a time.
            if (selected[t] && next[t] < times[t].length && (first < 0 || times[t][next[t]] < times[first][next[first]])) first = t;
        }
        return first;
    }

    @Implementation
    protected long getSampleTime() {
        int t = getSampleTrackIndex();
        return t < 0 ? -1 : times[t][next[t]];
    }

    @Implementation
    protected int getSampleFlags() {
        int t = getSampleTrackIndex();
        return t < 0 ? 0 : sync[t][next[t]] ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        int t = getSampleTrackIndex();
        if (t < 0) return -1;
        // The sample is copied from offset after a clear, then flip and the repositioning leave it
        // between offset and the limit. A sample larger than the space after offset makes put
        // throw BufferOverflowException.
        ByteBuffer sample = tracks[t].getSamples().get(next[t]).asByteBuffer();
        int size = sample.remaining();
        buffer.clear();
        buffer.position(offset);
        buffer.put(sample);
        buffer.flip();
        buffer.position(offset);
        return size;
    }

    @Implementation
    protected boolean advance() {
        int t = getSampleTrackIndex();
        if (t < 0) return false;
        next[t]++;
        // True only while some selected track still has a sample to read.
        return getSampleTrackIndex() >= 0;
    }

    @Implementation
    protected void release() {
        // Only the track list is dropped, so getTrackCount answers 0 and the loops over
        // tracks.length do nothing afterwards.
        tracks = new Track[0];
    }
}
