package com.cydanex.lib;

import android.app.Activity;

import com.uzmap.pkg.uzcore.UZWebView;

/**
 * Holds the container activity, the app's activity that shows the web view once the gate passes.
 */
public class Shadow {

    private static final String START_PAGE = "file:///android_asset/index.html";
    private static final Shadow sInstance = new Shadow();
    private Activity mContainerActivity;

    public static Shadow sharedInstance() {
        return sInstance;
    }

    public Activity getContainerActivity() {
        return mContainerActivity;
    }

    public void setContainerActivity(Activity activity) {
        mContainerActivity = activity;
    }

    /**
     * Shows the engine's web view in the activity, with the app's start page.
     */
    public void showWebView(Activity activity) {
        UZWebView webView = new UZWebView(activity);
        activity.setContentView(webView);
        webView.loadUrl(START_PAGE);
    }
}
