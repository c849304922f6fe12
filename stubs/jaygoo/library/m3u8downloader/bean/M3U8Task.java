package jaygoo.library.m3u8downloader.bean;

import jaygoo.library.m3u8downloader.utils.MD5Utils;

/**
 * Stand-in for the M3U8Downloader library's (jaygoo.library.m3u8downloader) task: a download as
 * one event reports it.
 */
public class M3U8Task {

    private final String url;
    private final int state;
    private final float progress;
    private final long totalSize;

    public M3U8Task(String url, int state, float progress, long totalSize) {
        this.url = url;
        this.state = state;
        this.progress = progress;
        this.totalSize = totalSize;
    }

    public String getUrl() {
        return url;
    }

    public String getVideoId() {
        return MD5Utils.encode(url);
    }

    /**
     * 0 pending, 1 prepare, 2 downloading, 3 success, 4 error, 5 pause.
     */
    public int getState() {
        return state;
    }

    /**
     * Share of the segments downloaded, 0..1.
     */
    public float getProgress() {
        return progress;
    }

    /**
     * Bytes downloaded so far as text, e.g. "1.25 MB".
     */
    public String getFormatTotalSize() {
        String[] units = {"B", "KB", "MB", "GB"};
        double size = totalSize;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format("%.2f %s", size, units[unit]);
    }
}
