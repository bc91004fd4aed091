/*
 * Stand-in for android-transcoder's MediaTranscoder. The transcoding is handed to the system's
 * ffmpeg program on a background thread, with the sizes and rates the strategy picks; the listener
 * is called on the main thread.
 */
package net.ypresto.androidtranscoder;

import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import net.ypresto.androidtranscoder.format.MediaFormatStrategy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Transcodes by running ffprobe and ffmpeg as outside processes, unlike android-transcoder, which
 * decodes and re-encodes with the platform's MediaCodec and writes the output file with
 * MediaMuxer.
 */
public class MediaTranscoder {

    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):([\\d.]+)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):([\\d.]+)");

    private static MediaTranscoder instance;

    public interface Listener {
        void onTranscodeProgress(double progress);

        void onTranscodeCompleted();

        void onTranscodeCanceled();

        void onTranscodeFailed(Exception exception);
    }

    public static synchronized MediaTranscoder getInstance() {
        if (instance == null) {
            instance = new MediaTranscoder();
        }
        return instance;
    }

    public Future<Void> transcodeVideo(final FileDescriptor inFileDescriptor, final String outPath,
                                       final MediaFormatStrategy outFormatStrategy, final Listener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final Process[] process = new Process[1];
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // ffmpeg needs a path: the input is copied next to the output first.
                File input = new File(outPath + ".in");
                try {
                    copy(new FileInputStream(inFileDescriptor), input);
                    List<String> command = command(input.getPath(), outPath, outFormatStrategy);
                    process[0] = new ProcessBuilder(command).redirectErrorStream(true).start();
                    process[0].getOutputStream().close();
                    readProgress(process[0].getInputStream(), handler, listener);
                    int code = process[0].waitFor();
                    if (code != 0) {
                        throw new Exception("ffmpeg exited with code " + code);
                    }
                    return null;
                } finally {
                    input.delete();
                }
            }
        }) {
            @Override
            protected void done() {
                if (isCancelled()) {
                    if (process[0] != null) {
                        process[0].destroy();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTranscodeCanceled();
                        }
                    });
                    return;
                }
                Exception failure = null;
                try {
                    get();
                } catch (ExecutionException e) {
                    failure = e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                } catch (InterruptedException e) {
                    failure = e;
                }
                final Exception exception = failure;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (exception == null) {
                            listener.onTranscodeCompleted();
                        } else {
                            listener.onTranscodeFailed(exception);
                        }
                    }
                });
            }
        };
        new Thread(task, "MediaTranscoder").start();
        return task;
    }

    private static void copy(InputStream in, File to) throws Exception {
        OutputStream out = new FileOutputStream(to);
        try {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            out.close();
        }
    }

    private static List<String> command(String input, String output, MediaFormatStrategy strategy) throws Exception {
        // The input size is read with ffprobe, as "width,height".
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0",
                "-show_entries", "stream=width,height", "-of", "csv=p=0", input).start();
        String size = new BufferedReader(new InputStreamReader(probe.getInputStream())).readLine();
        if (probe.waitFor() != 0 || size == null) {
            throw new Exception("ffprobe could not read " + input);
        }
        String[] wh = size.trim().split(",");
        // The strategy sees only a width and a height under the AVC type, whatever the input
        // holds, while android-transcoder hands it the video track's own format as read from the
        // file.
        MediaFormat inputFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                Integer.parseInt(wh[0]), Integer.parseInt(wh[1]));

        List<String> command = new ArrayList<String>();
        command.add("ffmpeg");
        command.add("-y");
        command.add("-noautorotate");
        command.add("-i");
        command.add(input);
        MediaFormat video = strategy.createVideoOutputFormat(inputFormat);
        if (video == null) {
            command.add("-c:v");
            command.add("copy");
        } else {
            int fps = video.getInteger(MediaFormat.KEY_FRAME_RATE);
            // The sizes the strategy asks for: the H.264 encoder, as many of a phone's, refuses odd ones.
            command.add("-vf");
            command.add("scale=" + video.getInteger(MediaFormat.KEY_WIDTH) + ":" + video.getInteger(MediaFormat.KEY_HEIGHT));
            command.add("-c:v");
            command.add("libx264");
            command.add("-pix_fmt");
            command.add("yuv420p");
            command.add("-b:v");
            command.add(String.valueOf(video.getInteger(MediaFormat.KEY_BIT_RATE)));
            command.add("-r");
            command.add(String.valueOf(fps));
            command.add("-g");
            command.add(String.valueOf(fps * video.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL)));
        }
        // The audio strategy is handed null, where android-transcoder hands it the input's audio
        // track format, so a strategy that reads its argument gets nothing here.
        MediaFormat audio = strategy.createAudioOutputFormat(null);
        command.add("-c:a");
        if (audio == null) {
            command.add("copy");
        } else {
            command.add("aac");
            command.add("-b:a");
            command.add(String.valueOf(audio.getInteger(MediaFormat.KEY_BIT_RATE)));
        }
        command.add(output);
        return command;
    }

    /**
     * Reads ffmpeg's output (lines end with \r or \n) and reports time / duration as progress.
     */
    private static void readProgress(InputStream in, Handler handler, final Listener listener) throws Exception {
        InputStreamReader reader = new InputStreamReader(in);
        StringBuilder line = new StringBuilder();
        double duration = 0;
        int c;
        while ((c = reader.read()) != -1) {
            if (c != '\r' && c != '\n') {
                line.append((char) c);
                continue;
            }
            Matcher m = DURATION.matcher(line);
            if (m.find()) {
                duration = seconds(m);
            }
            m = TIME.matcher(line);
            // Nothing is reported before a Duration line has been read, whereas android-transcoder
            // reports a negative progress while the duration is unknown.
            if (m.find() && duration > 0) {
                final double progress = Math.min(1, seconds(m) / duration);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onTranscodeProgress(progress);
                    }
                });
            }
            line.setLength(0);
        }
    }

    private static double seconds(Matcher m) {
        return Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60 + Double.parseDouble(m.group(3));
    }
}
