/*
 * Shows a dictionary lookup for the intent's "query" extra in a WebView. On first creation the
 * query is URL-encoded into a form body and POSTed; a recreated activity restores the WebView's
 * saved state instead. A WebViewClient keeps every link inside this WebView and drives a progress
 * bar, with two flags so that a load cut short by a redirect doesn't hide the bar early.
 */
package co.ixtara.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jarir.reader.R;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class WebDictionaryActivity extends BaseActivity {
    public static final String TAG = WebDictionaryActivity.class.getSimpleName();
    public WebView webView;

    @Override
    public void logCrashContext() {
        FirebaseCrashlytics.getInstance().log(new StringBuilder()
                .append("E/")
                .append(TAG)
                .append(getIntent() == null? "null": getIntent().toString())
                .toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_dictionary);
        Intent intent = getIntent();
        // Without an intent there is no query, so the activity closes at once.
        if (intent == null) {
            finish();
            return;
        }
        String query = intent.getStringExtra("query");
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ab_back);
        setSupportActionBar(toolbar);
        // From KitKat on, translucent bars are cleared. On KitKat exactly, translucent status is
        // then turned back on and the SystemBarTintManager is set up with statusbar_solid.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
            SystemBarTintManager statusBarTinter = new SystemBarTintManager(this);
            statusBarTinter.setStatusBarTintEnabled(true);
            statusBarTinter.setStatusBarTintResource(R.color.statusbar_solid);
            statusBarTinter.setNavigationBarTintEnabled(true);
            statusBarTinter.setNavigationBarTintResource(R.color.statusbar_solid);
        }

        setTitle(query);
        webView = findViewById(R.id.webview);
        final ProgressBar progressBar = findViewById(R.id.progressBar);

        CookieManager.getInstance().setAcceptCookie(true);
        WebSettings webSettings = webView.getSettings();
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
            // With MIXED_CONTENT_NEVER_ALLOW, an HTTPS page won't load HTTP subresources.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        webView.setWebViewClient(new WebViewClient() {
            // pageFinished is false from a load's start or redirect until its finish.
            // urlOverridden marks a redirect that arrived while the earlier load was still
            // running.
            public boolean pageFinished = true;
            public boolean urlOverridden = false;

            @Override
            public void onPageFinished(WebView view, String url) {
                // Example: page A starts and pageFinished turns false. A link to B arrives before
                // A finishes, so urlOverridden turns true. A's finish only clears urlOverridden
                // and keeps the bar, and B's finish sets pageFinished and hides it.
                if (!urlOverridden) {
                    pageFinished = true;
                }
                if (pageFinished && !urlOverridden) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    urlOverridden = false;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                pageFinished = false;
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!pageFinished) {
                    urlOverridden = true;
                }
                // Loading the URL here and returning true keeps navigation in this WebView instead
                // of handing it to another app.
                pageFinished = false;
                webView.loadUrl(url);
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient());

        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            // The query goes into a form body, so it has to be URL-encoded
            String encodedQuery;
            try {
                // A null query becomes the text "null" through String.valueOf. Every Java platform
                // supports UTF-8, so the fallback to the raw query is not expected to run.
                encodedQuery = URLEncoder.encode(String.valueOf(query), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                encodedQuery = query;
            }
            String postData = "h=620&w=350&ddict=enar&search=" + encodedQuery;
            webView.postUrl("https://api.dictionary-store.example/v4.1/store/dictionary", postData.getBytes());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's back-forward list so onCreate can restore it instead of posting
        // again.
        webView.saveState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
