/*
 * Opens a url in a plain WebView inside a full-screen, title-less dialog over the given activity;
 * the one shared instance is reached through sharedInstance.
 */
package com.cydanex.lib;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;

public class ShadowNetwork {

    private static final ShadowNetwork sInstance = new ShadowNetwork();

    public static ShadowNetwork sharedInstance() {
        return sInstance;
    }

    /**
     * Shows the page full screen over the activity; back closes it.
     */
    public void jump(Activity activity, String url) {
        WebView webView = new WebView(activity);
        webView.loadUrl(url);
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        dialog.setContentView(webView);
        dialog.show();
    }
}
