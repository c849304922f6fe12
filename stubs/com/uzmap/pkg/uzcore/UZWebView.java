package com.uzmap.pkg.uzcore;

import android.app.Activity;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Stand-in for the APICloud engine's page web view: the page that a module belongs to. The engine
 * hands the page's events to its script; here a host (the example, a test) overrides
 * sendEventToHtml5 to see them.
 */
public class UZWebView extends WebView {

    private final Activity mActivity;

    public UZWebView(Activity activity) {
        super(activity);
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    /**
     * Hands the event to the page's script, as api.sendEvent's listeners receive it.
     */
    public void sendEventToHtml5(String name, JSONObject extra) {
        evaluateJavascript("api.sendEvent({name:" + JSONObject.quote(name) + ",extra:"
                + (extra == null ? "{}" : extra.toString()) + "})", null);
    }
}
