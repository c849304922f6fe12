package com.dorrobex.m3u8down.zhaofei;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.uzmap.pkg.uzapp.UZApplication;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.annotation.UzJavascriptMethod;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.Enumeration;

import jaygoo.library.m3u8downloader.M3U8Downloader;
import jaygoo.library.m3u8downloader.M3U8DownloaderConfig;
import jaygoo.library.m3u8downloader.OnM3U8DownloadListener;
import jaygoo.library.m3u8downloader.bean.M3U8Task;
import jaygoo.library.m3u8downloader.utils.MD5Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each jsmethod_ reads its arguments from the UZModuleContext it is given and answers on that same
 * context.
 */
public class M3u8DownloadServer extends UZModule {

    /**
     * Applies the save-directory config once when the module is created; every jsmethod_ below
     * applies it again, so the downloader uses the same directory whichever method JavaScript
     * calls first.
     */
    public M3u8DownloadServer(UZWebView mWebView) {
        super(mWebView);

        // No separator is added here, so the cache methods append "/" themselves before adding a
        // per-url subdirectory.
        String dirPath = makeRealPath("fs://") + "M3u8Downloader";

        M3U8DownloaderConfig.build(UZApplication.instance())
                .setSaveDir(dirPath)
                .setDebugMode(false);
    }

    /**
     * Starts the local server and reports an address JavaScript can use to reach it; nothing is
     * returned until the server calls back.
     */
    public void jsmethod_startServer(final UZModuleContext moduleContext) {
        String dirPath = makeRealPath("fs://") + "M3u8Downloader";

        M3U8DownloaderConfig.build(UZApplication.instance())
                .setSaveDir(dirPath)
                .setDebugMode(false);

        // Only the exact message "succ" counts as started; any other text is passed through
        // unchanged as the error message.
        M3U8Downloader.getInstance().StartM3u8Server(new IControlServer() {
            @Override
            public void onSucc(String message) {
                if ("succ".equals(message)) {
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("status", true);

                        // getIp returns null for ethernet or when there is no active network, and
                        // "" when wifi has no address; TextUtils.isEmpty treats both as missing,
                        // so the loopback address is used instead.
                        String ip = getIp();
                        if (TextUtils.isEmpty(ip)) {
                            ip = "127.0.0.1";
                        }

                        ret.put("ip", ip);
                        // The port is reported as a fixed value and is not read back from the
                        // server.
                        ret.put("port", 8686);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Unlike the successPublic helpers, which pass false, this reply passes true
                    // as the second argument, as errorPublic also does.
                    moduleContext.success(ret, true);
                } else {
                    errorPublic(moduleContext, message);
                }
            }
        });
    }


    /**
     * Registers one listener whose every event is sent through this same moduleContext, so
     * JavaScript receives repeated callbacks told apart by their evenType field.
     */
    public void jsmethod_addEventListener(final UZModuleContext moduleContext) {
        String dirPath = makeRealPath("fs://") + "M3u8Downloader";

        M3U8DownloaderConfig.build(UZApplication.instance())
                .setSaveDir(dirPath)
                .setDebugMode(false);

        M3U8Downloader.getInstance().setOnM3U8DownloadListener(new OnM3U8DownloadListener() {

            @Override
            public void onDownloadSuccess(M3U8Task task) {
                // Each override calls the superclass version first, then builds its own JSON
                // payload.
                super.onDownloadSuccess(task);
                JSONObject data = new JSONObject();
                try {
                    data.put("url", task.getUrl());
                    data.put("videoId", task.getVideoId());
                    data.put("state", task.getState());
                    // Only the success event includes totalSize, using the task's already
                    // formatted text.
                    data.put("totalSize", task.getFormatTotalSize());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                successPublic(moduleContext, "onDownloadSuccess", "data", data);
            }

            @Override
            public void onDownloadPending(M3U8Task task) {
                super.onDownloadPending(task);
                JSONObject data = new JSONObject();
                try {
                    data.put("url", task.getUrl());
                    data.put("videoId", task.getVideoId());
                    data.put("state", task.getState());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                successPublic(moduleContext, "onDownloadPending", "data", data);
            }

            @Override
            public void onDownloadPause(M3U8Task task) {
                super.onDownloadPause(task);
                JSONObject data = new JSONObject();
                try {
                    data.put("url", task.getUrl());
                    data.put("videoId", task.getVideoId());
                    data.put("state", task.getState());

                    // getProgress is scaled to a percentage and formatted to one decimal with a
                    // trailing space, e.g. 0.4567 becomes "45.7 "; String.format uses the default
                    // locale, so the decimal separator can be a comma.
                    float progress = task.getProgress() * 100;

                    data.put("progress", String.format("%.1f ", progress));
                    data.put("totalSize", task.getFormatTotalSize());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                successPublic(moduleContext, "onDownloadPause", "data", data);
            }

            @Override
            public void onDownloadProgress(M3U8Task task) {
                super.onDownloadProgress(task);
                JSONObject data = new JSONObject();
                try {
                    data.put("url", task.getUrl());
                    data.put("videoId", task.getVideoId());
                    data.put("state", task.getState());

                    // 仅在下载中状态时附带进度
                    if (task.getState() == 2) {
                        // Outside that state the progress key is absent from the payload rather
                        // than sent as zero.
                        float progress = task.getProgress() * 100;

                        data.put("progress", String.format("%.1f ", progress));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                successPublic(moduleContext, "onDownloadProgress", "data", data);
            }

            @Override
            public void onDownloadPrepare(M3U8Task task) {
                super.onDownloadPrepare(task);
                JSONObject data = new JSONObject();
                try {
                    data.put("url", task.getUrl());
                    data.put("videoId", task.getVideoId());
                    data.put("state", task.getState());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                successPublic(moduleContext, "onDownloadPrepare", "data", data);
            }

            @Override
            public void onDownloadError(M3U8Task task, Throwable errorMsg) {
                super.onDownloadError(task, errorMsg);
                JSONObject data = new JSONObject();
                try {
                    data.put("url", task.getUrl());
                    data.put("videoId", task.getVideoId());
                    data.put("state", task.getState());
                    // If the throwable has no message, getMessage returns null and org.json's put
                    // removes the key, so errorMsg is simply absent.
                    data.put("errorMsg", errorMsg.getMessage());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                successPublic(moduleContext, "onDownloadError", "data", data);
            }
        });
    }

    /**
     * Rejects an empty url, refuses one that is already fully downloaded, and otherwise queues it
     * and replies with its videoId at once, before any download progress is reported.
     */
    public void jsmethod_start(final UZModuleContext moduleContext) {
        String url = moduleContext.optString("url");

        if (TextUtils.isEmpty(url)) {
            errorPublic(moduleContext, "url is null");
        } else {
            String dirPath = makeRealPath("fs://") + "M3u8Downloader";

            M3U8DownloaderConfig.build(UZApplication.instance())
                    // 已下载的视频
                    .setSaveDir(dirPath)
                    //关闭调试日志
                    .setDebugMode(false);

            if (M3U8Downloader.getInstance().checkM3U8IsExist(url)) {
                errorPublic(moduleContext, "Already downloaded completion");
            } else {
                // Progress and completion for this download reach JavaScript only through the
                // listener registered by jsmethod_addEventListener.
                M3U8Downloader.getInstance().download(url);

                // This videoId matches the one in listener payloads and the subdirectory name used
                // by getCacheSize and clearCache.
                successPublic(moduleContext, "videoId", MD5Utils.encode(url));
            }
        }
    }

    /**
     * Uses the same url checks and the same videoId reply as jsmethod_start.
     */
    public void jsmethod_pause(final UZModuleContext moduleContext) {
        String url = moduleContext.optString("url");

        if (TextUtils.isEmpty(url)) {
            errorPublic(moduleContext, "url is null");
        } else {
            String dirPath = makeRealPath("fs://") + "M3u8Downloader";

            M3U8DownloaderConfig.build(UZApplication.instance())
                    // 已下载的视频
                    .setSaveDir(dirPath)
                    //关闭调试日志
                    .setDebugMode(false);

            if (M3U8Downloader.getInstance().checkM3U8IsExist(url)) {
                errorPublic(moduleContext, "Already downloaded completion");
            } else {
                M3U8Downloader.getInstance().pause(url);

                successPublic(moduleContext, "videoId", MD5Utils.encode(url));
            }
        }
    }

    /**
     * Replies with localUrl and videoId when the url is fully downloaded, and with status false
     * when it is not.
     */
    public void jsmethod_isDownloadFinish(final UZModuleContext moduleContext) {
        final String url = moduleContext.optString("url");

        if (TextUtils.isEmpty(url)) {
            errorPublic(moduleContext, "url is null");
        } else {
            String dirPath = makeRealPath("fs://") + "M3u8Downloader";

            M3U8DownloaderConfig.build(UZApplication.instance())
                    // 已下载的视频
                    .setSaveDir(dirPath)
                    //关闭调试日志
                    .setDebugMode(false);


            // The existence check and localUrl are built inside the server callback, so they only
            // run after StartM3u8Server answers, and only when the server is running.
            M3U8Downloader.getInstance().StartM3u8Server(new IControlServer() {
                @Override
                public void onSucc(String message) {
                    if (!"succ".equals(message)) {
                        errorPublic(moduleContext, message);
                        return;
                    }
                    // This check runs only after the server reports "succ"; any other message ends
                    // in errorPublic without checking.
                    boolean isExist = M3U8Downloader.getInstance().checkM3U8IsExist(url);

                    if (isExist) {
                        // The playback address comes from the downloader's createLocalHttpUrl,
                        // which is why the server is started first.
                        String localUrl = M3U8Downloader.getInstance().createLocalHttpUrl(url);
                        JSONObject data = new JSONObject();
                        try {
                            data.put("localUrl", localUrl);
                            data.put("videoId", MD5Utils.encode(url));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        successPublic(moduleContext, "data", data);
                    } else {
                        // isExist is false here, so the boolean overload sends {"status": false}
                        // through the success callback, not the error one.
                        successPublic(moduleContext, isExist);
                    }
                }
            });
        }
    }

    /**
     * With no url it measures the whole download directory; with a url, only that video's
     * subdirectory.
     */
    @UzJavascriptMethod
    public void jsmethod_getCacheSize(UZModuleContext moduleContext) {
        String url = moduleContext.optString("url");

        String dirPath = makeRealPath("fs://") + "M3u8Downloader";

        M3U8DownloaderConfig.build(UZApplication.instance())
                // 已下载的视频
                .setSaveDir(dirPath)
                //关闭调试日志
                .setDebugMode(false);

        if (!TextUtils.isEmpty(url)) {
            // Example: ".../M3u8Downloader" does not end in "/", so it becomes
            // ".../M3u8Downloader/" followed by the MD5 of the url.
            if (!dirPath.endsWith("/")) {
                dirPath = dirPath + "/";
            }
            dirPath = dirPath + MD5Utils.encode(url);
        }


        File workFile = new File(dirPath);
        // The unit is whatever FileOperator.getDirSize returns; no conversion is done here.
        double cacheSize = FileOperator.getDirSize(workFile);

        // DecimalFormat("0.00") always gives two decimals, e.g. 3.14159 becomes "3.14" and 0
        // becomes "0.00", sent as text.
        successPublic(moduleContext, "cacheSize", new DecimalFormat("0.00").format(cacheSize));
    }

    /**
     * Deletes the whole download directory when url is empty, otherwise only that video's
     * MD5-named subdirectory, using the same path logic as getCacheSize.
     */
    @UzJavascriptMethod
    public void jsmethod_clearCache(UZModuleContext moduleContext) {
        final String url = moduleContext.optString("url");

        String dirPath = makeRealPath("fs://") + "M3u8Downloader";

        M3U8DownloaderConfig.build(UZApplication.instance())
                // 已下载的视频
                .setSaveDir(dirPath)
                //关闭调试日志
                .setDebugMode(false);

        if (!TextUtils.isEmpty(url)) {
            if (!dirPath.endsWith("/")) {
                dirPath = dirPath + "/";
            }
            dirPath = dirPath + MD5Utils.encode(url);
        }


        // The result of the delete is not checked; the reply below reports success in every case.
        FileOperator.deleteFile(new File(dirPath));

        // The config is rebuilt with the base directory rather than the local dirPath, which may
        // by now point at a single video's subdirectory.
        M3U8DownloaderConfig.build(UZApplication.instance())
                // 已下载的视频
                .setSaveDir(makeRealPath("fs://") + "M3u8Downloader")
                //关闭调试日志
                .setDebugMode(false);

        successPublic(moduleContext);
    }

    /**
     * Replies {"status": true} with no other keys.
     */
    public void successPublic(UZModuleContext moduleContext) {
        successPublic(moduleContext, true);
    }

    /**
     * The status flag carries the given boolean, so callers can report false on the success
     * channel; a null context is ignored.
     */
    public void successPublic(UZModuleContext moduleContext, boolean isSuccess) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", isSuccess);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (null != moduleContext) {
            moduleContext.success(ret, false);
        }
    }


    /**
     * Adds one key beside status; an empty or null key leaves only status, e.g. ("videoId", id)
     * gives {"status": true, "videoId": id}.
     */
    public void successPublic(UZModuleContext moduleContext, String key, Object value) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", true);
            if (!TextUtils.isEmpty(key)) {
                ret.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (null != moduleContext) {
            moduleContext.success(ret, false);
        }
    }

    /**
     * The key is passed as null, so the reply holds only status and evenType.
     */
    public void successPublic(UZModuleContext moduleContext, String evenType) {
        successPublic(moduleContext, evenType, null, null);
    }

    /**
     * Used for listener events: e.g. ("onDownloadPause", "data", obj) gives {"status": true,
     * "evenType": "onDownloadPause", "data": obj}.
     */
    public void successPublic(UZModuleContext moduleContext, String evenType, String key, Object value) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", true);
            ret.put("evenType", evenType);
            if (!TextUtils.isEmpty(key)) {
                ret.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (null != moduleContext) {
            moduleContext.success(ret, false);
        }
    }

    /**
     * Status false goes in the first object and the message under "msg" in the second, both passed
     * to moduleContext.error.
     */
    public void errorPublic(UZModuleContext moduleContext, String errorMsg) {
        JSONObject ret = new JSONObject();
        JSONObject err = new JSONObject();
        try {
            ret.put("status", false);
            err.put("msg", errorMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (null != moduleContext) {
            moduleContext.error(ret, err, true);
        }
    }

    /***
     * 获取本机ip地址
     */
    private String getIp() {
        // 获取网络连接管理者
        ConnectivityManager cManager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Stays null when there is no ConnectivityManager, no active network, or a network type
        // not handled below.
        String ip = null;
        if (cManager != null) {
            NetworkInfo netInfo = cManager.getActiveNetworkInfo();
            if (netInfo != null) {
                if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    ip = getLocalWifiIpAddress();
                } else if (netInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                    // Ethernet is mapped to null, so jsmethod_startServer falls back to the
                    // loopback address on that network type.
                    ip = null;
                } else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    // Despite the branch, getLocal3gIpAddress scans every interface, not only the
                    // mobile one.
                    ip = getLocal3gIpAddress();
                }
            }
        }
        return ip;
    }

    /**
     * 获取Wifi状态下的IP地址
     */
    public String getLocalWifiIpAddress() {

        // Returns null when wifi is off or not fully enabled, and "" when the connection reports
        // address 0.
        WifiManager wifiManager = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()
                && wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                int ip = wifiInfo.getIpAddress();
                if (ip == 0) {
                    return "";
                }
                // The int holds the first octet in its lowest byte, so each byte is shifted down
                // and masked in that order: 0x0100A8C0 gives 192.168.0.1.
                return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "."
                        + ((ip >> 16) & 0xFF) + "." + (ip >> 24 & 0xFF);
            }
        }
        return null;
    }

    /**
     * Returns the first non-loopback IPv4 address in the order the interfaces and their addresses
     * are enumerated.
     */
    public String getLocal3gIpAddress() {

        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // IPv6 and loopback addresses are skipped, so a device with only those falls
                    // through to null.
                    if (inetAddress instanceof Inet4Address
                            && !inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            // 无可用地址时返回 null
        }

        // Reached both when no address matches and when enumeration throws SocketException.
        return null;
    }
}
