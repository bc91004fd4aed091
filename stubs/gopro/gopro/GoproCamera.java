// Stand-in for a GoPro camera on the phone's Wi-Fi (a device: not rebuilt). It serves what the app
// reads from the camera's web server: the DCIM listing pages, and each clip's MP4, its
// low-resolution LRV copy and its THM thumbnail, made with Debian's ffmpeg when it starts.
package gopro;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GoproCamera {

    public static final int PORT = 8080;
    /** The camera's one folder and its clips, each with the test pattern it shows. */
    public static final String FOLDER = "100GOPRO";
    private static final String[][] CLIPS = {{"GOPR0001", "testsrc"}, {"GOPR0002", "smptebars"}};
    /** How long each clip lasts, in seconds. */
    public static final int SECONDS = 14;

    private final HttpServer http;
    private final File dcim;

    private GoproCamera(File dcim) throws IOException {
        this.dcim = dcim;
        // Listens on the loopback address at the camera's port 8080, whereas a real camera answers
        // on its own Wi-Fi network address.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        http.start();
    }

    /** Films the clips, then answers on 127.0.0.1:8080. */
    public static GoproCamera start() throws IOException, InterruptedException {
        File dcim = Files.createTempDirectory("gopro").toFile();
        File folder = new File(dcim, FOLDER);
        folder.mkdirs();
        for (String[] clip : CLIPS) {
            // the camera's own file (HD), its low-resolution copy and its thumbnail
            ffmpeg(clip[1] + "=size=640x360:rate=30", "-t", String.valueOf(SECONDS), "-g", "30", "-pix_fmt", "yuv420p",
                    "-f", "mp4", new File(folder, clip[0] + ".MP4").getPath());
            ffmpeg(clip[1] + "=size=320x180:rate=30", "-t", String.valueOf(SECONDS), "-g", "30", "-pix_fmt", "yuv420p",
                    "-f", "mp4", new File(folder, clip[0] + ".LRV").getPath());
            ffmpeg(clip[1] + "=size=160x120", "-frames:v", "1", "-an", "-f", "mjpeg", new File(folder, clip[0] + ".THM").getPath());
        }
        return new GoproCamera(dcim);
    }

    private static void ffmpeg(String video, String... output) throws IOException, InterruptedException {
        String[] head = {"ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", video, "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100"};
        String[] command = new String[head.length + output.length];
        System.arraycopy(head, 0, command, 0, head.length);
        System.arraycopy(output, 0, command, head.length, output.length);
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String said = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("ffmpeg failed: " + said);
    }

    public void stop() {
        http.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type = "text/html";
        File file = new File(dcim, path.replaceFirst("^/videos/DCIM/?", ""));
        if (path.equals("/")) {
            body = page("Camera", "<a href=\"/videos/DCIM/\">DCIM</a>");
        } else if (!path.startsWith("/videos/DCIM") || path.contains("..") || !file.exists()) {
            body = page("Not found", "");
            exchange.sendResponseHeaders(404, body.length);
            write(exchange, body);
            return;
        } else if (file.isDirectory()) {
            StringBuilder rows = new StringBuilder();
            for (String name : new java.util.TreeSet<>(java.util.Arrays.asList(file.list()))) {
                File f = new File(file, name);
                String link = "/videos/DCIM/" + (file.equals(dcim) ? "" : file.getName() + "/") + name + (f.isDirectory() ? "/" : "");
                rows.append("<tr><td><a class=\"link\" href=\"").append(link).append("\">").append(name).append(f.isDirectory() ? "/" : "")
                        .append("</a></td><td>").append(new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.US).format(new Date(f.lastModified())))
                        .append("</td><td>").append(f.isDirectory() ? "-" : f.length()).append("</td></tr>");
            }
            body = page("Index of " + path, "<table>" + rows + "</table>");
        } else {
            body = Files.readAllBytes(file.toPath());
            type = file.getName().endsWith(".THM") ? "image/jpeg" : "video/mp4";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        write(exchange, body);
    }

    private static byte[] page(String title, String content) {
        return ("<html><head><title>" + title + "</title></head><body>" + content + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    private static void write(HttpExchange exchange, byte[] body) throws IOException {
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
