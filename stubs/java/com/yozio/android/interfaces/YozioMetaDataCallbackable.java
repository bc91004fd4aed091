/*
 * Stand-in for the Yozio SDK's metadata callback: told which activity to open for an install.
 */
package com.yozio.android.interfaces;

import android.content.Context;

import java.util.HashMap;

public interface YozioMetaDataCallbackable {

    void onCallback(Context context, String targetActivityClassName, HashMap<String, Object> metaData);
}
