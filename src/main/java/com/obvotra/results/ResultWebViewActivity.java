/*
 * Shows one result's comparison page in a WebView and offers menu actions on the result's source
 * address and comparison link. onCreate reads the optional "share" and "Process" extras and
 * requires both "url" and "CompareUrl", finishing if either is missing; it then configures the
 * WebView and loads the comparison link. The home button acts as stop, reload or close depending
 * on loadingState: LOADING stops and shows a refresh icon, LOADING_STOPPED reloads activeUrl, and
 * any other state finishes. onPageFinished moves a load that was not stopped to LOADING_FINISHED
 * and shows the back icon.
 */
package com.obvotra.results;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.obvotra.R;
import com.obvotra.helpers.ActivityUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

import obvotra.sdk.api.ObvotraProcess;

@SuppressLint("SetJavaScriptEnabled")
public class ResultWebViewActivity extends AppCompatActivity {
    ObvotraProcess process;
    /**
     * The last address passed to loadUrl. Reloading from the stopped state uses it, so after
     * go_to_url a reload targets the source address.
     */
    String activeUrl;
    String compareUrl;
    /**
     * Either the source address or the internal database title string when the record had no URL.
     * onCreateOptionsMenu compares it with that string.
     */
    String url;
    /**
     * Text sent by the share_result item; null when the extra is absent.
     */
    String share;
    WebView webView;
    private FirebaseAnalytics mFirebaseAnalytics;

    private final Integer LOADING_FINISHED = 0;
    private final Integer LOADING = 1;
    private final Integer LOADING_STOPPED = 2;
    Integer loadingState = LOADING;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_web_view);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        if (getIntent().hasExtra("share")) {
            share = getIntent().getExtras().getString("share");
        }
        if (getIntent().hasExtra("Process")) {
            process = (ObvotraProcess) getIntent().getSerializableExtra("Process");
        }
        if (getIntent().hasExtra("url") && getIntent().hasExtra("CompareUrl")) {
            compareUrl = getIntent().getExtras().getString("CompareUrl");
            url = getIntent().getExtras().getString("url");
            // Rebuilds the options menu so it reflects the url just read.
            invalidateOptionsMenu();
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeAsUpIndicator(ActivityCompat.getDrawable(this, R.drawable.ic_clear_blue_24dp));
                // The url is inserted into the markup as is and rendered as small coloured
                // subtitle text.
                getSupportActionBar().setSubtitle(Html.fromHtml("<font color='#17a2fe'><small>" + url + "</small></font>"));
            }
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
                webSettings.setUseWideViewPort(true);
                //Use the default cache behaviour
                webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
                //Open database access
                webSettings.setDatabaseEnabled(true);
                //Allow HTML5 local storage
                webSettings.setDomStorageEnabled(true);
                //Allow zoom
                webSettings.setSupportZoom(true);

                //Add WebChromeClient
                webView.setWebChromeClient(new WebChromeClient() {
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

                    @Override
                    public void onReceivedTitle(WebView view, String t){
                        // Each page title the WebView receives replaces the action bar title.
                        getSupportActionBar().setTitle(t);
                    }
                });

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(final WebView view, final String url) {
                        // When a stopped load still reports finish, the state and the refresh icon
                        // stay as they are. Otherwise the back icon shows that the next home press
                        // closes the activity.
                        if (!loadingState.equals(LOADING_STOPPED)) {
                            loadingState = LOADING_FINISHED;
                            getSupportActionBar().setHomeAsUpIndicator(ActivityCompat.getDrawable(ResultWebViewActivity.this, R.drawable.back));
                        }
                    }

                });
                // Loaded without extra headers; activeUrl records it for later reloads.
                webView.loadUrl(compareUrl);
                activeUrl = compareUrl;
            }

            // Set after loadUrl, and also when no WebView was found in the layout.
            loadingState = LOADING;

        } else {
            finish();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ActivityUtils.checksVerifiedOrReload(this, R.id.llResultWebView, mFirebaseAnalytics);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The null check comes first. A url equal to the internal database title selects the
        // alternate menu resource.
        if (url != null && url.equals(getString(R.string.internal_database_title))) {
            getMenuInflater().inflate(R.menu.menu_web_view_result_no_url, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_web_view_result, menu);

        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch( item.getItemId() ) {
            case android.R.id.home:
                // Icon cycle: clear while loading, refresh once stopped, clear again while
                // reloading. After finishing, the back icon is shown and a press closes the
                // activity.
                if (loadingState.equals(LOADING)) {
                    webView.stopLoading();
                    loadingState = LOADING_STOPPED;
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setHomeAsUpIndicator(ActivityCompat.getDrawable(this, R.drawable.ic_refresh_blue_24dp));
                    }
                }
                else if(loadingState.equals(LOADING_STOPPED)) {
                    loadingState = LOADING;
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setHomeAsUpIndicator(ActivityCompat.getDrawable(this, R.drawable.ic_clear_blue_24dp));
                    }
                    // Reloads whatever was loaded last, which is either the comparison page or the
                    // source page.
                    webView.loadUrl(activeUrl);
                }
                else
                {
                    finish();
                }
                return true;
            case R.id.go_to_url:
                // LOADING is set before loadUrl so the home button can stop this load, and
                // activeUrl follows the new address.
                loadingState = LOADING;
                webView.loadUrl(url);
                activeUrl = url;
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setHomeAsUpIndicator(ActivityCompat.getDrawable(this, R.drawable.ic_clear_blue_24dp));
                }
                return true;
            case R.id.copy_result_link:
                ClipboardManager clipboardManagerURL = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // A plain-text clip of the source address with an empty label.
                ClipData clipUrl = ClipData.newPlainText("", url);
                clipboardManagerURL.setPrimaryClip(clipUrl);
                return true;
            case R.id.open_url_external:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // ACTION_VIEW hands the address to another app. startActivity throws
                // ActivityNotFoundException if no app handles it.
                intent.setData(Uri.parse(url));
                startActivity(intent);
                return true;
            case R.id.copy_compare_link:
                ClipboardManager clipboardManagerCompare = (ClipboardManager)
                        getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipCompare = ClipData.newPlainText("", compareUrl);
                clipboardManagerCompare.setPrimaryClip(clipCompare);
                return true;
            case R.id.open_compare_external:
                Intent compareIntent = new Intent(Intent.ACTION_VIEW);
                compareIntent.setData(Uri.parse(compareUrl));
                startActivity(compareIntent);
                return true;
            case R.id.share_result:
                Bundle bundle = new Bundle();
                // Logs an analytics share event, then sends the share text as plain text through
                // ACTION_SEND.
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Share Single Result");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        share);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                return true;
            default:
                // Any other item falls back to the default handling.
                return super.onOptionsItemSelected(item);
        }
    }
}
