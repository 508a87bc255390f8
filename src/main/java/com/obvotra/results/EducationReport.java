/*
 * Shows an education comparison page for the process passed in the launching intent, inside a
 * WebView that sends the stored login token as a bearer header. onCreate reads the serialized
 * "Process" extra, builds the page address from its PID, configures the WebView, attaches a
 * progress-bar client and a finish tracker, then loads the page. Without the extra the activity
 * closes at once. onResume hands off to a shared verification check on every resume.
 */
package com.obvotra.results;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.obvotra.R;
import com.obvotra.helpers.ActivityUtils;
import com.obvotra.helpers.LoginTokenHelpers;
import com.google.firebase.analytics.FirebaseAnalytics;

import obvotra.sdk.api.ObvotraProcess;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("SetJavaScriptEnabled")
public class EducationReport extends AppCompatActivity {
    ObvotraProcess process;
    String activeUrl;

    WebView webView;

    String url;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * The loading states are boxed Integer objects, so they are compared with equals rather than
     * ==.
     */
    private final Integer LOADING_FINISHED = 0;
    private final Integer LOADING = 1;
    private final Integer LOADING_STOPPED = 2;
    /**
     * Starts at LOADING; only onPageFinished changes it, and only to LOADING_FINISHED when it is
     * not LOADING_STOPPED. Nothing in this class ever sets LOADING_STOPPED.
     */
    Integer loadingState = LOADING;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_web_view);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        if (getIntent().hasExtra("Process")) {
            process = (ObvotraProcess) getIntent().getSerializableExtra("Process");
            // The page address embeds the process PID and a query flag that turns off the page
            // header.
            url = "https://obvotra.com/compare-embed/education-ui/" + process.getPID() + "/1?header=false";

            webView = (WebView) findViewById(R.id.webView);

            if (webView != null) {
                WebSettings webSettings = webView.getSettings();
                //Enable JavaScript executions
                webSettings.setJavaScriptEnabled(true);
                //Allow user to scale the page
                webSettings.setBuiltInZoomControls(true);
                //Hide the zoom controls
                webSettings.setDisplayZoomControls(false);
                //Scale the loaded web page to fit on screen
                webSettings.setLoadWithOverviewMode(true);
                // Together with overview mode, the page is laid out at its declared viewport width
                // and then zoomed out to fit the screen.
                webSettings.setUseWideViewPort(true);
                //Use the default cache behaviour
                webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
                //Open database access
                webSettings.setDatabaseEnabled(true);
                //Allow HTML5 local storage
                webSettings.setDomStorageEnabled(true);
                //Allow zoom
                webSettings.setSupportZoom(true);
                webSettings.setAllowFileAccess(true);

                //Add WebChromeClient
                webView.setWebChromeClient(new WebChromeClient() {
                    // The progress bar is looked up on each callback and skipped if the layout has
                    // none. It is shown and updated below 100 and hidden at exactly 100.
                    public void onProgressChanged(WebView view, int progress) {
                        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
                        if (progressBar != null) {
                            if (progress < 100) {
                                progressBar.setProgress(progress);
                                progressBar.setVisibility(View.VISIBLE);
                            } else if (progress == 100) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    }
                });

                Map<String, String> headerParamValueData = new HashMap<>();
                // The token is read from shared preferences when the page is set up, and this
                // header map is passed only to the initial loadUrl call below.
                headerParamValueData.put("Authorization", "Bearer " + LoginTokenHelpers.getLoginTokenFromSharedPrefs(this).getTemporarySecurityCode());

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(final WebView view, final String url) {
                        // A stopped load stays marked as stopped, so a late finish callback does
                        // not overwrite it.
                        if (!loadingState.equals(LOADING_STOPPED))
                            loadingState = LOADING_FINISHED;
                    }
                });
                webView.loadUrl(url, headerParamValueData);
                activeUrl = url;
            }

            // Set after loadUrl, and also when no WebView was found in the layout.
            loadingState = LOADING;

        } else {
            // Without a Process extra there is no page address to build.
            finish();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, including the first one after onCreate, with the layout root id
        // and the analytics instance.
        ActivityUtils.checksVerifiedOrReload(this, R.id.llResultWebView, mFirebaseAnalytics);
    }
}
