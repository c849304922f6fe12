/*
 * Finds the Activity that hosts a view's context.
 */
package com.dorrobex.module.tiny.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class PlayerUtils {

    /**
     * The Activity behind the context, null when there is none.
     */
    public static Activity scanForActivity(Context context) {
        if (context instanceof Activity) {
            return (Activity) context;
        }
        // Unwraps one ContextWrapper layer per call until it reaches an Activity or a context that
        // is not a wrapper; a themed wrapper around an Activity returns that Activity.
        if (context instanceof ContextWrapper) {
            return scanForActivity(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }
}
