/*
 * Stand-in for libffmpeg's ExecuteBinaryResponseHandler: told each output line of a command and
 * its end, with the whole output.
 */
package com.github.hiteshsondhi88.libffmpeg;

public class ExecuteBinaryResponseHandler {

    public void onStart() {
    }

    public void onProgress(String message) {
    }

    public void onSuccess(String message) {
    }

    public void onFailure(String message) {
    }

    public void onFinish() {
    }
}
