/*
 * Turns the inherited footage grid into a camera source. Each resume sets the source to "camera"
 * and, when camera permission is granted, makes the inherited add button start the camera app's
 * video capture; otherwise it shows the denied message. When the capture comes back with a content
 * URI, onActivityResult reads that video's file path and media id, inserts a Footage right after
 * the header, refreshes the grid and reports the event.
 */
package com.zalmetor.zalmetor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Camera source: records a video with the device's camera app and adds it to the footage grid
 * inherited from GridSelectFootageFragment, newest first under one date header.
 */
public class CameraAPI1GridSelectFootageFragment extends GridSelectFootageFragment {
    /**
     * Request code that onActivityResult matches to recognise the capture result.
     */
    protected static final int REQUEST_VIDEO_CAPTURE = 4;

    public static CameraAPI1GridSelectFootageFragment newInstance(String param1) {
        CameraAPI1GridSelectFootageFragment fragment = new CameraAPI1GridSelectFootageFragment();
        fragment.init(param1);
        return fragment;
    }

    /**
     * Protected so a subclass factory can reuse the same argument setup.
     */
    protected void init(String param1) {
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        setArguments(args);
        isInAddDriveProcess = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        source = "camera";
        // Checked on every resume, since permission can change while the fragment is paused.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            hidePermissionCameraDenied();
            addDriveButton.setVisibility(View.VISIBLE);
            addDriveButton.setText(R.string.zalmetor_record_video);
            addDriveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), REQUEST_VIDEO_CAPTURE);
                }
            });
        } else {
            showPermissionCameraDenied();
        }
        // Runs on both branches, whether or not the camera can be used.
        useFirstItemInselectFootageFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VIDEO_CAPTURE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            // Queries the returned URI for its file path (DATA) and media id (_ID).
            Cursor cursor = getActivity().getContentResolver().query(data.getData(), null, null, null, null);
            cursor.moveToFirst();
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
            cursor.close();
            // The rest of the app handles recorded clips as local videos.
            if (footages.isEmpty()) {
                footages.add(new Footage(new SimpleDateFormat("EEEE dd MMMM yyyy").format(new Date())));
            }
            // Index 1 puts the clip right after the header at 0: [header, a, b] becomes [header,
            // clip, a, b], newest first.
            footages.add(1, new Footage(id, path, "VIDEO", getActivity()));
            gridFootageAdapter.notifyDataSetChanged();
            sendToMixPanel();
            useFirstItemInselectFootageFragment();
        }
    }
}
