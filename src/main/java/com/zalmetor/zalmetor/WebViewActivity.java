package com.zalmetor.zalmetor;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of a Discover banner (the "webview" extra) under a toolbar titled with its message.
 */
public class WebViewActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        // Callers must pass a DiscoveryWebView as the "webview" extra, because both the toolbar
        // title and the loaded page come from it.
        DiscoveryWebView discoveryWebView = getIntent().getParcelableExtra("webview");
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(discoveryWebView.getMessage());
        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation icon behaves as the system back key, so leaving this screen takes
                // the same path either way.
                onBackPressed();
            }
        });
        webView = (WebView) findViewById(R.id.web_view);
        // Links open inside this screen rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(discoveryWebView.getUrl());
    }
}
