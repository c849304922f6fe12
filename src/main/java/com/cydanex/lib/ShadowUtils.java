/*
 * Reads one key from the manifest meta-data of the activity's own package.
 */
package com.cydanex.lib;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ShadowUtils {

    /**
     * The application's manifest meta-data value for the key as text, null when absent.
     */
    public static String getMetaDataValueByKey(Activity activity, String key) {
        try {
            // metaData is null when the manifest declares none, hence the check; any stored type
            // is turned into text, so an integer 5 comes back as "5".
            Bundle metaData = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object value = metaData == null ? null : metaData.get(key);
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
