package ralrelia.async;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import ralrelia.Constants;

import java.net.URI;

/**
 * A bound service that holds the websocket over which the store management screen streams its
 * monitoring reports, one socket for a location and gateway.
 */
public class SendDataService extends Service {

    private static final String TAG = SendDataService.class.getSimpleName();

    private final IBinder binder = new LocalBinder();
    private WebSocketClient mWebSocketClient;

    public class LocalBinder extends Binder {
        public SendDataService getService() {
            return SendDataService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Opens the websocket at Constants.BASE_URL_WEBSOCKET + locationID/gatewayID. The connection
     * is made in the background, so the client is not yet open when this returns.
     */
    public void startwebsocket(String locationID, String gatewayID) {
        closeWebSocket();
        URI uri = URI.create(Constants.BASE_URL_WEBSOCKET + locationID + "/" + gatewayID);
        mWebSocketClient = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                Log.d(TAG, "Websocket opened: " + uri);
            }

            @Override
            public void onMessage(String message) {
                Log.d(TAG, "Websocket message: " + message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                Log.d(TAG, "Websocket closed: " + reason);
            }

            @Override
            public void onError(Exception ex) {
                Log.e(TAG, "Websocket error", ex);
            }
        };
        mWebSocketClient.connect();
    }

    public WebSocketClient getmWebSocketClient() {
        return mWebSocketClient;
    }

    public void closeWebSocket() {
        if (mWebSocketClient != null) {
            mWebSocketClient.close();
        }
    }

    @Override
    public void onDestroy() {
        closeWebSocket();
        super.onDestroy();
    }
}
