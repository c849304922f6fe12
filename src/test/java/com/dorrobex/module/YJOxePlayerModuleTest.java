/*
 * Checks, under Robolectric, a video player module driven from a web page. Each test calls module
 * methods by reflection, then drives views, the looper clock and shadow media players to check
 * playback, playlist moves, ads, full-screen controls, caching, capture and casting. setUp
 * registers shadow media durations for the test URLs, records every created player in order and
 * replaces the page so position events are collected. call clears the answers, invokes the method,
 * runs due main-looper work and returns the last answer. Most timing checks advance the looper
 * clock by set amounts.
 */
package com.dorrobex.module;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.dorrobex.module.tiny.activity.AdWebviewActivity;
import com.dorrobex.module.tiny.util.ProgressManagerImpl;
import com.dorrobex.sdk.tinyplayer.R;
import com.sun.net.httpserver.HttpServer;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import renderer.MediaRenderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class YJOxePlayerModuleTest {

    private static final String V1 = "http://localhost/v1.mp4";
    private static final String V2 = "http://localhost/v2.mp4";
    private static final String V3 = "http://localhost/v3.mp4";
    private static final String AD = "http://localhost/ad.mp4";
    /**
     * Three episodes, a rect height of 300 and caching off; tests wrap it in braces and add their
     * own keys.
     */
    private static final String DATA = "\"data\":[{\"title\":\"第一集\",\"url\":\"" + V1 + "\"},{\"title\":\"第二集\",\"url\":\""
            + V2 + "\"},{\"title\":\"第三集\",\"url\":\"" + V3 + "\"}],\"rect\":{\"h\":300},\"openCache\":false";

    private Activity activity;
    private YJOxePlayerModule module;
    private final List<JSONObject> answers = new ArrayList<>();
    private final List<Integer> positions = new ArrayList<>();
    /**
     * Every shadow player in creation order; the last one is the current player.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Saved positions last as long as the app; each test is a new app.
        Field saved = ProgressManagerImpl.class.getDeclaredField("sProgress");
        saved.setAccessible(true);
        ((Map<?, ?>) saved.get(null)).clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UZWebView page = new UZWebView(activity) {
            @Override
            public void sendEventToHtml5(String name, JSONObject extra) {
                // The page only expects PositionEvent; any other event name fails the test.
                assertEquals("PositionEvent", name);
                positions.add(extra.optInt("position"));
            }
        };
        activity.setContentView(page);
        module = new YJOxePlayerModule(page);
        // Durations in milliseconds: V1 lasts 6 s, V2 and V3 2 s, and the ad 5 s; the timed tests
        // below are built on these.
        media(V1, 6000);
        media(V2, 2000);
        media(V3, 2000);
        media(AD, 5000);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private static void media(String url, int duration) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    private JSONObject call(String method, String args) throws Exception {
        answers.clear();
        UZModuleContext context = new UZModuleContext(activity, new JSONObject(args)) {
            @Override
            public void success(JSONObject ret, boolean delete) {
                answers.add(ret);
            }

            @Override
            public void error(JSONObject ret, JSONObject err, boolean delete) {
                answers.add(err);
            }
        };
        module.getClass().getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context);
        idle(0);
        // Returns the last answer, or null when the method answered nothing.
        return answers.isEmpty() ? null : answers.get(answers.size() - 1);
    }

    private static void idle(long ms) {
        // Advances the main looper clock by ms and runs whatever falls due; 0 runs only what is
        // already due.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private void assertPlaying(String url) {
        // Only the newest player is checked; older ones may have been released.
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(url), player.getDataSource());
        assertTrue(player.isReallyPlaying());
    }

    private View find(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        assertTrue(find(id).performClick());
        idle(0);
    }

    private void pick(int gridId, int position) {
        GridView grid = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(gridId);
        // Builds the item view from the adapter and clicks it, standing in for a tap in the popup
        // grid.
        grid.getAdapter().getView(position, null, grid).performClick();
        idle(0);
    }

    @Test
    public void fixdPlayPlaysIndexThenEachNextAndToastsPastTheLast() throws Exception {
        call("fixdPlay", "{" + DATA + ",\"index\":1}");
        assertPlaying(V2);
        idle(1500);
        // Position events come once a second: after 1.5 s the first two are 1000 ms apart.
        assertEquals(1000, positions.get(1) - positions.get(0));
        // 600 ms more makes 2.1 s, past V2's 2 s end, so the next episode starts.
        idle(600);
        assertPlaying(V3);
        idle(2100);
        // After the last episode ends, a toast says there is no next one and the position stays at
        // V3's 2000 ms end.
        assertEquals("没有下一集了!", ShadowToast.getTextOfLatestToast());
        assertEquals(2000, call("position", "{}").getInt("position"));
    }

    @Test
    public void oneItemListPlaysAgainAtItsEnd() throws Exception {
        call("fixdPlay", "{\"data\":[{\"title\":\"a\",\"url\":\"" + V2 + "\"}],\"rect\":{},\"openCache\":false}");
        idle(2100);
        // A one-item list replays its item: a second player for V2 is created at the end.
        assertEquals(2, players.size());
        assertPlaying(V2);
    }

    @Test
    public void fixzPlayMovesOnAndStopsAfterTheLastWithoutSeekBar() throws Exception {
        call("fixzPlay", "{" + DATA + ",\"index\":1}");
        assertPlaying(V2);
        // This mode shows no seek bar.
        assertEquals(View.GONE, find(R.id.seekBar).getVisibility());
        idle(2100);
        assertPlaying(V3);
        idle(2100);
        // After V3 ends no third player is made and no toast is shown, unlike with fixdPlay.
        assertEquals(2, players.size());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fixzPlayNextPrevAndPlayIndexMoveThroughItsList() throws Exception {
        // No index is given, so playback starts at the first episode, which prev returns to.
        call("fixzPlay", "{" + DATA + "}");
        call("next", "{}");
        assertPlaying(V2);
        call("prev", "{}");
        assertPlaying(V1);
        call("playIndex", "{\"index\":2}");
        assertPlaying(V3);
    }

    @Test
    public void nextPrevAndPlayIndexFollowTheListEnds() throws Exception {
        call("fixdPlay", "{" + DATA + ",\"index\":0}");
        call("prev", "{}");
        assertEquals("没有上一集了!", ShadowToast.getTextOfLatestToast());
        call("next", "{}");
        assertPlaying(V2);
        // An index past the list end leaves the current episode playing.
        call("playIndex", "{\"index\":5}");
        assertPlaying(V2);
        call("playIndex", "{\"index\":2}");
        assertPlaying(V3);
        call("next", "{}");
        assertEquals("没有下一集了!", ShadowToast.getTextOfLatestToast());
        call("prev", "{}");
        assertPlaying(V2);
    }

    @Test
    public void playbackMethodsAnswerFromThePlayer() throws Exception {
        call("fixdPlay", "{" + DATA + ",\"autoPlay\":false}");
        // With autoPlay false, no player exists until start.
        assertTrue(players.isEmpty());
        call("start", "{}");
        idle(500);
        assertEquals(6000, call("duration", "{}").getLong("duration"));
        call("seekTo", "{\"position\":2000}");
        call("pause", "{}");
        idle(500);
        assertEquals(2000, call("position", "{}").getLong("position"));
        call("replay", "{}");
        idle(200);
        // Replay restarts from the beginning, so the position is under 1000 ms after 200 ms of
        // clock.
        assertTrue(call("position", "{}").getLong("position") < 1000);
        JSONObject shot = call("screenShot", "{}");
        byte[] png = Base64.decode(shot.getString("base64"), Base64.NO_WRAP);
        // The screenshot comes back as base64 of an image that BitmapFactory can decode.
        assertNotNull(BitmapFactory.decodeByteArray(png, 0, png.length));
        call("remove", "{}");
        assertNull(find(R.id.iv_play));
        // After remove the controls are gone and position answers nothing.
        assertNull(call("position", "{}"));
    }

    @Test
    public void pausedPositionIsResumedWhenTheItemComesBack() throws Exception {
        call("fixdPlay", "{" + DATA + "}");
        idle(1500);
        call("next", "{}");
        call("prev", "{}");
        // Leaving V1 at 1.5 s and coming back resumes near there; the saved position also survives
        // remove and a new fixdPlay.
        assertTrue(call("position", "{}").getLong("position") >= 1500);
        call("remove", "{}");
        call("fixdPlay", "{" + DATA + "}");
        assertTrue(call("position", "{}").getLong("position") >= 1500);
    }

    @Test
    public void playingAgainReleasesAndRemovesThePlayerBefore() throws Exception {
        call("fixdPlay", "{" + DATA + "}");
        View first = find(R.id.iv_play);
        call("fixdPlay", "{" + DATA + ",\"index\":1}");
        // Starting again moves the earlier player to END and detaches its views, whichever play
        // method is used.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertFalse(first.isAttachedToWindow());
        call("fixzPlay", "{" + DATA + "}");
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
        assertPlaying(V1);
    }

    @Test
    public void onCleanReleasesThePlayer() throws Exception {
        call("fixdPlay", "{" + DATA + "}");
        module.onClean();
        // onClean must release the player.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void tapsShowAndHideControlsWhichHideWhilePlaying() throws Exception {
        call("fixdPlay", "{" + DATA + "}");
        View bar = find(R.id.bottom_container);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Controls hide about 4 s after showing while playing, leaving the bottom progress view
        // visible.
        idle(4100);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.VISIBLE, find(R.id.bottom_progress).getVisibility());
        ((View) bar.getParent().getParent()).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        click(R.id.iv_play);
        assertFalse(players.get(0).isReallyPlaying());
        // In portrait, pausing shows the start_play button, which resumes playback.
        assertEquals(View.VISIBLE, find(R.id.start_play).getVisibility());
        click(R.id.start_play);
        assertTrue(players.get(0).isReallyPlaying());
    }

    @Test
    public void fullScreenBarSwitchesEpisodesSpeedAndBack() throws Exception {
        call("fixdPlay", "{" + DATA + "}");
        click(R.id.fullscreen);
        // Full screen forces landscape and shows the extra bottom controller.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(View.VISIBLE, find(R.id.bottom_controller).getVisibility());
        assertEquals("选集", ((TextView) find(R.id.tv_definition)).getText().toString());
        click(R.id.tv_definition);
        // Picks the third episode from the episode grid.
        pick(R.id.gridView, 2);
        assertPlaying(V3);
        click(R.id.tv_beishu);
        // Picking the fifth speed keeps V3 as the data source.
        pick(R.id.bs_gridView, 4);
        assertPlaying(V3);
        click(R.id.iv_play1);
        assertFalse(players.get(players.size() - 1).isReallyPlaying());
        // In full screen, pausing through iv_play1 does not show start_play.
        assertEquals(View.GONE, find(R.id.start_play).getVisibility());
        click(R.id.fullscreen1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // fullscreen1 returns to portrait and hides the full-screen controller.
        assertEquals(View.GONE, find(R.id.bottom_controller).getVisibility());
    }

    @Test
    public void backButtonAnswersItsEvent() throws Exception {
        call("fixdPlay", "{" + DATA + "}");
        click(R.id.back);
        // fixdPlay answers nothing itself here, so the first answer is the one the back button
        // sends.
        assertEquals("返回按钮事件!", answers.get(0).getString("msg"));
    }

    @Test
    public void videoAdPlaysFirstAndItsBarWorks() throws Exception {
        call("fixdPlay", "{" + DATA + ",\"ad1\":{\"isShow\":true,\"url\":\"" + AD
                + "\",\"skipUrl\":\"http://localhost/ad\",\"title\":\"广告页\",\"topBarColor\":\"#FF0000\"}}");
        assertPlaying(AD);
        idle(1000);
        // One second into the 5 s ad, the countdown reads 3 or 4 depending on rounding, followed
        // by the skip label.
        assertTrue(((TextView) find(R.id.ad_time)).getText().toString().matches("[34] \\| 跳过"));
        click(R.id.iv_volume);
        // Muting sets the ad player's volume to 0.
        assertEquals(0f, players.get(0).getLeftVolume(), 0f);
        click(R.id.ad_detail);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://localhost/ad", page.getStringExtra("url"));
        click(R.id.ad_time);
        // The skip control ends the ad and starts V1.
        assertPlaying(V1);
        call("next", "{}");
        // The ad plays again before each new episode; after its 5 s it ends and V2 starts.
        assertPlaying(AD);
        idle(5100);
        assertPlaying(V2);
    }

    @Test
    public void videoAdWithoutSkipOrUrlBranches() throws Exception {
        call("fixdPlay", "{" + DATA + ",\"ad1\":{\"isShow\":true,\"isShowSkip\":false,\"url\":\"" + AD + "\"}}");
        idle(1000);
        // With skip hidden, the countdown shows only the seconds and a tap does not end the ad.
        find(R.id.ad_time).performClick();
        idle(0);
        assertTrue(((TextView) find(R.id.ad_time)).getText().toString().matches("[34]"));
        assertPlaying(AD);
        call("remove", "{}");
        // An empty ad url, or one with no registered media info, skips the ad and plays V1.
        call("fixdPlay", "{" + DATA + ",\"ad1\":{\"isShow\":true,\"url\":\"\"}}");
        assertPlaying(V1);
        call("remove", "{}");
        call("fixdPlay", "{" + DATA + ",\"ad1\":{\"isShow\":true,\"url\":\"http://localhost/none.mp4\"}}");
        assertPlaying(V1);
    }

    @Test
    public void imageAdShowsOnPauseInFullScreenOnly() throws Exception {
        call("fixdPlay", "{" + DATA + ",\"ad2\":{\"isShow\":true,\"url\":\"\",\"skipUrl\":\"http://localhost/img\"}}");
        View ad = find(R.id.ad2_layout);
        call("pause", "{}");
        // The image ad stays hidden on a portrait pause and shows on a full-screen pause.
        assertFalse(ad.isShown());
        call("start", "{}");
        click(R.id.fullscreen);
        call("pause", "{}");
        assertTrue(ad.isShown());
        // ad_image opens the skipUrl page, and ad_close hides the ad again.
        click(R.id.ad_image);
        assertEquals("http://localhost/img", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
        click(R.id.ad_close);
        assertFalse(ad.isShown());
    }

    @Test
    public void adPageShowsBarTitleAndUrl() {
        Intent intent = new Intent(activity, AdWebviewActivity.class).putExtra("url", "http://localhost/ad")
                .putExtra("topBarColor", "#3394EC").putExtra("title", "广告");
        Activity page = Robolectric.buildActivity(AdWebviewActivity.class, intent).setup().get();
        // The top bar color, title and loaded url all come from the intent extras.
        assertEquals(Color.parseColor("#3394EC"), ((ColorDrawable) page.findViewById(R.id.ad_top_bar).getBackground()).getColor());
        assertEquals("广告", ((TextView) page.findViewById(R.id.ad_title)).getText().toString());
        assertEquals("http://localhost/ad", shadowOf((WebView) page.findViewById(R.id.activity_main_webview)).getLastLoadedUrl());
        page.findViewById(R.id.ad_back_icon).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void cachedFileIsPlayedOnLaterPlays() throws Exception {
        // A local server on an ephemeral port returns four bytes for any path, for the cache to
        // download.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[] {1, 2, 3, 4});
            exchange.close();
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort() + "/c.mp4";
        media(url, 1000);
        try {
            call("fixdPlay", "{\"data\":[{\"url\":\"" + url + "\"}],\"rect\":{}}");
            assertPlaying(url);
            File dir = new File(activity.getCacheDir(), "video-cache");
            // Polls for up to about 2 s until the cache folder holds a finished file; a .part name
            // marks one still being written.
            for (int i = 0; i < 100 && (dir.list() == null || dir.list().length == 0 || dir.list()[0].endsWith(".part")); i++) {
                Thread.sleep(20);
            }
            File cached = dir.listFiles()[0];
            assertEquals(4, cached.length());
            // The shadow player needs media info for the cached path before it can play it.
            media(cached.getAbsolutePath(), 1000);
            call("replay", "{}");
            // The replay uses the cached file instead of the URL.
            assertPlaying(cached.getAbsolutePath());
        } finally {
            server.stop(0);
        }
    }
    @Test
    public void titleBarShowsTheTitleInFullScreenAndItsBackLeavesIt() throws Exception {
        call("fixdPlay", "{" + DATA + "}");
        View bar = find(R.id.title_container);
        assertFalse(bar.isShown());
        click(R.id.fullscreen);
        assertTrue(bar.isShown());
        TextView title = (TextView) find(R.id.title);
        assertEquals("第一集", title.getText().toString());
        // The title shows the current episode's title and is selected while the bar is up.
        assertTrue(title.isSelected());
        idle(4100);
        assertFalse(bar.isShown());
        ((View) bar.getParent().getParent()).performClick();
        assertTrue(bar.isShown());
        bar.findViewById(R.id.back).performClick();
        // The bar's own back button leaves full screen, hides the bar and deselects the title.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertFalse(bar.isShown());
        assertFalse(title.isSelected());
    }

    @Test
    public void captureSavesTheFrameAndDownloadAnswersTheUrl() throws Exception {
        call("fixdPlay", "{" + DATA + ",\"index\":2}");
        click(R.id.fullscreen);
        click(R.id.iv_down);
        // The download button answers code 1 with the current episode's url.
        assertEquals(1, answers.get(0).getInt("code"));
        assertEquals(V3, answers.get(0).getString("url"));
        click(R.id.iv_capture);
        View preview = find(R.id.snapshot_image);
        assertTrue(preview.isShown());
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        idle(2000);
        // Polls for up to about 2 s of real time, idling the looper each round, until the preview
        // hides.
        for (int i = 0; i < 100 && preview.getVisibility() != View.GONE; i++) {
            Thread.sleep(20);
            idle(0);
        }
        assertEquals(View.GONE, preview.getVisibility());
        File[] saved = pictures.listFiles();
        // Exactly one image file is saved to the public pictures folder, and it decodes.
        assertEquals(1, saved.length);
        assertNotNull(BitmapFactory.decodeFile(saved[0].getPath()));
    }

    @Test
    public void showOptionsHideTheirButtons() throws Exception {
        call("fixdPlay", "{" + DATA + ",\"showDlna\":false,\"showShot\":false,\"showSelect\":false,\"showSpeed\":false}");
        assertEquals(View.GONE, find(R.id.iv_dlna).getVisibility());
        assertEquals(View.GONE, find(R.id.iv_capture).getVisibility());
        // The download button stays visible with these four flags off.
        assertEquals(View.VISIBLE, find(R.id.iv_down).getVisibility());
        assertEquals(View.GONE, find(R.id.tv_definition).getVisibility());
        assertEquals(View.GONE, find(R.id.tv_beishu).getVisibility());
    }
    @Test
    public void dlnaMenuListsTheRendererAndCastsTheItemToIt() throws Exception {
        int port;
        // Binds and closes a socket on port 0 to get a free UDP port for the renderer.
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = free.getLocalPort();
        }
        MediaRenderer renderer = new MediaRenderer("客厅电视", port);
        renderer.start();
        // The dlna.ssdp property gives discovery the renderer's loopback address and port.
        System.setProperty("dlna.ssdp", "127.0.0.1:" + port);
        try {
            call("fixdPlay", "{" + DATA + ",\"index\":1}");
            click(R.id.fullscreen);
            click(R.id.iv_dlna);
            GridView grid = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.dlna_gridView);
            // The grid fills only after discovery finds the renderer, so it is polled for up to
            // about 3 s.
            for (int i = 0; i < 100 && grid.getAdapter().getCount() == 0; i++) {
                Thread.sleep(30);
                idle(0);
            }
            View item = grid.getAdapter().getView(0, null, grid);
            assertEquals("客厅电视", ((TextView) item.findViewById(R.id.textView)).getText().toString());
            item.performClick();
            idle(0);
            // Casting pauses the local player.
            assertFalse(players.get(0).isReallyPlaying());
            // The renderer must receive SetAVTransportURI with the current episode's url and then
            // Play, each within 3 s.
            assertEquals("SetAVTransportURI " + V2, renderer.nextAction(3000));
            assertEquals("Play", renderer.nextAction(3000));
        } finally {
            renderer.stop();
        }
    }
}
