/*
 * A single play/pause button, centred in a frame, drives whatever MediaPlayerControl is handed to
 * setMediaPlayer. Each tap toggles playback and restarts the hide countdown. show posts the hider
 * on the view's own queue, and hide removes it, so at most one hide is pending at a time. The
 * button's label is read from the player when the player is set and on each show.
 */
package com.zalmetor.zalmetor.player;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.MediaController;

/** A play/pause control laid over an anchor view; it hides itself after a timeout. */
public class CustomMediaController extends FrameLayout {

    private static final int DEFAULT_TIMEOUT = 3000;

    private final Button playPause;
    private MediaController.MediaPlayerControl player;
    /**
     * show posts this and cancels it again on each call, and hide cancels it too, so only the
     * latest show's timeout takes effect.
     */
    private final Runnable hider = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public CustomMediaController(Context context) {
        super(context);
        playPause = new Button(context);
        playPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no player set yet, a tap does nothing and the control stays as it is.
                if (player == null)
                    return;
                if (player.isPlaying())
                    player.pause();
                else
                    player.start();
                // show relabels the button from the new playing state and restarts the 3 s
                // countdown.
                show();
            }
        });
        addView(playPause, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The control stays hidden until show is called.
        setVisibility(GONE);
    }

    public void setMediaPlayer(MediaController.MediaPlayerControl player) {
        this.player = player;
        updatePlayPause();
    }

    /** Lays the control over the anchor: centred on it, or along its bottom when centered is false. */
    public void setAnchorView(ViewGroup anchor, boolean centered) {
        // addView throws when the child already has a parent, so the control is detached first;
        // this lets it move from one anchor to another.
        if (getParent() != null)
            ((ViewGroup) getParent()).removeView(this);
        anchor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT,
                centered ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        playPause.setEnabled(enabled);
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    /** Shows the control for timeout ms (0: until hide()). */
    public void show(int timeout) {
        updatePlayPause();
        // The animation runs only when the control goes from hidden to shown, not on repeated
        // shows.
        if (!isShowing() && getAnimation() != null)
            startAnimation(getAnimation());
        setVisibility(VISIBLE);
        // For example, show() followed 1 s later by another show() hides the control 3 s after the
        // second call, not 2 s after it.
        removeCallbacks(hider);
        if (timeout > 0)
            postDelayed(hider, timeout);
    }

    public void hide() {
        removeCallbacks(hider);
        setVisibility(GONE);
    }

    private void updatePlayPause() {
        playPause.setText(player != null && player.isPlaying() ? "Pause" : "Play");
    }
}
