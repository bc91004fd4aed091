/*
 * Gives the MediaPlayer its data source: the URI, resolved through the context, with a User-Agent
 * header. If setDataSource throws, DemoPlayer.prepare turns the exception into error callbacks.
 */
package com.zalmetor.zalmetor.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/** A plain media file (.mp4), fetched with the given user agent. */
public class ExtractorRendererBuilder implements DemoPlayer.RendererBuilder {

    private final Context context;
    private final String userAgent;
    private final Uri uri;

    public ExtractorRendererBuilder(Context context, String userAgent, Uri uri) {
        this.context = context;
        this.userAgent = userAgent;
        this.uri = uri;
    }

    @Override
    public void buildRenderers(MediaPlayer mediaPlayer) throws Exception {
        // A new map is built on each call, holding only the User-Agent header.
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", userAgent);
        mediaPlayer.setDataSource(context, uri, headers);
    }
}
