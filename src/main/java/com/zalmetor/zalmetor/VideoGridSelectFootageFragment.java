/*
 * Lists the device's local videos in the footage grid inherited from GridSelectFootageFragment. On
 * each resume, when the inherited content mode is "VIDEO" and storage read permission is granted,
 * it queries the external video store newest-first. It then passes the cursor to the inherited
 * grid setup and selects the first item.
 */
package com.zalmetor.zalmetor;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class VideoGridSelectFootageFragment extends GridSelectFootageFragment {

    public static VideoGridSelectFootageFragment newInstance(String param1) {
        VideoGridSelectFootageFragment fragment = new VideoGridSelectFootageFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        fragment.setArguments(args);
        // The flag is assigned on the instance, not put in the arguments Bundle, so setArguments
        // does not carry it.
        fragment.isInAddDriveProcess = false;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater,container,savedInstanceState);

        return view;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Stays null when content is not "VIDEO" or permission is denied, and initLocalGridFiles
        // then receives null.
        Cursor cc = null;
        Log.d("CONTENT", content);
        if(content.equals("VIDEO")){
            source = "local_videos";
            if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                // A null projection returns every column, and "datetaken DESC" orders the newest
                // recordings first.
                cc = getActivity().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, "datetaken DESC");
                hidePermissionFileDenied();
            }
            else {
                // With no permission no query runs, so the grid is initialised with a null cursor.
                showPermissionFileDenied();
            }
        }

        initLocalGridFiles(cc);
        useFirstItemInselectFootageFragment();
    }

}
