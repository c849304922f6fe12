package com.uzmap.pkg.uzkit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Stand-in for the APICloud engine's utility class: only the members that the modules call.
 */
public class UZUtility {

    /**
     * The Bitmap decoded from the file at path, null when there is none or it is no image.
     */
    public static Bitmap getLocalImage(String path) {
        if (path == null) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }
}
