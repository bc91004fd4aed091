/*
 * Stand-in for libffmpeg's LoadBinaryResponseHandler: told whether the ffmpeg program is usable.
 */
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler {

    public void onStart() {
    }

    public void onSuccess() {
    }

    public void onFailure() {
    }

    public void onFinish() {
    }
}
