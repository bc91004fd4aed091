package com.zalmetor.zalmetor;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * "No connection" message with a retry button. Tapping the root or the button runs the listener
 * given to setOnClickListener, which may come before or after the view is made.
 */
public class OfflineFragment extends Fragment {
    private View.OnClickListener onClickListener;
    /**
     * Null until onCreateView, which is why setOnClickListener checks it.
     */
    private LinearLayout root;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.offline_fragment, container, false);
        root = (LinearLayout) v.findViewById(R.id.offline_fragment_root);
        // Applies a listener given before the view existed.
        if (onClickListener != null) {
            root.setOnClickListener(onClickListener);
        }
        // The button goes through the root, so a listener set on the root directly also runs.
        ((Button) v.findViewById(R.id.offline_retry)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs whatever listener the root has. With none set, the tap does nothing.
                root.performClick();
            }
        });
        return v;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        onClickListener = listener;
        if (root != null) {
            root.setOnClickListener(listener);
        }
    }
}
