// Stand-in for Capacitor's BridgeActivity (Capacitor's runtime is not served on Maven Central):
// a WebView with JavaScript on that loads the bundled web game.
package com.getcapacitor;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class BridgeActivity extends AppCompatActivity {
    protected Bridge bridge;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        bridge = new Bridge(webView);
        // The page is loaded by file URL here, whereas Capacitor serves the bundled assets from a
        // local http host.
        webView.loadUrl("file:///android_asset/public/index.html");
    }
}
