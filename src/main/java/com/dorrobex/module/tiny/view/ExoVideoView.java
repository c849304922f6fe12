package com.dorrobex.module.tiny.view;

import android.content.Context;
import android.util.AttributeSet;

import com.dorrobex.module.tiny.player.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * The player view of the module. With the cache on, an http(s) url of a whole file is saved into
 * the app's cache folder as it is fetched, and later plays of that url read the saved copy.
 */
public class ExoVideoView extends VideoView {

    private boolean mCacheEnabled;

    public ExoVideoView(Context context) {
        super(context);
    }

    public ExoVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCacheEnabled(boolean isEnabled) {
        mCacheEnabled = isEnabled;
    }

    @Override
    protected String getDataSource(String url) {
        if (!mCacheEnabled || url == null || !url.startsWith("http") || url.contains(".m3u8")) {
            return url;
        }
        File cacheFile = getCacheFile(url);
        if (cacheFile.exists()) {
            return cacheFile.getAbsolutePath();
        }
        saveToCache(url, cacheFile);
        return url;
    }

    private File getCacheFile(String url) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            return new File(new File(getContext().getCacheDir(), "video-cache"), String.format("%032x", new BigInteger(1, md5)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Fetches the url into a part file off the main thread; the whole file takes its name at the end.
     */
    private void saveToCache(final String url, final File cacheFile) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File part = new File(cacheFile.getPath() + ".part");
                try {
                    cacheFile.getParentFile().mkdirs();
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(part);
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    out.close();
                    in.close();
                    part.renameTo(cacheFile);
                } catch (Exception e) {
                    part.delete();
                }
            }
        }).start();
    }
}
