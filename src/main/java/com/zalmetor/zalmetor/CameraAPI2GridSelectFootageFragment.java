package com.zalmetor.zalmetor;

/**
 * Camera source for API 21 and later. Capture goes through the camera app, so it works as the
 * API 1 variant does.
 */
public class CameraAPI2GridSelectFootageFragment extends CameraAPI1GridSelectFootageFragment {

    /**
     * Its own factory, so the fragment is of this class. It shares init with the parent.
     */
    public static CameraAPI2GridSelectFootageFragment newInstance(String param1) {
        CameraAPI2GridSelectFootageFragment fragment = new CameraAPI2GridSelectFootageFragment();
        fragment.init(param1);
        return fragment;
    }
}
