/*
 * Shows a web page inside the app: the title and URL come from the "title" and "url" intent
 * extras, link clicks stay in the same WebView, and the back key steps through the page history
 * before closing the activity.
 */
package com.ralroza.sansui.ui.activty;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ralroza.sansui.BaseActivity;
import com.ralroza.sansui.R;

/**
 * 用于显示h5页面、网站页面
 */
public class Web extends BaseActivity {
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView, which is why it comes
        // first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); //去除标题栏

        setContentView(R.layout.act_webview);
        findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();
        ((TextView)findViewById(R.id.tv_title)).setText(intent.getStringExtra("title"));

        webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        // JavaScript, DOM storage and database storage are enabled, while LOAD_NO_CACHE makes
        // every load go to the network.
        webSettings.setJavaScriptEnabled(true);//开启javascript
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Returning true after loadUrl keeps each followed link in this WebView instead of handing
        // it to an external browser.
        webView.setWebViewClient(new WebViewClient() { //不用跳到浏览器
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,GeolocationPermissions.Callback callback){
                // Location access is refused for every origin, and passing false for retain means
                // the decision is not remembered between requests.
                callback.invoke(origin,false,false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        });
        webView.loadUrl(intent.getStringExtra("url"));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks back through the WebView history; only when there is no earlier page
        // does the default handling close the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
