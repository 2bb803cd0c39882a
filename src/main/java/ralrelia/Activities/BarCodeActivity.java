package ralrelia.Activities;

import android.support.v7.app.AppCompatActivity;

/**
 * Registers an installed charging spot after its code is scanned.
 */
public class BarCodeActivity extends AppCompatActivity {
}
