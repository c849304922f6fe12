/*
 * Shows text on one line that scrolls endlessly while setNeedFocus(true) is in effect.
 */
package com.dorrobex.module.tiny.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A one-line text that scrolls while it is told to keep the focus.
 */
public class MarqueeTextView extends TextView {

    private boolean mNeedFocus;

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // A repeat limit of -1 makes the marquee loop indefinitely.
        setMarqueeRepeatLimit(-1);
    }

    public void setNeedFocus(boolean needFocus) {
        mNeedFocus = needFocus;
        setSelected(needFocus);
    }

    /**
     * Reports focus from the flag rather than from real focus, so the marquee runs without the
     * view taking input focus.
     */
    @Override
    public boolean isFocused() {
        return mNeedFocus;
    }
}
