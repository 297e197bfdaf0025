/*
 * Shows the bundled privacy policy from the app assets in a full-screen WebView built in code,
 * with scripting and zoom turned off. Back closes the screen, and the WebView is destroyed along
 * with the activity.
 */
package io.github.soldavia.colorchain;

import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 隐私政策的原生展示页。
 * 内容为打包进原生 assets 的 public/privacy.html（file:// 加载）。
 * 关闭 JS 与缩放，像个原生文档页。
 * 用法：startActivity(new Intent(ctx, PrivacyActivity.class))。
 */
public class PrivacyActivity extends AppCompatActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(false); // 政策页无脚本，关掉
        s.setSupportZoom(false);
        s.setLoadWithOverviewMode(false);
        webView.setBackgroundColor(Color.parseColor("#FAF3E6")); // 米色底
        // A plain WebViewClient keeps link navigations inside this WebView instead of handing them
        // to an external browser.
        webView.setWebViewClient(new WebViewClient()); // 不外跳，留在本页
        webView.loadUrl("file:///android_asset/public/privacy.html");
    }

    // 系统返回：直接关闭页面
    @Override
    public void onBackPressed() {
        // Finishing directly skips WebView history, so pages reached through links are not stepped
        // back through.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Nulling the field after destroy prevents a second destroy on the same WebView.
        if (webView != null) { webView.destroy(); webView = null; }
        super.onDestroy();
    }
}
