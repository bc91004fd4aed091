package com.zalmetor.zalmetor.player;

import android.content.Context;
import android.net.Uri;

/** An HLS (.m3u8) stream, fetched with the given user agent: MediaPlayer takes it as it takes a file. */
public class HlsRendererBuilder extends ExtractorRendererBuilder {

    public HlsRendererBuilder(Context context, String userAgent, String url) {
        // The URL string is parsed as it is; an HLS stream needs nothing beyond what the file
        // builder does.
        super(context, userAgent, Uri.parse(url));
    }
}
