/*
 * Robolectric shadow for MediaMuxer that keeps each track's format and the samples written to it
 * in memory, and builds an MP4 with mp4parser's DefaultMp4Builder when stop is called. addTrack
 * hands out indexes in call order over four parallel lists. writeSampleData copies the bytes,
 * records the presentation time and, for key frames, the 1-based sample number. stop, or release
 * while started, wraps each track in a Written view over these lists and overwrites the file at
 * path. Calls go constructor, addTrack, start, writeSampleData, stop; writing or stopping before
 * start throws IllegalStateException.
 */
package com.zalmetor.zalmetor;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.boxes.mp4.ESDescriptorBox;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.AudioSpecificConfig;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.DecoderConfigDescriptor;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.ESDescriptor;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.SLConfigDescriptor;
import com.mp4parser.iso14496.part15.AvcConfigurationBox;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The host's MediaMuxer (Robolectric's own shadow writes the bare sample bytes): writes an MP4 file
 * with mp4parser from the tracks' formats (H.264 and AAC, with their codec data as csd-0/csd-1) and
 * the samples written to them, with their times and sync flags, when the muxer stops.
 */
@Implements(MediaMuxer.class)
public class ShadowMp4Muxer {
    private String path;
    private boolean started;
    private final List<MediaFormat> formats = new ArrayList<>();
    private final List<List<Sample>> samples = new ArrayList<>();
    private final List<List<Long>> times = new ArrayList<>();
    private final List<List<Long>> syncs = new ArrayList<>();

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        this.path = path;
        // The file is created or truncated at once, so an unwritable path fails in the
        // constructor.
        new FileOutputStream(path).close();
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        formats.add(format);
        samples.add(new ArrayList<Sample>());
        times.add(new ArrayList<Long>());
        syncs.add(new ArrayList<Long>());
        // A track's index is its position in formats, samples, times and syncs alike.
        return formats.size() - 1;
    }

    @Implementation
    protected void start() {
        started = true;
    }

    @Implementation
    protected void writeSampleData(int track, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if (!started) throw new IllegalStateException("Muxer is not started");
        byte[] data = new byte[info.size];
        // Copying from a duplicate leaves the caller's position and limit untouched; clear lifts
        // the limit so info.offset and info.size are read against the capacity.
        ByteBuffer from = buffer.duplicate();
        from.clear();
        from.position(info.offset);
        from.get(data);
        samples.get(track).add(new SampleImpl(ByteBuffer.wrap(data)));
        times.get(track).add(info.presentationTimeUs);
        // The number is taken after the add, so it is 1-based as MP4 sync tables need: the first
        // sample, if a key frame, is recorded as 1.
        if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) syncs.get(track).add((long) samples.get(track).size());
    }

    @Implementation
    protected void stop() throws IOException {
        if (!started) throw new IllegalStateException("Muxer is not started");
        // Cleared before writing, so a release after stop does not write the file again.
        started = false;
        Movie movie = new Movie();
        for (int t = 0; t < formats.size(); t++) movie.addTrack(new Written(t));
        try (FileOutputStream out = new FileOutputStream(path)) {
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
    }

    @Implementation
    protected void release() throws IOException {
        if (started) stop();
    }

    /** One track as written: its samples last until the next one's time (the last as long as the one before). */
    private class Written extends AbstractTrack {
        private final int t;
        private final boolean video;
        private final TrackMetaData meta = new TrackMetaData();

        Written(int t) {
            super("track" + t);
            this.t = t;
            video = formats.get(t).getString(MediaFormat.KEY_MIME).startsWith("video/");
            // A timescale of 1000000 lets the microsecond presentation times serve directly as
            // sample times and durations.
            meta.setTimescale(1000000);
            meta.setCreationTime(new Date());
            meta.setModificationTime(new Date());
            meta.setLanguage("und");
            if (video) {
                meta.setWidth(formats.get(t).getInteger(MediaFormat.KEY_WIDTH));
                meta.setHeight(formats.get(t).getInteger(MediaFormat.KEY_HEIGHT));
            } else {
                meta.setVolume(1);
            }
        }

        public SampleDescriptionBox getSampleDescriptionBox() {
            MediaFormat f = formats.get(t);
            SampleDescriptionBox stsd = new SampleDescriptionBox();
            if (video) {
                VisualSampleEntry avc1 = new VisualSampleEntry(VisualSampleEntry.TYPE3);
                avc1.setDataReferenceIndex(1);
                avc1.setDepth(24);
                avc1.setFrameCount(1);
                avc1.setHorizresolution(72);
                avc1.setVertresolution(72);
                avc1.setWidth(f.getInteger(MediaFormat.KEY_WIDTH));
                avc1.setHeight(f.getInteger(MediaFormat.KEY_HEIGHT));
                avc1.setCompressorname("AVC Coding");
                // csd-0 and csd-1 are taken as SPS and PPS with any start code removed; SPS bytes
                // 1 to 3 fill the profile, compatibility and level fields.
                byte[] sps = nal(f.getByteBuffer("csd-0")), pps = nal(f.getByteBuffer("csd-1"));
                AvcConfigurationBox avcC = new AvcConfigurationBox();
                avcC.setConfigurationVersion(1);
                avcC.setAvcProfileIndication(sps[1] & 0xff);
                avcC.setProfileCompatibility(sps[2] & 0xff);
                avcC.setAvcLevelIndication(sps[3] & 0xff);
                // Samples then carry 4-byte length prefixes, the size this value stands for in an
                // avcC box.
                avcC.setLengthSizeMinusOne(3);
                avcC.setSequenceParameterSets(Collections.singletonList(sps));
                avcC.setPictureParameterSets(Collections.singletonList(pps));
                avc1.addBox(avcC);
                stsd.addBox(avc1);
            } else {
                AudioSampleEntry mp4a = new AudioSampleEntry(AudioSampleEntry.TYPE3);
                mp4a.setDataReferenceIndex(1);
                mp4a.setChannelCount(f.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
                mp4a.setSampleRate(f.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                mp4a.setSampleSize(16);
                AudioSpecificConfig config = new AudioSpecificConfig();
                // nal copies csd-0 without moving the format's buffer.
                byte[] csd = nal(f.getByteBuffer("csd-0"));
                try {
                    // as a descriptor: its size, then the config
                    config.parse(5, ByteBuffer.allocate(csd.length + 1).put((byte) csd.length).put(csd).flip());
                } catch (IOException e) {
                    throw new IllegalArgumentException("Bad AAC codec data", e);
                }
                DecoderConfigDescriptor decoder = new DecoderConfigDescriptor();
                decoder.setObjectTypeIndication(0x40); // MPEG-4 audio
                decoder.setStreamType(5); // audio stream
                decoder.setAudioSpecificInfo(config);
                SLConfigDescriptor sl = new SLConfigDescriptor();
                sl.setPredefined(2);
                ESDescriptor es = new ESDescriptor();
                es.setDecoderConfigDescriptor(decoder);
                es.setSlConfigDescriptor(sl);
                ESDescriptorBox esds = new ESDescriptorBox();
                esds.setEsDescriptor(es);
                mp4a.addBox(esds);
                stsd.addBox(mp4a);
            }
            return stsd;
        }

        public long[] getSampleDurations() {
            List<Long> at = times.get(t);
            long[] durations = new long[at.size()];
            // Each duration is the gap to the next sample's time, and the last repeats the one
            // before. Times 0, 33333, 66666 give 33333, 33333, 33333; a lone sample gets 0.
            for (int i = 0; i + 1 < at.size(); i++) durations[i] = at.get(i + 1) - at.get(i);
            if (at.size() > 1) durations[at.size() - 1] = durations[at.size() - 2];
            return durations;
        }

        @Override
        public long[] getSyncSamples() {
            // Audio reports no sync table, which the extractor reads back as every sample being
            // sync.
            if (!video) return null;
            long[] sync = new long[syncs.get(t).size()];
            for (int i = 0; i < sync.length; i++) sync[i] = syncs.get(t).get(i);
            return sync;
        }

        public TrackMetaData getTrackMetaData() {
            return meta;
        }

        public String getHandler() {
            return video ? "vide" : "soun";
        }

        public List<Sample> getSamples() {
            return samples.get(t);
        }

        /**
         * Everything lives in the muxer's lists, so nothing is held open here.
         */
        public void close() {
        }
    }

    /** The codec data without the H.264 start code in front of it, if any. */
    private static byte[] nal(ByteBuffer csd) {
        // Reading through a duplicate keeps the format's buffer position; a leading 0 0 0 1 is
        // stripped only when more bytes follow it.
        byte[] b = new byte[csd.remaining()];
        csd.duplicate().get(b);
        return b.length > 4 && b[0] == 0 && b[1] == 0 && b[2] == 0 && b[3] == 1 ? Arrays.copyOfRange(b, 4, b.length) : b;
    }
}
