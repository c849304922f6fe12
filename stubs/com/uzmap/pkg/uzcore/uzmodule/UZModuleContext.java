package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the APICloud engine's script call: its arguments and its callback. The engine (the
 * example, a test) hands one in for each call and receives the callback through success and error.
 */
public abstract class UZModuleContext {

    private final Context mContext;
    private final JSONObject mArgs;

    public UZModuleContext(Context context, JSONObject args) {
        mContext = context;
        mArgs = args == null ? new JSONObject() : args;
    }

    public abstract void success(JSONObject ret, boolean delete);

    public abstract void error(JSONObject ret, JSONObject err, boolean delete);

    public String optString(String key) {
        return mArgs.optString(key);
    }

    public boolean optBoolean(String key, boolean def) {
        return mArgs.optBoolean(key, def);
    }

    public int optInt(String key, int def) {
        return mArgs.optInt(key, def);
    }

    public long optLong(String key, long def) {
        return mArgs.optLong(key, def);
    }

    public JSONObject optJSONObject(String key) {
        return mArgs.optJSONObject(key);
    }

    public JSONArray optJSONArray(String key) {
        return mArgs.optJSONArray(key);
    }

    public String makeRealPath(String path) {
        return realPath(mContext, path);
    }

    /**
     * "fs://" is the app's private file folder (a folder path ends in "/"), "widget://" the app's
     * widget folder, where a page's local files lie; any other path stays as it is.
     */
    static String realPath(Context context, String path) {
        if (path == null) {
            return null;
        }
        if (path.startsWith("fs://")) {
            return context.getFilesDir().getAbsolutePath() + File.separator + path.substring(5);
        }
        if (path.startsWith("widget://")) {
            return new File(context.getFilesDir(), "widget").getAbsolutePath() + File.separator + path.substring(9);
        }
        return path;
    }
}
