/*
 * Stand-in for keyboardwatcher: on each layout of the activity's root view, compares the visible
 * window frame with the root height; a gap of more than a quarter of it is the soft keyboard.
 */
package com.azimolabs.keyboardwatcher;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardWatcher {

    private final View rootView;
    private OnKeyboardToggleListener listener;
    private boolean shown;

    public interface OnKeyboardToggleListener {
        void onKeyboardShown(int keyboardSize);

        void onKeyboardClosed();
    }

    private KeyboardWatcher(Activity activity) {
        rootView = activity.getWindow().getDecorView().getRootView();
    }

    public static KeyboardWatcher initWith(Activity activity) {
        return new KeyboardWatcher(activity);
    }

    public KeyboardWatcher bindKeyboardWatcher(OnKeyboardToggleListener onKeyboardToggleListener) {
        listener = onKeyboardToggleListener;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                rootView.getWindowVisibleDisplayFrame(visible);
                int keyboardSize = rootView.getHeight() - visible.bottom;
                if (keyboardSize > rootView.getHeight() / 4) {
                    if (!shown) {
                        shown = true;
                        listener.onKeyboardShown(keyboardSize);
                    }
                } else if (shown) {
                    shown = false;
                    listener.onKeyboardClosed();
                }
            }
        });
        return this;
    }
}
