/*
 * Opens an ad's url in a screen with a coloured top bar, a title and a back arrow; actionStart
 * packs the three values into intent extras that onCreate reads back.
 */
package com.dorrobex.module.tiny.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dorrobex.sdk.tinyplayer.R;

/**
 * Shows an ad's page: a top bar in the ad's colour with its title and a back arrow, over a web view
 * of the url.
 */
public class AdWebviewActivity extends Activity {

    public static void actionStart(Context context, String url, String topBarColor, String title) {
        Intent intent = new Intent(context, AdWebviewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("topBarColor", topBarColor);
        intent.putExtra("title", title);
        // Starting from a context that is not an activity, such as the application, needs
        // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to run before setContentView, or requestWindowFeature throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tiny_player_layout_ad_activity);
        // Color.parseColor accepts forms like "#FF3366" or "red"; other text, or a missing extra,
        // throws.
        findViewById(R.id.ad_top_bar).setBackgroundColor(Color.parseColor(getIntent().getStringExtra("topBarColor")));
        ((TextView) findViewById(R.id.ad_title)).setText(getIntent().getStringExtra("title"));
        findViewById(R.id.ad_back_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        WebView webView = findViewById(R.id.activity_main_webview);
        // A plain WebViewClient keeps links that are followed inside this web view instead of
        // handing them to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
