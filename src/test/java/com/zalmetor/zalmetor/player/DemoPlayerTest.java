/*
 * Serves the bundled clip.mp4 from an HTTP server on a free local port and drives DemoPlayer
 * against it under Robolectric. Robolectric's MediaPlayer plays nothing, so serveClip reads the
 * clip's duration from its mvhd box and registers it under the clip's URL. Virtual time moves only
 * through idle, so the tests can assert exact positions. Each test gets a fresh server and player,
 * which stop releases.
 */
package com.zalmetor.zalmetor.player;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.widget.MediaController;

import com.google.android.exoplayer.util.Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DemoPlayerTest {

    private HttpServer server;
    private String url;
    private int durationMs;
    private DemoPlayer player;

    @Before
    public void serveClip() throws IOException {
        final byte[] clip = read(getClass().getResourceAsStream("clip.mp4"));
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/clip.mp4", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", "video/mp4");
                // The exact length is declared, so the body goes out with a Content-Length header
                // rather than chunked.
                exchange.sendResponseHeaders(200, clip.length);
                exchange.getResponseBody().write(clip);
                exchange.close();
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mp4";
        // Robolectric's MediaPlayer does not decode: it is given the duration the served file declares.
        durationMs = mvhdDurationMs(read(new URL(url).openStream()));
        // The second MediaInfo argument is the preparation delay in ms, so prepare finishes only
        // after 100 ms of idling.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMs, 100));

        Context context = RuntimeEnvironment.getApplication();
        player = new DemoPlayer(new ExtractorRendererBuilder(context, Util.getUserAgent(context, "ExoPlayerDemo"), Uri.parse(url)));
    }

    @After
    public void stop() {
        player.release();
        server.stop(0);
    }

    @Test
    public void preparesPlaysPausesAndReportsTime() {
        MediaController.MediaPlayerControl control = player.getPlayerControl();
        player.prepare();
        player.setPlayWhenReady(true);
        // Nothing has run on the main looper yet, so preparation is unfinished and the duration is
        // still unknown (-1).
        assertEquals(-1, player.getDuration());

        // 100 ms to finish preparing, then 500 ms of playing, so the position is 500.
        idle(100 + 500);
        // 2000 is the duration the served clip's mvhd box gives.
        assertEquals(2000, control.getDuration());
        assertTrue(control.isPlaying());
        assertEquals(500, control.getCurrentPosition());

        control.pause();
        // Paused: 400 ms pass, but the position stays at 500.
        idle(400);
        assertFalse(control.isPlaying());
        assertEquals(500, control.getCurrentPosition());

        control.start();
        idle(300);
        assertTrue(control.isPlaying());
        // Resumed at 500 and played for 300 ms, so the position is 800.
        assertEquals(800, player.getCurrentPosition());
    }

    @Test
    public void loopsWhenItHasTo() {
        EventLogger eventLogger = new EventLogger(player);
        eventLogger.setHaveToLoop(true);
        eventLogger.startSession();
        player.addListener(eventLogger);
        player.setInfoListener(eventLogger);
        player.setInternalErrorListener(eventLogger);
        player.prepare();
        player.setPlayWhenReady(true);

        // Preparation, one whole pass, then 300 ms more. A 2000 ms clip idles 2400 ms, so a
        // looping player stands 300 ms into its second pass.
        idle(100 + durationMs + 300);
        assertTrue(player.getPlayerControl().isPlaying());
        assertEquals(300, player.getCurrentPosition());
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The movie duration from the mp4's version-0 mvhd box. */
    private static int mvhdDurationMs(byte[] mp4) {
        // ISO-8859-1 maps each byte to one char, so the index is a byte offset, and i lands on the
        // box's version byte. In a version-0 box, version and flags take 4 bytes and the creation
        // and modification times 4 each. The 32-bit timescale follows at i+12 and the duration at
        // i+16, both read big-endian. A timescale of 1000 and a duration of 2000 give 2000 ms, and
        // the long product keeps duration*1000 from overflowing int.
        int i = new String(mp4, StandardCharsets.ISO_8859_1).indexOf("mvhd") + 4;
        ByteBuffer box = ByteBuffer.wrap(mp4);
        return (int) (box.getInt(i + 16) * 1000L / box.getInt(i + 12));
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Only the n bytes actually read are copied, until read returns -1 at the end of the
        // stream.
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }
}
