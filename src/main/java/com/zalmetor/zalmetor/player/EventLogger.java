/*
 * Implements all three DemoPlayer listener interfaces, so one instance can be registered as each
 * of them. It logs every event under one tag, stamped with the milliseconds since startSession.
 * When looping is on, reaching ENDED triggers a seek to 0 and a play request, which DemoPlayer
 * turns into READY, so playback restarts without any action from the caller.
 */
package com.zalmetor.zalmetor.player;

import android.os.SystemClock;
import android.util.Log;

/** Logs a DemoPlayer's session and events, and restarts it at the end when it has to loop. */
public class EventLogger implements DemoPlayer.Listener, DemoPlayer.InfoListener,
        DemoPlayer.InternalErrorListener {

    private static final String TAG = "EventLogger";

    private final DemoPlayer player;
    private boolean haveToLoop;
    /**
     * Stays 0 until startSession, so times logged before that call count from boot.
     */
    private long sessionStartTimeMs;

    public EventLogger(DemoPlayer player) {
        this.player = player;
    }

    public void setHaveToLoop(boolean haveToLoop) {
        this.haveToLoop = haveToLoop;
    }

    public void startSession() {
        sessionStartTimeMs = SystemClock.elapsedRealtime();
        Log.d(TAG, "start [0]");
    }

    public void endSession() {
        Log.d(TAG, "end [" + getSessionTime() + "]");
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        Log.d(TAG, "state [" + getSessionTime() + ", " + playWhenReady + ", " + playbackState + "]");
        // While prepared, seekTo(0) seeks at once, and setPlayWhenReady(true) restarts the
        // MediaPlayer and moves the state back to READY.
        if (haveToLoop && playbackState == DemoPlayer.STATE_ENDED) {
            player.seekTo(0);
            player.setPlayWhenReady(true);
        }
    }

    @Override
    public void onError(Exception e) {
        Log.e(TAG, "playerFailed [" + getSessionTime() + "]", e);
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        Log.d(TAG, "videoSizeChanged [" + width + ", " + height + "]");
    }

    @Override
    public void onInfo(int what, int extra) {
        Log.d(TAG, "info [" + getSessionTime() + ", " + what + ", " + extra + "]");
    }

    @Override
    public void onRendererInitializationError(Exception e) {
        Log.e(TAG, "rendererInitError [" + getSessionTime() + "]", e);
    }

    private long getSessionTime() {
        // elapsedRealtime keeps counting through deep sleep and is not affected by changes to the
        // wall clock.
        return SystemClock.elapsedRealtime() - sessionStartTimeMs;
    }
}
