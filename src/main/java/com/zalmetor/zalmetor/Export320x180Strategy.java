package com.zalmetor.zalmetor;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import net.ypresto.androidtranscoder.format.MediaFormatStrategy;

/**
 * Video output strategy with a fixed 180-pixel height, AVC at 128 kbit/s and 30 fps, with a
 * keyframe every 3 seconds.
 */
public class Export320x180Strategy implements MediaFormatStrategy {

    private static final int LONGER_LENGTH = 320;
    private static final int SHORTER_LENGTH = 180;

    @Override
    public MediaFormat createVideoOutputFormat(MediaFormat inputFormat) {
        int width = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
        int height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);

        int outWidth;
        int outHeight;

        // Width is scaled to keep the input aspect ratio and rounded down to an even number, as AVC
        // encoders take even sizes. For example, 1920x1080 gives 180 * 1.777… = 320, and 1080x1920
        // gives 101.25, so 100. LONGER_LENGTH is not applied.
        outHeight = SHORTER_LENGTH;
        float widthRatio = (float)width/height;
        outWidth = (int)(outHeight * widthRatio / 2) * 2;
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, outWidth, outHeight);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 3);
        // Surface color format lets the transcoder feed the encoder through an input surface.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        return format;
    }

    @Override
    public MediaFormat createAudioOutputFormat(MediaFormat inputFormat) {
        // Returning null leaves the audio track to the transcoder without re-encoding.
        return null;
    }
}
