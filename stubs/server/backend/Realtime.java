// Stand-in realtime service for this app: the Pusher protocol over a websocket (public channels only).
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pusher.java_websocket.WebSocket;
import com.pusher.java_websocket.handshake.ClientHandshake;
import com.pusher.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.Selector;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps each open connection's set of subscribed channels. publish sends to every connection whose
 * set holds the channel, and a connection's set is dropped when it closes.
 */
public class Realtime extends WebSocketServer {

    private final Map<WebSocket, Set<String>> channels = new ConcurrentHashMap<>();
    private final AtomicLong sockets = new AtomicLong();
    private volatile Exception startError;

    public Realtime(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
    }

    /** Starts the server and returns once it accepts connections. */
    void startAndWait() throws IOException {
        start();
        for (int i = 0; i < 250; i++) {
            try {
                new Socket("127.0.0.1", getPort()).close();
                if (startError == null) return;
                break; // another server has the port
            } catch (IOException e) {
                if (startError != null) break;
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ie) {
                    break;
                }
            }
        }
        shutdown();
        throw new IOException("Realtime service could not listen on port " + getPort(), startError);
    }

    void shutdown() {
        try {
            stop();
            // The library closes its listening channel but not the selector it is registered with,
            // and the socket stays open (listening, with no one to accept) until that selector closes.
            Field selector = WebSocketServer.class.getDeclaredField("selector");
            selector.setAccessible(true);
            if (selector.get(this) != null) ((Selector) selector.get(this)).close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void send(WebSocket conn, String event, String channel, JsonObject data) {
        JsonObject message = new JsonObject();
        message.addProperty("event", event);
        if (channel != null) message.addProperty("channel", channel);
        // Pusher sends the data as a JSON-encoded string.
        message.addProperty("data", data.toString());
        if (conn.isOpen()) conn.send(message.toString());
    }

    /** Sends an event to every connection subscribed to the channel. */
    public void publish(String channel, String event, JsonObject data) {
        for (Map.Entry<WebSocket, Set<String>> e : channels.entrySet()) {
            if (e.getValue().contains(channel)) send(e.getKey(), event, channel, data);
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        // Only the /app/ prefix is checked, so any app key connects, where Pusher closes unknown
        // apps with 4001.
        if (!handshake.getResourceDescriptor().startsWith("/app/")) {
            conn.close(4001, "Unknown app");
            return;
        }
        channels.put(conn, new CopyOnWriteArraySet<String>());
        send(conn, "pusher:connection_established", null,
                Store.obj("socket_id", sockets.incrementAndGet() + "." + System.nanoTime() % 1000000, "activity_timeout", 120));
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JsonObject message = new JsonParser().parse(text).getAsJsonObject();
        String event = Store.str(message, "event");
        JsonElement data = message.get("data");
        if (data != null && data.isJsonPrimitive()) data = new JsonParser().parse(data.getAsString());
        String channel = data != null && data.isJsonObject() ? Store.str(data.getAsJsonObject(), "channel") : null;
        Set<String> subscribed = channels.get(conn);
        if (subscribed == null) return;
        if ("pusher:subscribe".equals(event) && channel != null) {
            // Any channel name subscribes without auth, private and presence ones included, where
            // Pusher requires a signature for those.
            subscribed.add(channel);
            send(conn, "pusher_internal:subscription_succeeded", channel, new JsonObject());
        } else if ("pusher:unsubscribe".equals(event) && channel != null) {
            subscribed.remove(channel);
        } else if ("pusher:ping".equals(event)) {
            send(conn, "pusher:pong", null, new JsonObject());
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        channels.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) startError = ex;
    }
}
