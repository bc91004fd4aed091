/*
 * Stand-in for libffmpeg's FFmpeg: runs the system's ffmpeg program with the arguments of the
 * command string (split on spaces) on a background thread. The handler is called on the main
 * thread: onStart, onProgress for each output line, onSuccess or onFailure with the whole output,
 * then onFinish. One command runs at a time.
 */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {

    private static FFmpeg instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Thread running;

    private FFmpeg() {
    }

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * Nothing to load: succeeds when an ffmpeg program is on the PATH.
     */
    public void loadBinary(final LoadBinaryResponseHandler responseHandler) throws FFmpegNotSupportedException {
        // This stub never throws FFmpegNotSupportedException. libffmpeg throws it when the
        // device's CPU architecture has no bundled binary.
        boolean found = false;
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            found |= new File(dir, "ffmpeg").canExecute();
        }
        final boolean success = found;
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseHandler.onStart();
                if (success) {
                    responseHandler.onSuccess();
                } else {
                    responseHandler.onFailure();
                }
                responseHandler.onFinish();
            }
        });
    }

    public synchronized void execute(String cmd, final ExecuteBinaryResponseHandler responseHandler) throws FFmpegCommandAlreadyRunningException {
        if (running != null && running.isAlive()) {
            throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running");
        }
        final List<String> command = new ArrayList<String>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(cmd.trim().split("\\s+")));
        running = new Thread(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        responseHandler.onStart();
                    }
                });
                StringBuilder output = new StringBuilder();
                boolean success;
                try {
                    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                    process.getOutputStream().close();
                    readLines(process.getInputStream(), output, responseHandler);
                    success = process.waitFor() == 0;
                } catch (Exception e) {
                    output.append(e.toString());
                    success = false;
                }
                final String message = output.toString();
                final boolean ok = success;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            responseHandler.onSuccess(message);
                        } else {
                            responseHandler.onFailure(message);
                        }
                        responseHandler.onFinish();
                    }
                });
            }
        }, "FFmpeg");
        running.start();
    }

    private void readLines(InputStream in, StringBuilder output, final ExecuteBinaryResponseHandler responseHandler) throws Exception {
        InputStreamReader reader = new InputStreamReader(in);
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = reader.read()) != -1) {
            // ffmpeg ends its status lines with \r.
            if (c != '\r' && c != '\n') {
                line.append((char) c);
                continue;
            }
            if (line.length() > 0) {
                final String message = line.toString();
                output.append(message).append('\n');
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        responseHandler.onProgress(message);
                    }
                });
            }
            line.setLength(0);
        }
    }
}
