package com.zalmetor.zalmetor;

import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;

/**
 * Builds the trimmed moment files in Footage; the muxing is mp4parser's own.
 */
public class MP4Creator extends DefaultMp4Builder {
}
