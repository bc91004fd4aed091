/*
 * Wraps one platform MediaPlayer. prepare lets the RendererBuilder set the data source and then
 * prepares asynchronously. The MediaPlayer's callbacks move an internal state through IDLE,
 * PREPARING, READY, BUFFERING and ENDED, and each change goes to every Listener together with the
 * play-when-ready flag. A play request or seek made before preparation is kept in fields and
 * applied in onPrepared. getPlayerControl exposes the same operations as a MediaPlayerControl, and
 * release frees the MediaPlayer, after which it cannot be used again.
 */
package com.zalmetor.zalmetor.player;

import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the stream held by a RendererBuilder (HLS or mp4) with the platform MediaPlayer and
 * reports its state to the listeners.
 */
public class DemoPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnBufferingUpdateListener {

    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;

    /** Hands the stream to the MediaPlayer (its data source). */
    public interface RendererBuilder {
        void buildRenderers(MediaPlayer mediaPlayer) throws Exception;
    }

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);
        void onError(Exception e);
        void onVideoSizeChanged(int width, int height);
    }

    public interface InfoListener {
        void onInfo(int what, int extra);
    }

    public interface InternalErrorListener {
        void onRendererInitializationError(Exception e);
    }

    private final RendererBuilder rendererBuilder;
    private final MediaPlayer mediaPlayer;
    /**
     * Iteration runs over a snapshot, so a listener added while a report is running does not
     * disturb that report.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final MediaController.MediaPlayerControl playerControl;
    private InfoListener infoListener;
    private InternalErrorListener internalErrorListener;
    /**
     * Volatile, so a read on any thread sees the latest value written.
     */
    private volatile int state = STATE_IDLE;
    private boolean playWhenReady;
    /**
     * The position in ms to seek to once prepared. Before then, getCurrentPosition returns it.
     */
    private long pendingSeek;
    /**
     * Holds the last value from onBufferingUpdate and stays 0 until the first update.
     */
    private int bufferPercentage;

    public DemoPlayer(RendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        playerControl = new MediaController.MediaPlayerControl() {
            @Override
            public void start() {
                setPlayWhenReady(true);
            }

            @Override
            public void pause() {
                setPlayWhenReady(false);
            }

            @Override
            public int getDuration() {
                // Before preparation this passes -1 through unchanged.
                return (int) DemoPlayer.this.getDuration();
            }

            @Override
            public int getCurrentPosition() {
                return (int) DemoPlayer.this.getCurrentPosition();
            }

            @Override
            public void seekTo(int pos) {
                DemoPlayer.this.seekTo(pos);
            }

            @Override
            public boolean isPlaying() {
                // Before preparation this reports the requested state, so a controller already
                // shows Pause after start while the stream is still preparing.
                return isPrepared() ? mediaPlayer.isPlaying() : playWhenReady;
            }

            @Override
            public int getBufferPercentage() {
                return bufferPercentage;
            }

            @Override
            public boolean canPause() {
                return true;
            }

            @Override
            public boolean canSeekBackward() {
                return true;
            }

            @Override
            public boolean canSeekForward() {
                return true;
            }

            @Override
            public int getAudioSessionId() {
                return mediaPlayer.getAudioSessionId();
            }
        };
    }

    public MediaController.MediaPlayerControl getPlayerControl() {
        return playerControl;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void setInfoListener(InfoListener listener) {
        infoListener = listener;
    }

    public void setInternalErrorListener(InternalErrorListener listener) {
        internalErrorListener = listener;
    }

    public void prepare() {
        // If building fails, both kinds of error listener hear about it and the state stays IDLE,
        // so prepareAsync is never reached without a data source.
        try {
            rendererBuilder.buildRenderers(mediaPlayer);
        } catch (Exception e) {
            if (internalErrorListener != null)
                internalErrorListener.onRendererInitializationError(e);
            for (Listener listener : listeners)
                listener.onError(e);
            return;
        }
        // The state is set before prepareAsync, so listeners see PREPARING before any onPrepared.
        setState(STATE_PREPARING);
        mediaPlayer.prepareAsync();
    }

    public void setSurface(Surface surface) {
        mediaPlayer.setSurface(surface);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        // Records whether the flag changed, for the case where no state change will trigger a
        // report.
        boolean changed = this.playWhenReady != playWhenReady;
        this.playWhenReady = playWhenReady;
        if (isPrepared()) {
            if (playWhenReady && !mediaPlayer.isPlaying()) {
                mediaPlayer.start();
                // Restarting after the end: setState(READY) already reports the new flag, and the
                // return avoids a second report.
                if (state == STATE_ENDED) {
                    setState(STATE_READY);
                    return;
                }
            } else if (!playWhenReady && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
        // Reports only a real change of the flag, so repeated calls with the same value stay
        // silent.
        if (changed)
            report();
    }

    public void seekTo(long positionMs) {
        // For example, seekTo(5000) while preparing stores 5000; onPrepared then seeks there and
        // clears the stored value.
        if (isPrepared())
            mediaPlayer.seekTo((int) positionMs);
        else
            pendingSeek = positionMs;
    }

    /** Duration in ms, or -1 while it is not known. */
    public long getDuration() {
        return isPrepared() ? mediaPlayer.getDuration() : -1;
    }

    public long getCurrentPosition() {
        // Before preparation this returns the pending seek, so a controller shows where playback
        // will start.
        return isPrepared() ? mediaPlayer.getCurrentPosition() : pendingSeek;
    }

    public void release() {
        mediaPlayer.release();
        // Listeners hear IDLE unless the player was already idle.
        setState(STATE_IDLE);
    }

    /** Sizes the texture (and the cache view over it) to the video's aspect within its parent. */
    public void resize(int videoWidth, int videoHeight, TextureView textureView, View cache) {
        // A zero or negative size, as given while the size is unknown, leaves the views untouched.
        if (videoWidth <= 0 || videoHeight <= 0)
            return;
        View parent = (View) textureView.getParent();
        // Falls back to the screen width while the parent is missing or not yet measured.
        int width = parent != null && parent.getWidth() > 0 ? parent.getWidth()
                : textureView.getResources().getDisplayMetrics().widthPixels;
        // The height follows from the width by the video's ratio, with integer division. For
        // example, a 1280x720 video in a 1080 px wide parent gets 1080*720/1280 = 607 px.
        int height = width * videoHeight / videoWidth;
        // When that height is taller than a measured parent whose height is not wrap_content, the
        // height is fitted instead. For example, a 1080x500 parent gives height 500 and width
        // 500*1280/720 = 888.
        if (parent != null && parent.getHeight() > 0 && height > parent.getHeight()
                && parent.getLayoutParams() != null && parent.getLayoutParams().height != ViewGroup.LayoutParams.WRAP_CONTENT) {
            height = parent.getHeight();
            width = height * videoWidth / videoHeight;
        }
        setSize(textureView, width, height);
        if (cache != null)
            setSize(cache, width, height);
    }

    private static void setSize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view that has no layout params yet gets fresh ones.
        if (params == null)
            params = new ViewGroup.LayoutParams(width, height);
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    private boolean isPrepared() {
        // IDLE and PREPARING are excluded, so start, pause, seekTo, getDuration and
        // getCurrentPosition reach the MediaPlayer only after onPrepared.
        return state == STATE_READY || state == STATE_BUFFERING || state == STATE_ENDED;
    }

    private void setState(int newState) {
        // Setting the same state again is not reported, so BUFFERING_END while already READY stays
        // silent.
        if (state != newState) {
            state = newState;
            report();
        }
    }

    private void report() {
        for (Listener listener : listeners)
            listener.onStateChanged(playWhenReady, state);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A pending seek of 0 is skipped, because playback starts at 0 anyway.
        if (pendingSeek > 0)
            mp.seekTo((int) pendingSeek);
        pendingSeek = 0;
        if (playWhenReady)
            mp.start();
        setState(STATE_READY);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        setState(STATE_ENDED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Exception e = new Exception("MediaPlayer error " + what + ", " + extra);
        for (Listener listener : listeners)
            listener.onError(e);
        setState(STATE_IDLE);
        // Returning true marks the error as handled, so the MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Buffering info changes the state only after preparation; earlier info is just forwarded.
        if (isPrepared() && what == MediaPlayer.MEDIA_INFO_BUFFERING_START)
            setState(STATE_BUFFERING);
        else if (isPrepared() && what == MediaPlayer.MEDIA_INFO_BUFFERING_END)
            setState(STATE_READY);
        if (infoListener != null)
            infoListener.onInfo(what, extra);
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        for (Listener listener : listeners)
            listener.onVideoSizeChanged(width, height);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferPercentage = percent;
    }
}
