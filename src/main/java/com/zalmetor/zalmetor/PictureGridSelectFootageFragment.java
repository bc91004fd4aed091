/*
 * Grid fragment for local pictures. On every resume, when the inherited content is "PICTURE", it
 * queries the device's external images, newest first, if storage read permission is granted, and
 * shows or hides the permission-denied view to match. Whatever cursor results is passed to the
 * inherited grid setup, followed by selection of the first item. The cursor is null for other
 * content or when permission is denied.
 */
package com.zalmetor.zalmetor;

import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class PictureGridSelectFootageFragment extends GridSelectFootageFragment {

    public static PictureGridSelectFootageFragment newInstance(String param1) {
        PictureGridSelectFootageFragment fragment = new PictureGridSelectFootageFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        fragment.setArguments(args);
        // Set directly on the instance, not in the argument bundle.
        fragment.isInAddDriveProcess = false;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);


        return view;
    }
    @Override
    public void onResume() {
        super.onResume();
        Cursor cc = null;
        Log.d("CONTENT", content);
        if (content.equals("PICTURE")) {
            source = "local_pictures";

            // Checked on every resume, so returning to the fragment after granting the permission
            // fills the grid.
            if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                cc = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        null,
                        null,
                        null,
                        MediaStore.Images.Media.DATE_TAKEN + " DESC");

                hidePermissionFileDenied();
            } else {
                showPermissionFileDenied();
            }



        }
        // Runs even when cc is still null, so the grid is set up without any cursor in that case.
        initLocalGridFiles(cc);
        useFirstItemInselectFootageFragment();
    }
}
