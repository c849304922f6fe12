/*
 * Lays control components over the player and drives them. A tap toggles their visibility, and a
 * main-thread Handler hides them after four seconds of playback and polls the position once a
 * second while playing. setMediaPlayer must run before show, startFadeOut or any play-state
 * change, because those read the ControlWrapper it creates. Player callbacks arrive through
 * setPlayState and setPlayerState, which forward each state to every component and then start or
 * stop the timers.
 */
package com.dorrobex.module.tiny.view;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.dorrobex.module.dlna.control.AllShareProxy;
import com.dorrobex.module.tiny.bean.VideoInfoModel;
import com.dorrobex.module.tiny.controller.ControlWrapper;
import com.dorrobex.module.tiny.controller.IControlComponent;
import com.dorrobex.module.tiny.player.VideoView;
import com.dorrobex.module.tiny.util.PlayerUtils;
import com.dorrobex.module.tiny.view.component.SelectView;
import com.dorrobex.module.tiny.view.component.TitleView;
import com.dorrobex.module.upnp.upnp.Device;
import com.dorrobex.sdk.tinyplayer.R;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The player's controller: holds the components, shows and hides them on a tap, hides them after a
 * few seconds of playing, and hands them the progress and the player's states.
 */
public class StandardVideoController extends FrameLayout implements View.OnClickListener {

    /**
     * Delay before the controls fade out, in milliseconds.
     */
    private static final int DEFAULT_TIMEOUT = 4000;
    /**
     * Interval between progress updates, in milliseconds.
     */
    private static final int PROGRESS_STEP = 1000;

    /**
     * Components receive callbacks in the order they were added; each one is also added as a child
     * view, so later ones are drawn above earlier ones.
     */
    private final List<IControlComponent> mComponents = new ArrayList<>();
    /**
     * Bound to the main looper, so both runnables touch views on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ControlWrapper mControlWrapper;
    private VideoView mPlayer;
    /**
     * show and hide change this only on a real transition, so components are notified once per
     * change.
     */
    private boolean mShowing;
    private final Animation mShowAnim = new AlphaAnimation(0f, 1f);
    private final Animation mHideAnim = new AlphaAnimation(1f, 0f);

    private final Runnable mFadeOut = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * Pushes duration and position to every component. It reschedules itself only while playing,
     * so the loop ends by itself on pause.
     */
    private final Runnable mShowProgress = new Runnable() {
        @Override
        public void run() {
            int duration = (int) mControlWrapper.getDuration();
            int position = (int) mPlayer.getCurrentPosition();
            // Iterates over a copy, so a callback may add or remove components without a
            // ConcurrentModificationException.
            for (IControlComponent component : new ArrayList<>(mComponents)) {
                component.setProgress(duration, position);
            }
            if (mControlWrapper.isPlaying()) {
                mHandler.postDelayed(this, PROGRESS_STEP);
            }
        }
    };

    public StandardVideoController(Context context) {
        super(context);
        mShowAnim.setDuration(300);
        mHideAnim.setDuration(300);
        setOnClickListener(this);
    }

    /**
     * Replaces the wrapper and attaches every component added so far; components added later are
     * attached in addControlComponent.
     */
    public void setMediaPlayer(VideoView player) {
        mPlayer = player;
        mControlWrapper = new ControlWrapper(player, this);
        for (IControlComponent component : mComponents) {
            component.attach(mControlWrapper);
        }
    }

    public void addControlComponent(IControlComponent... components) {
        for (IControlComponent component : components) {
            mComponents.add(component);
            // Before a player is set, components are only stored and laid out, and setMediaPlayer
            // attaches them later. After that, a new component is attached at once and also gets
            // the current player state, so it starts in step.
            if (mControlWrapper != null) {
                component.attach(mControlWrapper);
                component.onPlayerStateChanged(mPlayer.getPlayerState());
            }
            addView(component.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Removes the views and forgets the components; the components themselves are not notified.
     */
    public void removeAllControlComponent() {
        for (IControlComponent component : mComponents) {
            removeView(component.getView());
        }
        mComponents.clear();
    }

    /**
     * The item's controls: the given SelectView (a live item has no seek bar and times), with the
     * call's "icon" as its watermark when given, and the full-screen title bar, whose DLNA menu casts
     * the item to the chosen renderer.
     */
    public void addDefaultControlComponent(String title, boolean isLive, SelectView selectView, UZModuleContext uzContext, final VideoInfoModel bean) {
        // A live item gets no seek bar and no time labels, so these views are hidden.
        if (isLive) {
            selectView.findViewById(R.id.seekBar).setVisibility(GONE);
            selectView.findViewById(R.id.curr_time).setVisibility(GONE);
            selectView.findViewById(R.id.total_time).setVisibility(GONE);
        }
        JSONObject icon = uzContext.optJSONObject("icon");
        if (icon != null) {
            selectView.setIcon(uzContext, icon);
        }
        TitleView titleView = new TitleView(getContext());
        titleView.setTitle(title);
        titleView.setVideoBean(uzContext, bean);
        // Each title-bar button defaults to shown when the call omits its flag.
        titleView.showDlna(uzContext.optBoolean("showDlna", true));
        titleView.showShot(uzContext.optBoolean("showShot", true));
        titleView.showDown(uzContext.optBoolean("showDown", true));
        titleView.setListener(new TitleView.DlnaListener() {
            @Override
            public void onClick(Device device) {
                // Casting sends the item's url to the chosen device through the app-wide proxy
                // instance.
                AllShareProxy.getInstance(getContext().getApplicationContext()).play(device, bean.getUrl());
            }
        });
        addControlComponent(selectView, titleView);
    }

    @Override
    public void onClick(View v) {
        if (mShowing) {
            hide();
        } else {
            show();
        }
    }

    /**
     * Restarts the fade-out timer even when the controls are already shown, so each tap or new
     * play keeps them up for another four seconds.
     */
    public void show() {
        if (!mShowing) {
            mShowing = true;
            for (IControlComponent component : mComponents) {
                component.onVisibilityChanged(true, mShowAnim);
            }
        }
        startFadeOut();
    }

    /**
     * Cancels the pending fade first, so a hide the user triggers is not followed by a second one.
     */
    public void hide() {
        stopFadeOut();
        if (mShowing) {
            mShowing = false;
            for (IControlComponent component : mComponents) {
                component.onVisibilityChanged(false, mHideAnim);
            }
        }
    }

    public boolean isShowing() {
        return mShowing;
    }

    /**
     * Schedules the fade only while playing, so paused controls stay up until tapped.
     */
    public void startFadeOut() {
        stopFadeOut();
        if (mControlWrapper.isPlaying()) {
            mHandler.postDelayed(mFadeOut, DEFAULT_TIMEOUT);
        }
    }

    public void stopFadeOut() {
        mHandler.removeCallbacks(mFadeOut);
    }

    /**
     * Removes any pending tick before posting, so only one polling loop runs; the first tick
     * happens on the next main-loop pass.
     */
    public void startProgress() {
        stopProgress();
        mHandler.post(mShowProgress);
    }

    public void stopProgress() {
        mHandler.removeCallbacks(mShowProgress);
    }

    /**
     * Returns the top safe inset of a display cutout in pixels. It returns 0 below Android P,
     * without an Activity, before insets are available, or when there is no cutout.
     */
    public int getCutoutHeight() {
        Activity activity = PlayerUtils.scanForActivity(getContext());
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return 0;
        }
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        return cutout == null ? 0 : cutout.getSafeInsetTop();
    }

    /**
     * Components receive the state first. Then playing starts polling and shows the controls,
     * paused keeps them up, idle or completed hides them and stops polling, and an error stops
     * polling but leaves visibility as it was.
     */
    public void setPlayState(int playState) {
        for (IControlComponent component : new ArrayList<>(mComponents)) {
            component.onPlayStateChanged(playState);
        }
        switch (playState) {
            case VideoView.STATE_PLAYING:
                startProgress();
                show();
                break;
            case VideoView.STATE_PAUSED:
                stopFadeOut();
                break;
            case VideoView.STATE_IDLE:
            case VideoView.STATE_PLAYBACK_COMPLETED:
                hide();
                stopProgress();
                break;
            case VideoView.STATE_ERROR:
                stopProgress();
                break;
            default:
                break;
        }
    }

    /**
     * Forwards the player's layout state, such as full screen, to each component, iterating over a
     * copy of the list.
     */
    public void setPlayerState(int playerState) {
        for (IControlComponent component : new ArrayList<>(mComponents)) {
            component.onPlayerStateChanged(playerState);
        }
    }
}
