/*
 * Shows an upgrade dialog that cannot be dismissed, and passes the Upgrade click to a callback the
 * host sets beforehand.
 */
package ralrelia.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Tells the user that this app version is obsolete. Upgrade hands over to the UpgradeCallback,
 * which downloads the new APK.
 */
public class ObsoleteDialogFragment extends DialogFragment {

    /**
     * Held only in this instance, not in arguments or saved state. A fragment recreated by the
     * system has none until setUpgradeCallback is called again.
     */
    private UpgradeCallback upgradeCallback;

    public void setUpgradeCallback(UpgradeCallback upgradeCallback) {
        this.upgradeCallback = upgradeCallback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and taps outside the dialog do not close it; only the Upgrade button acts.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle("Upgrade required")
                .setMessage("This app version is obsolete. Please upgrade to continue.")
                .setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without a callback, Upgrade just closes the dialog.
                        if (upgradeCallback != null) {
                            upgradeCallback.onUpgradingClick();
                        }
                    }
                })
                .create();
    }

    public interface UpgradeCallback {
        void onUpgradingClick();
    }
}
