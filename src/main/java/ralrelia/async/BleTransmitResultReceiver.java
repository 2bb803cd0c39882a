/*
 * Turns result codes sent through an Android ResultReceiver into calls on a
 * BleTransmitCallbackReceiver listener. The constructor rejects any handler that is not bound to
 * the main looper, so onReceiveResult, and with it the listener, runs on the main thread. Code 0
 * calls onTransmitSuccessfullyStarted. Code -1 reads an error code from the bundle and calls
 * onTransmitFailed. Any other code is only logged, and while no listener is set, results are
 * dropped.
 */
package ralrelia.async;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

public final class BleTransmitResultReceiver extends ResultReceiver {

    static final int TRANSMIT_RESULT_SUCCESS = 0;
    static final int TRANSMIT_RESULT_FAILURE = -1;
    /**
     * Same value as TRANSMIT_RESULT_SUCCESS, but it is used only as the default error code inside
     * a failure bundle, never as a result code.
     */
    static final int ERROR_UNKNOWN = 0;
    public final static String EXTRA_ERROR_CODE = "EXTRA_ERROR_CODE";

    private final static String TAG = BleTransmitResultReceiver.class.getSimpleName();

    private BleTransmitCallbackReceiver bleTransmitCallbackReceiver;

    public BleTransmitResultReceiver(Handler handler) {
        super(handler);
        // Building this receiver with a handler on a background looper throws at construction, not
        // later at delivery time.
        if (!handler.getLooper().equals(Looper.getMainLooper())) {
            throw new RuntimeException("Given handler is not to main thread!");
        }
    }

    /**
     * Can be called at any time, including with null. Results that arrive while the field is null
     * are ignored.
     */
    public void setCallbackReceiver(BleTransmitCallbackReceiver bleTransmitCallbackReceiver) {
        this.bleTransmitCallbackReceiver = bleTransmitCallbackReceiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        switch (resultCode) {
            case TRANSMIT_RESULT_SUCCESS:
                if (bleTransmitCallbackReceiver != null) {
                    bleTransmitCallbackReceiver.onTransmitSuccessfullyStarted();
                }
                break;
            case TRANSMIT_RESULT_FAILURE:
                if (bleTransmitCallbackReceiver != null) {
                    // BleTransmitService sends the advertiser's error code; a bundle without one
                    // falls back to ERROR_UNKNOWN (0).
                    int errorCode = resultData.getInt(EXTRA_ERROR_CODE, ERROR_UNKNOWN);
                    bleTransmitCallbackReceiver.onTransmitFailed(errorCode);
                }
                break;
            default:
                Log.w(TAG, "Got invalid resultCode for BLE transmit: " + resultCode);
        }
    }

    public interface BleTransmitCallbackReceiver {

        void onTransmitSuccessfullyStarted();

        void onTransmitFailed(int errorCode);

    }

}
