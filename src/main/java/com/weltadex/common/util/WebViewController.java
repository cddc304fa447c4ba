package com.weltadex.common.util;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows a page in a WebView. The launching intent supplies the "layout" resource id, which must
 * hold the views webview_title and webview_page, the "title" and the "url".
 */
public class WebViewController extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // The caller's extras must carry the layout id, the title and the url.
        setContentView(bundle.getInt("layout"));

        // Ids are found by name in this app's package, so this class needs no R of its own.
        TextView title = findViewById(UtilMethods.getResId(getApplicationContext(), "webview_title", getPackageName()));
        title.setText(bundle.getString("title"));

        WebView webView = findViewById(UtilMethods.getResId(getApplicationContext(), "webview_page", getPackageName()));
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(bundle.getString("url"));
    }
}
