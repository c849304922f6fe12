package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.uzmap.pkg.uzcore.UZWebView;

import org.json.JSONObject;

/**
 * Stand-in for the APICloud engine's module base class: one instance per page, whose jsmethod_
 * methods the page's script calls.
 */
public class UZModule {

    private final UZWebView mWebView;

    public UZModule(UZWebView webView) {
        mWebView = webView;
    }

    /**
     * The Activity that holds the page.
     */
    public Activity context() {
        return mWebView.getActivity();
    }

    public String makeRealPath(String path) {
        return UZModuleContext.realPath(context(), path);
    }

    /**
     * Puts the view over the page in the Activity's content. fixedOn names a frame of the page and
     * fixed tells whether the view scrolls with it; the page here is one frame that never scrolls.
     */
    public void insertViewToCurWindow(View view, FrameLayout.LayoutParams params, String fixedOn, boolean fixed) {
        ViewGroup content = context().findViewById(android.R.id.content);
        content.addView(view, params);
    }

    public void removeViewFromCurWindow(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
    }

    public void sendEventToHtml5(String name, JSONObject extra) {
        mWebView.sendEventToHtml5(name, extra);
    }

    /**
     * The engine calls this when the page closes.
     */
    public void onClean() {
    }
}
