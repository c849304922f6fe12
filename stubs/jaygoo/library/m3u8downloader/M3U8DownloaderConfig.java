package jaygoo.library.m3u8downloader;

import android.content.Context;

/**
 * Stand-in for the M3U8Downloader library's (jaygoo.library.m3u8downloader) settings, shared by the
 * whole process.
 */
public class M3U8DownloaderConfig {

    private static volatile String sSaveDir;
    private static volatile boolean sDebugMode;

    public static M3U8DownloaderConfig build(Context context) {
        return new M3U8DownloaderConfig();
    }

    /**
     * The folder that holds each video's folder; the local server serves it.
     */
    public M3U8DownloaderConfig setSaveDir(String saveDir) {
        sSaveDir = saveDir;
        return this;
    }

    /**
     * Logs every download event when on.
     */
    public M3U8DownloaderConfig setDebugMode(boolean debugMode) {
        sDebugMode = debugMode;
        return this;
    }

    static String saveDir() {
        return sSaveDir;
    }

    static boolean debugMode() {
        return sDebugMode;
    }
}
