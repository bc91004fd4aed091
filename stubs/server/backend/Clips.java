// The clips that the Dropbox and Drive replacements' accounts hold: made once with Debian's ffmpeg.
package backend;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the ffmpeg binary on an ffmpeg test pattern and caches the bytes per source and format, so
 * each clip is made at most once per JVM. A failing run throws IllegalStateException that carries
 * ffmpeg's output.
 */
final class Clips {
    static final int SECONDS = 14;
    private static final Map<String, byte[]> made = new HashMap<>();

    private Clips() {
    }

    /** A 640x360 clip with sound of this ffmpeg test pattern (testsrc, smptebars, ...), as MP4. */
    static byte[] video(String pattern) {
        return make(pattern + "=size=640x360:rate=30", "mp4", "-f", "lavfi", "-i", "sine=frequency=440", "-t", String.valueOf(SECONDS),
                "-g", "30", "-pix_fmt", "yuv420p", "-movflags", "+faststart");
    }

    /** The clip's thumbnail: its first frame, small, as JPEG. */
    static byte[] thumbnail(String pattern) {
        return make(pattern + "=size=160x90", "mjpeg", "-frames:v", "1");
    }

    private static synchronized byte[] make(String source, String format, String... options) {
        String key = source + format;
        if (!made.containsKey(key)) {
            try {
                File out = File.createTempFile("clip", "." + format);
                out.deleteOnExit();
                String[] head = {"ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", source};
                String[] command = new String[head.length + options.length + 3];
                System.arraycopy(head, 0, command, 0, head.length);
                System.arraycopy(options, 0, command, head.length, options.length);
                System.arraycopy(new String[]{"-f", format, out.getPath()}, 0, command, head.length + options.length, 3);
                Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
                String said = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (p.waitFor() != 0) throw new IOException("ffmpeg failed: " + said);
                made.put(key, Files.readAllBytes(out.toPath()));
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("Cannot make the clip " + source, e);
            }
        }
        return made.get(key);
    }
}
