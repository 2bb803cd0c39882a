package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the back office's monitoring websocket server. It accepts a connection at
 * /{location}/{gateway} and keeps the MONITORING_REPORT messages it receives, in order.
 */
public class MonitoringSocketServer extends WebSocketServer {

    /** The paths (/{location}/{gateway}) of the connections opened, in order. */
    public final List<String> connections = new CopyOnWriteArrayList<>();
    public final List<JsonObject> reports = new CopyOnWriteArrayList<>();
    /** How many connections are open now. */
    public volatile int open;

    public MonitoringSocketServer(String host, int port) {
        super(new InetSocketAddress(host, port));
        setReuseAddr(true);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        connections.add(handshake.getResourceDescriptor());
        open++;
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        open--;
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JsonObject json = new Gson().fromJson(message, JsonObject.class);
        if ("MONITORING_REPORT".equals(json.get("MESSAGE_TYPE").getAsString())) {
            reports.add(json);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
    }
}
