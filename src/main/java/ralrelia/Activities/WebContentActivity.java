/*
 * Shows the page at Constants.PRIVACY_POLICY_URL in a WebView and keeps the screen on while it is
 * visible. The close icon finishes the activity, and the back key steps through the WebView
 * history before leaving.
 */
package ralrelia.Activities;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import com.powermat.installerapp.R;

import ralrelia.Constants;

/**
 * Shows the privacy policy page.
 */
public class WebContentActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {


    private WebView webView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private boolean loadFinished;
    private boolean errorMsgShown;
    private Listener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_content);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //close button - finishes the web activity
        ImageView closeBtn = findViewById(R.id.web_content_bar_x);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //init web control
        webView = findViewById(R.id.web_content_webview);

            // The URL is loaded with the WebView's default settings and clients, since none are
            // configured here.
            webView.loadUrl(Constants.PRIVACY_POLICY_URL);
    }

    @Override
    public void onRefresh() {

    }


    /**
     * When the WebView has history, back goes to the previous page; otherwise the activity closes.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    public interface Listener {
        void onCloseClicked();
    }
}
