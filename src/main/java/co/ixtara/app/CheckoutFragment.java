/*
 * Shows the store's checkout page in a WebView with JavaScript on, at a URL built from the
 * single-login token and an optional book id. Both setters write into the arguments Bundle and
 * must run before the view is created, because the URL is built in onCreateView.
 */
package co.ixtara.app;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.jarir.reader.R;

/**
 * The store's web checkout, signed in with a single-login token, for a book when its id is given.
 */
public class CheckoutFragment extends Fragment {

    public void setCheckoutToken(String token) {
        args().putString("token", token);
    }

    public void setBookId(String bookId) {
        args().putString("book_id", bookId);
    }

    /**
     * Creates the arguments Bundle on first use, so either setter may be called first and neither
     * wipes the other's value.
     */
    private Bundle args() {
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
        return getArguments();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = (WebView) inflater.inflate(R.layout.fragment_checkout, container, false);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getCheckoutUrl());
        return webView;
    }

    /**
     * With token abc and book id 42, the URL is api_base_url + "checkout?token=abc&book_id=42";
     * with no book id, only the token parameter is added.
     */
    public String getCheckoutUrl() {
        Uri.Builder url = Uri.parse(getString(R.string.api_base_url) + "checkout").buildUpon()
                .appendQueryParameter("token", args().getString("token"));
        if (args().getString("book_id") != null) {
            url.appendQueryParameter("book_id", args().getString("book_id"));
        }
        return url.build().toString();
    }
}
