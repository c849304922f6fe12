/*
 * Drives the modules from a JSON script under Robolectric, standing in for the engine. Each entry
 * in the calls file is a wait, a table of fake media durations, or a module method call. Modules
 * are made on first use, one per name, and kept for later calls, so state set by one call carries
 * into the next. Callbacks and page events are printed to standard output. The main looper is
 * idled after each call and during waits so posted work runs, and once the script ends every
 * module made gets onClean.
 */
import android.app.Activity;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the APICloud engine's part for a page's script: reads the calls file (-Dcalls), makes each
 * module once on the page's web view, calls its jsmethod_ methods and prints every callback and
 * event. Run by: mvn -q -Pexample test -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Maps the name a script uses to the class to load; a name not listed gives a null class name,
     * so Class.forName throws and the run stops.
     */
    private static final Map<String, String> MODULES = new LinkedHashMap<>();

    static {
        MODULES.put("M3u8DownloadServer", "com.dorrobex.m3u8down.zhaofei.M3u8DownloadServer");
        MODULES.put("YJOxePlayerModule", "com.dorrobex.module.YJOxePlayerModule");
    }

    /**
     * Module instances made so far, keyed by name; the insertion order is the order in which
     * onClean is called at the end.
     */
    private final Map<String, UZModule> modules = new LinkedHashMap<>();

    @Test
    public void run() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UZWebView page = new UZWebView(activity) {
            @Override
            public void sendEventToHtml5(String name, JSONObject extra) {
                System.out.println("event " + name + " " + extra);
            }
        };
        activity.setContentView(page);
        String file = System.getProperty("calls");
        JSONArray calls = new JSONArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            if (call.has("wait")) {
                waitFor(call.getLong("wait"));
            } else if (call.has("media")) {
                JSONObject media = call.getJSONObject("media");
                for (Iterator<String> it = media.keys(); it.hasNext(); ) {
                    String url = it.next();
                    // Registers the url with ShadowMediaPlayer so a MediaPlayer given that source
                    // can prepare; the number is the duration in ms, and the preparation delay is
                    // 0.
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
                            new ShadowMediaPlayer.MediaInfo(media.getInt(url), 0));
                }
            } else {
                call(activity, page, call.getString("module"), call.getString("method"), call.optJSONObject("args"));
            }
        }
        // Runs whatever the last call posted before the modules are cleaned.
        waitFor(0);
        for (UZModule module : modules.values()) {
            module.onClean();
        }
    }

    private void call(Activity activity, UZWebView page, final String name, final String method, JSONObject args) throws Exception {
        UZModule module = modules.get(name);
        if (module == null) {
            // Each module class needs a public constructor taking the web view; the instance is
            // stored so later calls to the same name reuse it.
            module = (UZModule) Class.forName(MODULES.get(name)).getConstructor(UZWebView.class).newInstance(page);
            modules.put(name, module);
        }
        UZModuleContext context = new UZModuleContext(activity, args) {
            @Override
            public void success(JSONObject ret, boolean delete) {
                System.out.println(name + "." + method + " success " + ret);
            }

            @Override
            public void error(JSONObject ret, JSONObject err, boolean delete) {
                System.out.println(name + "." + method + " error " + ret + " " + err);
            }
        };
        // Script method names leave out the jsmethod_ prefix; a method that is not there throws
        // NoSuchMethodException and stops the run.
        module.getClass().getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context);
        // Runs callbacks the method posted to the main thread before the next script entry starts.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Lets ms pass on the main looper, in steps, while background work goes on in real time.
     */
    private static void waitFor(long ms) throws InterruptedException {
        // Example: a wait of 25 ms takes three 10 ms steps (t = 0, 10, 20), so a wait rounds up to
        // whole steps, and 0 skips the loop.
        for (long t = 0; t < ms; t += 10) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        // The final idle runs tasks that are due now but were posted after the last step.
        ShadowLooper.idleMainLooper();
    }
}
