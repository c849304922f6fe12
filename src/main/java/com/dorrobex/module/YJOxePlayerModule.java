/*
 * Exposes the player to page scripts as a UZModule, with each jsmethod_ entry point receiving its
 * call's context. The two setup calls first tear down any existing view through jsmethod_remove,
 * then create a fresh ExoVideoView and FixPlayer, so at most one player is live. The other calls
 * act on the stored view or player and do nothing when none exists, as before setup or after
 * remove or onClean. mVideoView and player are the shared state, and remove and onClean clear them
 * together.
 */
package com.dorrobex.module;

import android.graphics.Bitmap;

import com.dorrobex.module.tiny.player.VideoViewConfig;
import com.dorrobex.module.tiny.player.VideoViewManager;
import com.dorrobex.module.tiny.util.ModuleUtil;
import com.dorrobex.module.tiny.util.ProgressManagerImpl;
import com.dorrobex.module.tiny.view.ExoVideoView;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class YJOxePlayerModule extends UZModule {

    private ExoVideoView mVideoView;
    private FixPlayer player;

    /**
     * Applies a default-built VideoViewConfig through VideoViewManager when the module is
     * constructed, before any view exists.
     */
    public YJOxePlayerModule(UZWebView webView) {
        super(webView);
        VideoViewConfig config = VideoViewConfig.newBuilder()
                .build();
        VideoViewManager.setConfig(config);
    }


    public void jsmethod_fixdPlay(UZModuleContext moduleContext) {
        boolean openCache = moduleContext.optBoolean("openCache", true);
        // Removing first releases the previous view and detaches it from the window, so a repeated
        // setup call replaces the player instead of stacking a second one.
        jsmethod_remove(moduleContext);
        mVideoView = new ExoVideoView(context());
        // Caching follows openCache, which defaults to true. fixdPlay also installs a
        // ProgressManagerImpl; fixzPlay does neither.
        if(openCache) {
            mVideoView.setCacheEnabled(true);
        }

        //设置进度管理器，用于保存播放进度
        mVideoView.setProgressManager(new ProgressManagerImpl());


        player = new FixPlayer(this,moduleContext,mVideoView);

        player.fixdPlay();
    }


    public void jsmethod_fixzPlay(UZModuleContext moduleContext) {

        jsmethod_remove(moduleContext);
        mVideoView = new ExoVideoView(context());

        player = new FixPlayer(this,moduleContext,mVideoView);

        player.fixzPlay();
    }

    public void jsmethod_next(UZModuleContext moduleContext) {

        if(player != null) {
            player.next();
        }
    }
    public void jsmethod_prev(UZModuleContext moduleContext) {

        if(player != null) {
            player.prev();
        }
    }

    public void jsmethod_playIndex(UZModuleContext moduleContext) {

        if(player != null) {
          // A missing index defaults to 0. FixPlayer ignores values outside the list on
          // multi-entry lists.
          int index = moduleContext.optInt("index",0);
            player.playIndex(index);
        }
    }

    public void jsmethod_start(UZModuleContext moduleContext) {

        if(mVideoView != null) {
            mVideoView.start();
        }
    }
    public void jsmethod_pause(UZModuleContext moduleContext) {

        if(mVideoView != null) {
            mVideoView.pause();
        }
    }
    public void jsmethod_replay(UZModuleContext moduleContext) {

        if(mVideoView != null) {
            mVideoView.replay(true);
        }
    }

    public void jsmethod_duration(UZModuleContext moduleContext) {

        if(mVideoView != null) {
           // Results go back through the same call's callback with code 0. When no view exists the
           // callback is never invoked.
           long duration = mVideoView.getDuration();
            try {
                JSONObject json = new JSONObject();
                json.put("code", 0);
                json.put("duration",duration);

                moduleContext.success(json, true);

            } catch (JSONException e) {
            }

        }
    }

    public void jsmethod_screenShot(UZModuleContext moduleContext) {

        if(mVideoView != null) {
          // The frame is returned as a base64 string. If encoding or building the JSON throws, the
          // callback is not invoked.
          Bitmap bitmap =  mVideoView.doScreenShot();
            try {
                String base64 = ModuleUtil.base64String(bitmap);
                JSONObject json = new JSONObject();
                json.put("code", 0);
                json.put("base64",base64);

                moduleContext.success(json, true);

            } catch (JSONException e) {
            } catch (IOException e) {
            }

        }
    }

    public void jsmethod_position(UZModuleContext moduleContext) {

        if(mVideoView != null) {
          long position = mVideoView.getCurrentPosition();
            try {
                JSONObject json = new JSONObject();
                json.put("code", 0);
                json.put("position",position);

                moduleContext.success(json, true);

            } catch (JSONException e) {
            }

        }
    }

    public void jsmethod_seekTo(UZModuleContext moduleContext) {

        if(mVideoView != null) {
         // A call without position seeks to 0.
         long position = moduleContext.optLong("position", 0);
            mVideoView.seekTo(position);
        }
    }


    /**
     * Releases before detaching from the window. Clearing player as well turns next, prev and
     * playIndex into no-ops until a new setup call.
     */
    public void jsmethod_remove(UZModuleContext moduleContext) {
        if(mVideoView != null) {
            mVideoView.release();
            removeViewFromCurWindow(mVideoView);
            mVideoView = null;
            player = null;
        }
    }

    /**
     * Runs when the host cleans up the module. It releases and drops the view and player like
     * remove, but does not call removeViewFromCurWindow.
     */
    @Override
    public void onClean() {
        if (mVideoView != null) {
            // 释放
            mVideoView.release();
            mVideoView = null;
            player = null;
        }
    }
}
