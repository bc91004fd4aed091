/*
 * Handles Yozio's new-install metadata callback by opening the activity named in the callback and
 * passing the metadata along. When no target class name is given, it opens SplashScreenActivity
 * instead.
 */
package com.zalmetor.zalmetor;

import android.content.Context;

import com.yozio.android.Yozio;
import com.yozio.android.interfaces.YozioMetaDataCallbackable;

import java.util.HashMap;

public class YozioNewInstallMetaDataCallback implements YozioMetaDataCallbackable {
    @Override
    public void onCallback(Context context, String targetActivityClassName, HashMap<String, Object> metaData){
        if(targetActivityClassName != null){
            Yozio.startActivityWithMetaData(context, targetActivityClassName, metaData);
        }
        else {
            // The class name is passed as a string, matching the form of targetActivityClassName.
            Yozio.startActivityWithMetaData(context, SplashScreenActivity.class.getName(), metaData);
        }
    }
}
