package com.solsavel.universelivenews;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * In-app browser: extra "paper" is {title, link}. A link that SM.isValidUrl rejects, such as the
 * Popular tab's search text, is searched for on the web instead.
 */
public class SMBrowser extends AppCompatActivity {
    private static final String searchUrl = "https://www.google.com/search?q=";
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smbrowser);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The extra must hold two entries; without it, paper[0] fails.
        String[] paper = getIntent().getStringArrayExtra("paper");
        setTitle(paper[0]);
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        String link = paper[1];
        // Text that is not a URL is URL-encoded into a web search, so titles with spaces or "&"
        // stay one query.
        webView.loadUrl(SM.isValidUrl(link) ? link : searchUrl + SM.urlEncode(link));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up acts as Back and closes this screen.
        onBackPressed();
        return true;
    }
}
