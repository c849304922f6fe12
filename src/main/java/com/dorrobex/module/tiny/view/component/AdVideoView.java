/*
 * Plays a video advert in its own inner player, with an ad control overlay that can skip, toggle
 * full screen and go back. Each constructor inflates the layout, builds a new
 * StandardVideoController, registers an AdControlView on it and hands that controller to the inner
 * ExoVideoView. Overlay events are then routed to the listener given to setListener. Full-screen
 * toggling and back use the wrapper stored by attach, so attach must run before those controls are
 * used.
 */
package com.dorrobex.module.tiny.view.component;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.dorrobex.module.tiny.controller.ControlWrapper;
import com.dorrobex.module.tiny.controller.IControlComponent;
import com.dorrobex.module.tiny.util.PlayerUtils;
import com.dorrobex.module.tiny.view.ExoVideoView;
import com.dorrobex.module.tiny.view.StandardVideoController;
import com.dorrobex.sdk.tinyplayer.R;

public class AdVideoView extends FrameLayout implements IControlComponent {

    /**
     * Gets ad taps, skips and back presses; every call site checks it for null, so it can be left
     * unset.
     */
    protected AdVideoListener mListener;

    /**
     * The player found in this view's own layout that plays the advert.
     */
    private ExoVideoView mVideoView;

    /**
     * Kept as a field so play and showBack can reach the overlay after construction.
     */
    private AdControlView adControlView;

    /**
     * Set only by attach; back and full-screen toggling read it.
     */
    private ControlWrapper mControlWrapper;

    public AdVideoView(@NonNull Context context) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.tiny_player_layout_ad_video_view, this, true);
        mVideoView = findViewById(R.id.vv);
        // Local to the constructor and final so the skip callback can capture it and clear its
        // components.
        final StandardVideoController controller = new StandardVideoController(getContext());

        adControlView = new AdControlView(getContext());
        adControlView.setListener(new AdControlView.AdControlListener() {
            @Override
            public void onAdClick() {
                if (mListener!=null){
                    mListener.onAdClick();
                }
            }

            @Override
            public void onSkipAd() {
                // The inner player is released and the controller's components are cleared before
                // the listener hears of the skip, so the advert has already stopped when onSkipAd
                // runs.
                mVideoView.release();
                controller.removeAllControlComponent();
                if (mListener!=null){
                    mListener.onSkipAd();
                }
            }

            @Override
            public void toggleFullScreen() {
                toggleScreen();
            }

            @Override
            public void back() {
                // In full screen, back only leaves full screen; outside it, back goes to the
                // listener.
                if (mControlWrapper.isFullScreen()) {
                    toggleScreen();
                } else {
                    if (mListener != null) {
                        mListener.onBack();
                    }
                }
            }
        });
        controller.addControlComponent(adControlView);

        mVideoView.setVideoController(controller);

        // Taps that reach this frame itself are reported as ad clicks as well, the same as the
        // overlay's own ad click.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener!=null) mListener.onAdClick();
            }
        });



    }

    /**
     * Same setup as the one-argument constructor; this is the form the layout inflater uses for
     * XML.
     */
    public AdVideoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.tiny_player_layout_ad_video_view, this, true);
        mVideoView = findViewById(R.id.vv);

        final StandardVideoController controller = new StandardVideoController(getContext());
        adControlView = new AdControlView(getContext());
        adControlView.setListener(new AdControlView.AdControlListener() {
            @Override
            public void onAdClick() {
                if (mListener!=null){
                    mListener.onAdClick();
                }
            }

            @Override
            public void onSkipAd() {
                mVideoView.release();
                controller.removeAllControlComponent();
                if (mListener!=null){
                    mListener.onSkipAd();
                }
            }

            @Override
            public void toggleFullScreen() {
                toggleScreen();
            }

            @Override
            public void back() {
                if (mControlWrapper.isFullScreen()) {
                    toggleScreen();
                } else {
                    if (mListener != null) {
                        mListener.onBack();
                    }
                }
            }
        });
        controller.addControlComponent(adControlView);

        mVideoView.setVideoController(controller);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener!=null) mListener.onAdClick();
            }
        });
    }

    /**
     * Same setup again, also accepting a default style attribute.
     */
    public AdVideoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(getContext()).inflate(R.layout.tiny_player_layout_ad_video_view, this, true);
        mVideoView = findViewById(R.id.vv);

        final StandardVideoController controller = new StandardVideoController(getContext());
        adControlView = new AdControlView(getContext());
        adControlView.setListener(new AdControlView.AdControlListener() {
            @Override
            public void onAdClick() {
                if (mListener!=null){
                    mListener.onAdClick();
                }
            }

            @Override
            public void onSkipAd() {
                mVideoView.release();
                controller.removeAllControlComponent();
                if (mListener!=null){
                    mListener.onSkipAd();
                }
            }

            @Override
            public void toggleFullScreen() {
                toggleScreen();
            }

            @Override
            public void back() {
                if (mControlWrapper.isFullScreen()) {
                    toggleScreen();
                } else {
                    if (mListener != null) {
                        mListener.onBack();
                    }
                }
            }
        });
        controller.addControlComponent(adControlView);

        mVideoView.setVideoController(controller);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener!=null) mListener.onAdClick();
            }
        });
    }

    /**
     * Finds the Activity behind this view's context with PlayerUtils.scanForActivity and lets the
     * attached wrapper toggle full screen against it.
     */
    private void toggleScreen() {
        Activity activity = PlayerUtils.scanForActivity(getContext());
        mControlWrapper.toggleFullScreen(activity);
    }

    /**
     * The skip flag reaches the overlay before the url is set and playback starts, so it is in
     * place when the advert begins. For example, play(url, false) passes false to setIsSkip, then
     * loads and starts url.
     */
    public void play(String url, boolean isSkip){
        adControlView.setIsSkip(isSkip);
        mVideoView.setUrl(url);
        mVideoView.start();
    }

    @Override
    public void attach(@NonNull ControlWrapper controlWrapper) {
        mControlWrapper = controlWrapper;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onVisibilityChanged(boolean isVisible, Animation anim) {

    }

    @Override
    public void onPlayStateChanged(int playState) {

    }

    /**
     * Left empty: player states from the attached controller do not change this view, and the
     * advert is driven by its inner player.
     */
    @Override
    public void onPlayerStateChanged(int playerState) {

    }

    @Override
    public void setProgress(int duration, int position) {

    }

    @Override
    public void onLockStateChanged(boolean isLocked) {

    }

    /**
     * Delegates to the overlay, which exists from construction on.
     */
    public void showBack(){
        adControlView.showBack();
    }

    /**
     * onSkipAd arrives after the inner player is released, and onBack arrives only when not in
     * full screen.
     */
    public interface AdVideoListener {
        void onAdClick();

        void onSkipAd();

        void onBack();
    }

    /**
     * Replaces any earlier listener; null turns all three callbacks off.
     */
    public void setListener(AdVideoListener listener) {
        mListener = listener;
    }
}
