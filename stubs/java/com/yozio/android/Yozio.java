/*
 * Stand-in for the Yozio SDK: starts an activity by class name with the install metadata as extras.
 */
package com.yozio.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Yozio {

    public static void startActivityWithMetaData(Context context, String className, HashMap<String, Object> metaData) {
        Intent intent = new Intent();
        intent.setClassName(context, className);
        if (metaData != null) {
            for (Map.Entry<String, Object> entry : metaData.entrySet()) {
                if (entry.getValue() instanceof Serializable) {
                    intent.putExtra(entry.getKey(), (Serializable) entry.getValue());
                } else {
                    intent.putExtra(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
