/*
 * Turns the call's "data" array into video item models and encodes bitmaps as Base64 PNG text.
 * Both list getters share one parser and differ only in the live flag they pass.
 */
package com.dorrobex.module.tiny.util;

import android.graphics.Bitmap;
import android.util.Base64;

import com.dorrobex.module.tiny.bean.VideoInfoModel;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModuleUtil {

    /**
     * The on-demand items of the call's "data".
     */
    public static List<VideoInfoModel> getfixdList(UZModuleContext uzContext) {
        return getList(uzContext, false);
    }

    /**
     * The live items of the call's "data".
     */
    public static List<VideoInfoModel> getfixzList(UZModuleContext uzContext) {
        return getList(uzContext, true);
    }

    /**
     * Reads each element's title and url. A missing "data" array gives an empty list. The fourth
     * argument is the item's 1-based position as text, so the third element gets "3".
     */
    private static List<VideoInfoModel> getList(UZModuleContext uzContext, boolean isLive) {
        List<VideoInfoModel> list = new ArrayList<>();
        JSONArray data = uzContext.optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i);
            list.add(new VideoInfoModel(item.optString("title"), item.optString("url"), isLive, String.valueOf(i + 1)));
        }
        return list;
    }

    /**
     * PNG of the bitmap in Base64, without line breaks.
     */
    public static String base64String(Bitmap bitmap) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } finally {
            // Runs even when compression or encoding throws, so the buffer is closed on every
            // path.
            out.close();
        }
    }
}
