/*
 * Checks, under Robolectric, a download module that fetches HLS playlists and segments, stores
 * them and serves them again from a local server on port 8686. A NanoHTTPD instance on an
 * ephemeral loopback port acts as the remote source: it serves bodies from the files map, counts
 * requests per path and can hold one chosen path until the test releases it. Each test calls
 * module methods by reflection with a context that collects answers. It then polls the main looper
 * until the event it needs shows up in the list filled by the listener set in setUp. tearDown
 * stops both servers so the next test starts clean.
 */
package com.dorrobex.m3u8down.zhaofei;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import fi.iki.elonen.NanoHTTPD;
import jaygoo.library.m3u8downloader.M3U8Downloader;
import jaygoo.library.m3u8downloader.M3U8DownloaderConfig;
import jaygoo.library.m3u8downloader.utils.MD5Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class M3u8DownloadServerTest {

    /**
     * Bodies the source server answers with, keyed by request path; any other path gets 404.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Requests per path, so a test can prove a segment was fetched only once.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private final List<JSONObject> events = new ArrayList<>();
    /**
     * reached and gate hold the request for the gated path: the server counts down reached on
     * arrival and then waits on gate, letting a test act while that download is mid-request. Both
     * are volatile because tests replace them while server threads read them.
     */
    private volatile CountDownLatch reached = new CountDownLatch(1);
    private volatile CountDownLatch gate = new CountDownLatch(1);
    private volatile String gated = "";
    private NanoHTTPD source;
    private String base;
    private Activity activity;
    private M3u8DownloadServer module;

    @Before
    public void setUp() throws Exception {
        source = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                String uri = session.getUri();
                // Counted before any hold, so a held request still shows as one hit.
                hits.merge(uri, 1, Integer::sum);
                if (uri.equals(gated)) {
                    reached.countDown();
                    try {
                        gate.await();
                    } catch (InterruptedException ignored) {
                    }
                }
                byte[] body = files.get(uri);
                return body == null ? newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "")
                        : newFixedLengthResponse(Response.Status.OK, "video/mp2t", new ByteArrayInputStream(body), body.length);
            }
        };
        source.start();
        base = "http://127.0.0.1:" + source.getListeningPort();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new M3u8DownloadServer(new UZWebView(activity));
        // Every event the module sends ends up in events, in arrival order.
        module.jsmethod_addEventListener(context(null, events));
    }

    @After
    public void tearDown() throws Exception {
        // Releases any request still held on the gate so the source server's thread can finish
        // before stop.
        gate.countDown();
        source.stop();
        // Each test has its own files folder, so the local server that served this one's stops.
        Field server = M3U8Downloader.class.getDeclaredField("mServer");
        server.setAccessible(true);
        // Reads the downloader singleton's local server by reflection; stopping and clearing it
        // lets the next test start a fresh one.
        NanoHTTPD local = (NanoHTTPD) server.get(M3U8Downloader.getInstance());
        if (local != null) {
            local.stop();
            server.set(M3U8Downloader.getInstance(), null);
        }
    }

    @Test
    public void downloadPlaysBackFromLocalServer() throws Exception {
        JSONObject server = call("startServer", null);
        assertTrue(server.getBoolean("status"));
        // The local playback server is expected on the fixed port 8686, not an ephemeral one.
        assertEquals(8686, server.getInt("port"));
        String url = video("a", 3);
        assertFalse(call("isDownloadFinish", url).getBoolean("status"));
        // The video id is the MD5 of the source URL.
        assertEquals(MD5Utils.encode(url), call("start", url).getString("videoId"));
        // Three 256 KB segments make 768 KB in total.
        assertEquals("768.00 KB", await("onDownloadSuccess", url).getString("totalSize"));
        assertEquals(Arrays.asList("onDownloadPending", "onDownloadPrepare", "onDownloadProgress",
                "onDownloadProgress", "onDownloadProgress", "onDownloadSuccess"), types());
        // Index 4 is the third progress event; the expected text keeps a trailing space.
        assertEquals("100.0 ", events.get(4).getJSONObject("data").getString("progress"));
        List<byte[]> local = played(url);
        assertEquals(3, local.size());
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(files.get("/a/" + i + ".ts"), local.get(i));
        }
        // Once finished, start and pause both answer with the same message, and an empty url is
        // refused.
        assertEquals("Already downloaded completion", call("start", url).getString("msg"));
        assertEquals("Already downloaded completion", call("pause", url).getString("msg"));
        assertEquals("url is null", call("start", "").getString("msg"));
    }

    @Test
    public void pauseResumesWithoutRefetchingAndQueueWaits() throws Exception {
        String a = video("a", 3);
        String b = video("b", 1);
        // Holds a's second segment, so a has one segment done when the test acts.
        gated = "/a/1.ts";
        call("start", a);
        call("start", b);
        assertTrue(reached.await(10, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
        List<String> waiting = types();
        Collections.sort(waiting);
        // Sorted because pending and progress events can arrive in either order; a single prepare
        // means b is waiting in the queue while a downloads.
        assertEquals(Arrays.asList("onDownloadPending", "onDownloadPending", "onDownloadPrepare", "onDownloadProgress"), waiting);
        assertEquals(MD5Utils.encode(a), call("pause", a).getString("videoId"));
        gate.countDown();
        JSONObject paused = await("onDownloadPause", a);
        // Releasing the gate lets segment 1 finish before the pause lands: two of three segments
        // gives 66.7, and 2 × 256 KB gives 512 KB.
        assertEquals("66.7 ", paused.getString("progress"));
        assertEquals("512.00 KB", paused.getString("totalSize"));
        await("onDownloadSuccess", b);
        // Resumed, then paused while its playlist comes: the size is what is on disk.
        reached = new CountDownLatch(1);
        gate = new CountDownLatch(1);
        // This time the playlist request is held, so the pause lands before any segment is
        // fetched.
        gated = "/a.m3u8";
        events.clear();
        call("start", a);
        assertTrue(reached.await(10, TimeUnit.SECONDS));
        call("pause", a);
        gate.countDown();
        assertEquals("512.00 KB", await("onDownloadPause", a).getString("totalSize"));
        call("start", a);
        await("onDownloadSuccess", a);
        for (int i = 0; i < 3; i++) {
            // Each segment was fetched exactly once across the pauses and resumes, so resuming
            // reuses what is on disk.
            assertEquals(1, (int) hits.get("/a/" + i + ".ts"));
        }
    }

    @Test
    public void cacheSizeAndClearCacheByUrlOrAll() throws Exception {
        String a = video("a", 3);
        String b = video("b", 3);
        call("start", a);
        call("start", b);
        await("onDownloadSuccess", a);
        await("onDownloadSuccess", b);
        // Sizes are in megabytes with two decimals: 768 KB is 0.75, and two such videos make 1.50.
        assertEquals("0.75", call("getCacheSize", a).getString("cacheSize"));
        assertEquals("1.50", call("getCacheSize", null).getString("cacheSize"));
        // Taken before clearing a, so the check below proves b still plays from the same local
        // URL.
        URL local = localUrl(b);
        Field saveDir = M3U8DownloaderConfig.class.getDeclaredField("sSaveDir");
        saveDir.setAccessible(true);
        Object root = saveDir.get(null);
        call("clearCache", a);
        // Clearing one video must leave the downloader's save directory unchanged.
        assertEquals(root, saveDir.get(null));
        assertArrayEquals(files.get("/b/2.ts"), played(local).get(2));
        assertFalse(call("isDownloadFinish", a).getBoolean("status"));
        assertEquals("0.75", call("getCacheSize", null).getString("cacheSize"));
        call("clearCache", null);
        assertEquals("0.00", call("getCacheSize", null).getString("cacheSize"));
    }

    @Test
    public void playlistRules() throws Exception {
        // A master playlist's first variant; segments relative, root-relative and absolute.
        files.put("/hls/master.m3u8", ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nlow/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=1600000\n" + base + "/high.m3u8\n").getBytes());
        files.put("/hls/low/index.m3u8", ("#EXTM3U\n#EXTINF:2,\na.ts\n#EXTINF:2,\n../b.ts\n#EXTINF:2,\n/c.ts\n"
                + "#EXTINF:2,\n" + base + "/d.ts\n#EXT-X-ENDLIST\n").getBytes());
        // Each segment's body is its own path, so comparing played bodies in order checks how each
        // line was resolved: a.ts against /hls/low/, ../b.ts up to /hls/, /c.ts from the root and
        // the absolute /d.ts as it is.
        String[] segments = {"/hls/low/a.ts", "/hls/b.ts", "/c.ts", "/d.ts"};
        for (String segment : segments) {
            files.put(segment, segment.getBytes());
        }
        String url = base + "/hls/master.m3u8";
        call("start", url);
        await("onDownloadSuccess", url);
        List<byte[]> local = played(url);
        for (int i = 0; i < segments.length; i++) {
            assertArrayEquals(segments[i].getBytes(), local.get(i));
        }
        // The second variant is never requested.
        assertEquals(null, hits.get("/high.m3u8"));

        String missing = base + "/missing.m3u8";
        call("start", missing);
        // A 404 for the playlist is reported as onDownloadError with the status and URL in its
        // message.
        assertEquals("HTTP 404 " + missing, await("onDownloadError", missing).getString("errorMsg"));
    }

    /**
     * A playlist at /name.m3u8 of 256 KB segments /name/i.ts.
     */
    private String video(String name, int count) {
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:2\n");
        for (int i = 0; i < count; i++) {
            byte[] segment = new byte[256 * 1024];
            // Seeding with the index makes segment i's bytes the same on every run and for every
            // video name.
            new Random(i).nextBytes(segment);
            files.put("/" + name + "/" + i + ".ts", segment);
            playlist.append("#EXTINF:2.0,\n").append(name).append('/').append(i).append(".ts\n");
        }
        // The playlist names segments relative to its own URL, so from /name.m3u8 the line
        // name/i.ts resolves to /name/i.ts.
        files.put("/" + name + ".m3u8", playlist.append("#EXT-X-ENDLIST\n").toString().getBytes());
        return base + "/" + name + ".m3u8";
    }

    /**
     * The segments that isDownloadFinish's localUrl names, as a player gets them from port 8686.
     */
    private List<byte[]> played(String url) throws Exception {
        return played(localUrl(url));
    }

    private URL localUrl(String url) throws Exception {
        return new URL(call("isDownloadFinish", url).getJSONObject("data").getString("localUrl"));
    }

    private List<byte[]> played(URL local) throws Exception {
        List<byte[]> segments = new ArrayList<>();
        // Lines not starting with # are segment URIs, resolved against the local playlist's URL.
        for (String line : new String(get(local)).split("\n")) {
            if (!line.startsWith("#")) {
                segments.add(get(new URL(local, line)));
            }
        }
        return segments;
    }

    private static byte[] get(URL url) throws Exception {
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        }
    }

    private UZModuleContext context(String url, final List<JSONObject> answers) throws Exception {
        // A null url gives the context no parameters; success and error answers both land in the
        // same list.
        return new UZModuleContext(activity, url == null ? null : new JSONObject().put("url", url)) {
            @Override
            public void success(JSONObject ret, boolean delete) {
                answers.add(ret);
            }

            @Override
            public void error(JSONObject ret, JSONObject err, boolean delete) {
                answers.add(err);
            }
        };
    }

    private JSONObject call(String method, String url) throws Exception {
        List<JSONObject> answers = new ArrayList<>();
        // Answers the first result, so it expects the method to answer before it returns and fails
        // with an index error otherwise.
        M3u8DownloadServer.class.getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context(url, answers));
        return answers.get(0);
    }

    /**
     * Idles the main looper until the url's event comes; answers its data.
     */
    private JSONObject await(String type, String url) throws Exception {
        // At most 1000 rounds of idling the looper and sleeping 10 ms, so at least ten seconds
        // pass before failing; the whole event list is rescanned each round.
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            for (JSONObject event : events) {
                JSONObject data = event.getJSONObject("data");
                // Matches on the evenType key as the module spells it, and on the url inside the
                // data.
                if (event.getString("evenType").equals(type) && data.getString("url").equals(url)) {
                    return data;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError(type + " " + url);
    }

    private List<String> types() throws Exception {
        List<String> types = new ArrayList<>();
        for (JSONObject event : events) {
            types.add(event.getString("evenType"));
        }
        return types;
    }
}
