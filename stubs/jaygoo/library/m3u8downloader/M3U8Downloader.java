/*
 * Keeps one Task per url in a map, and download, pause and the worker's state checks hold the
 * instance lock, so a task moves from PENDING through PREPARE and DOWNLOADING to SUCCESS, ERROR or
 * PAUSE. The single worker thread runs run for each queued task. post reports state changes to the
 * listener on the main looper. Each segment is fetched into i.part and renamed to i.ts, so a
 * resumed task skips the segments already renamed. The local playlist copies the remote one, with
 * each uri line replaced by its segment's file name.
 */
package jaygoo.library.m3u8downloader;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorrobex.m3u8down.zhaofei.IControlServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import fi.iki.elonen.NanoHTTPD;
import jaygoo.library.m3u8downloader.bean.M3U8Task;
import jaygoo.library.m3u8downloader.utils.MD5Utils;

/**
 * Stand-in for the M3U8Downloader library's (jaygoo.library.m3u8downloader) downloader. Fetches an
 * HLS playlist (a master playlist's first variant) and its segments into saveDir/MD5 of url/, one
 * task at a time on a background thread, then writes a local playlist naming the local segments.
 * The save folder set when the server starts is served over HTTP on port 8686; each task keeps the
 * save folder set when it was queued.
 */
public class M3U8Downloader {

    private static final int NEW = -1, PENDING = 0, PREPARE = 1, DOWNLOADING = 2, SUCCESS = 3, ERROR = 4, PAUSE = 5;
    private static final int PORT = 8686;
    private static final String LOCAL_PLAYLIST = "local.m3u8";
    private static M3U8Downloader sInstance;

    private final Map<String, Task> mTasks = new HashMap<>();
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    private volatile OnM3U8DownloadListener mListener;
    private NanoHTTPD mServer;

    private static class Task {
        final String url;
        volatile String saveDir;
        volatile int state = NEW;
        volatile boolean pausing;
        float progress;
        long totalSize;

        Task(String url) {
            this.url = url;
        }
    }

    public static synchronized M3U8Downloader getInstance() {
        if (sInstance == null) {
            sInstance = new M3U8Downloader();
        }
        return sInstance;
    }

    /**
     * Starts the local server once; answers "succ", or the reason it could not start.
     */
    public void StartM3u8Server(IControlServer control) {
        try {
            if (mServer == null) {
                final String root = M3U8DownloaderConfig.saveDir();
                NanoHTTPD server = new NanoHTTPD(PORT) {
                    @Override
                    public Response serve(IHTTPSession session) {
                        String uri = session.getUri();
                        File file = new File(root, uri);
                        try {
                            return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(uri),
                                    new FileInputStream(file), file.length());
                        } catch (FileNotFoundException e) {
                            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, uri);
                        }
                    }
                };
                server.start();
                mServer = server;
            }
            control.onSucc("succ");
        } catch (IOException e) {
            control.onSucc(e.getMessage());
        }
    }

    public void setOnM3U8DownloadListener(OnM3U8DownloadListener listener) {
        mListener = listener;
    }

    /**
     * True once the url's download is complete (its local playlist is written).
     */
    public boolean checkM3U8IsExist(String url) {
        return new File(M3U8DownloaderConfig.saveDir(), MD5Utils.encode(url) + "/" + LOCAL_PLAYLIST).exists();
    }

    public String createLocalHttpUrl(String url) {
        return "http://127.0.0.1:" + PORT + "/" + MD5Utils.encode(url) + "/" + LOCAL_PLAYLIST;
    }

    /**
     * Queues the url, or resumes it after a pause or an error; segments already on disk are kept.
     */
    public synchronized void download(String url) {
        Task task = mTasks.get(url);
        if (task == null) {
            task = new Task(url);
            mTasks.put(url, task);
        }
        task.pausing = false;
        if (task.state == PENDING || task.state == PREPARE || task.state == DOWNLOADING) {
            return;
        }
        task.saveDir = M3U8DownloaderConfig.saveDir();
        task.state = PENDING;
        post(task, null);
        final Task queued = task;
        mWorker.execute(() -> run(queued));
    }

    /**
     * A waiting task pauses at once, a running one after its current segment.
     */
    public synchronized void pause(String url) {
        Task task = mTasks.get(url);
        if (task != null && task.state == PENDING) {
            task.state = PAUSE;
            post(task, null);
        } else if (task != null && (task.state == PREPARE || task.state == DOWNLOADING)) {
            task.pausing = true;
        }
    }

    private synchronized boolean paused(Task task) {
        if (!task.pausing) {
            return false;
        }
        task.pausing = false;
        task.state = PAUSE;
        post(task, null);
        return true;
    }

    private void run(Task task) {
        synchronized (this) {
            if (task.state != PENDING) {
                return;
            }
            task.state = PREPARE;
            post(task, null);
        }
        try {
            String url = task.url;
            List<String> lines = fetchLines(url);
            if (lines.toString().contains("#EXT-X-STREAM-INF")) {
                url = uris(url, lines).get(0);
                lines = fetchLines(url);
            }
            List<String> segments = uris(url, lines);
            File dir = new File(task.saveDir, MD5Utils.encode(task.url));
            dir.mkdirs();
            task.state = DOWNLOADING;
            task.totalSize = 0;
            for (int i = 0; i < segments.size(); i++) {
                task.totalSize += new File(dir, i + ".ts").length();
            }
            for (int i = 0; i < segments.size(); i++) {
                if (paused(task)) {
                    return;
                }
                File file = new File(dir, i + ".ts");
                if (!file.exists()) {
                    File part = new File(dir, i + ".part");
                    fetch(segments.get(i), new FileOutputStream(part));
                    part.renameTo(file);
                    task.totalSize += file.length();
                }
                task.progress = (i + 1f) / segments.size();
                post(task, null);
            }
            StringBuilder local = new StringBuilder();
            int n = 0;
            for (String line : lines) {
                local.append(line.isEmpty() || line.startsWith("#") ? line : n++ + ".ts").append('\n');
            }
            try (OutputStream out = new FileOutputStream(new File(dir, LOCAL_PLAYLIST))) {
                out.write(local.toString().getBytes(StandardCharsets.UTF_8));
            }
            task.state = SUCCESS;
            post(task, null);
        } catch (IOException e) {
            task.state = ERROR;
            post(task, e);
        }
    }

    /**
     * The playlist's uri lines, resolved against its url.
     */
    private static List<String> uris(String base, List<String> lines) throws IOException {
        List<String> uris = new ArrayList<>();
        for (String line : lines) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                uris.add(new URL(new URL(base), line).toString());
            }
        }
        return uris;
    }

    private static List<String> fetchLines(String url) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        fetch(url, out);
        List<String> lines = new ArrayList<>();
        for (String line : new String(out.toByteArray(), StandardCharsets.UTF_8).split("\n")) {
            lines.add(line.trim());
        }
        return lines;
    }

    private static void fetch(String url, OutputStream out) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
            }
            InputStream in = conn.getInputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
            conn.disconnect();
        }
    }

    /**
     * Hands the task's state, as it is now, to the listener on the main thread.
     */
    private void post(Task task, final Throwable error) {
        final M3U8Task event = new M3U8Task(task.url, task.state, task.progress, task.totalSize);
        final OnM3U8DownloadListener listener = mListener;
        if (M3U8DownloaderConfig.debugMode()) {
            Log.d("M3U8Downloader", task.state + " " + task.progress + " " + task.url, error);
        }
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            switch (event.getState()) {
                case PENDING:
                    listener.onDownloadPending(event);
                    break;
                case PREPARE:
                    listener.onDownloadPrepare(event);
                    break;
                case DOWNLOADING:
                    listener.onDownloadProgress(event);
                    break;
                case SUCCESS:
                    listener.onDownloadSuccess(event);
                    break;
                case ERROR:
                    listener.onDownloadError(event, error);
                    break;
                default:
                    listener.onDownloadPause(event);
            }
        });
    }
}
