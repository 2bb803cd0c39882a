/*
 * Checks that the login screen's privacy policy link opens the web content screen on the policy
 * page, and that the close button then finishes that screen; PhoneRule gives each test a prepared
 * phone and a running back office.
 */
package ralrelia;

import android.webkit.WebView;

import com.powermat.installerapp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrelia.Activities.LogInActivity;
import ralrelia.Activities.WebContentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J5: the privacy policy, from the login screen's link. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyTest {

    @Rule
    public final PhoneRule phone = new PhoneRule();

    @Test
    public void linkOpensThePolicyAndCloseFinishes() {
        Phone.launch();
        LogInActivity login = Phone.next(LogInActivity.class);
        Phone.click(login, R.id.privacy_policy_tv);
        WebContentActivity policy = Phone.next(WebContentActivity.class);
        WebView webView = policy.findViewById(R.id.web_content_webview);
        // The expected string keeps its leading space, and assertEquals compares it exactly with
        // the last URL the WebView was asked to load.
        assertEquals(" https://s3.amazonaws.com/apps-dynres/2_0_0/PrivacyPolicy.htm", shadowOf(webView).getLastLoadedUrl());
        Phone.click(policy, R.id.web_content_bar_x);
        assertTrue(policy.isFinishing());
    }
}
