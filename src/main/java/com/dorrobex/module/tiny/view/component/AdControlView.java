/*
 * Draws the ad overlay and reports user actions to one AdControlListener. A tap anywhere on the
 * overlay or on the detail button counts as an ad click, the countdown text skips the ad only when
 * skipping is allowed, and the full-screen and back buttons are forwarded. Mute is toggled
 * directly on the attached ControlWrapper, so attach must run before the volume button is pressed.
 * Playback completion and errors also call onSkipAd, so the listener handles every way the ad ends
 * in one place.
 */
package com.dorrobex.module.tiny.view.component;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrobex.module.tiny.controller.ControlWrapper;
import com.dorrobex.module.tiny.controller.IControlComponent;
import com.dorrobex.module.tiny.player.VideoView;
import com.dorrobex.sdk.tinyplayer.R;

/**
 * The video ad's bar: seconds left (with 跳过 when the ad may be skipped), 了解详情, mute, full
 * screen and back. The end of the ad, or an ad that fails to play, counts as a skip.
 */
public class AdControlView extends FrameLayout implements IControlComponent {

    private final TextView mAdTime;
    private final ImageView mVolume;
    private final View mBack;
    private AdControlListener mListener;
    private ControlWrapper mControlWrapper;
    /**
     * Set by setIsSkip. It decides both whether tapping the countdown skips the ad and whether the
     * suffix is shown after the seconds.
     */
    private boolean mIsSkip;

    public AdControlView(@NonNull Context context) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.tiny_player_layout_ad_control_view, this, true);
        mAdTime = findViewById(R.id.ad_time);
        mVolume = findViewById(R.id.iv_volume);
        mBack = findViewById(R.id.back);
        mAdTime.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsSkip && mListener != null) {
                    mListener.onSkipAd();
                }
            }
        });
        OnClickListener adClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onAdClick();
                }
            }
        };
        findViewById(R.id.ad_detail).setOnClickListener(adClick);
        // The whole overlay is clickable too, so a tap outside the buttons acts like the detail
        // button.
        setOnClickListener(adClick);
        mVolume.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads mute back after setting it, so the icon's selected state follows the
                // wrapper's actual mute state.
                mControlWrapper.setMute(!mControlWrapper.isMute());
                mVolume.setSelected(mControlWrapper.isMute());
            }
        });
        findViewById(R.id.fullscreen).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.toggleFullScreen();
                }
            }
        });
        mBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.back();
                }
            }
        });
    }

    public void setIsSkip(boolean isSkip) {
        mIsSkip = isSkip;
    }

    /**
     * Only ever makes the back button visible; nothing in this class hides it again.
     */
    public void showBack() {
        mBack.setVisibility(VISIBLE);
    }

    @Override
    public void attach(@NonNull ControlWrapper controlWrapper) {
        mControlWrapper = controlWrapper;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Left empty, so the ad bar stays as it is when the controller shows or hides its components.
     */
    @Override
    public void onVisibilityChanged(boolean isVisible, Animation anim) {
    }

    @Override
    public void onPlayStateChanged(int playState) {
        if ((playState == VideoView.STATE_PLAYBACK_COMPLETED || playState == VideoView.STATE_ERROR) && mListener != null) {
            mListener.onSkipAd();
        }
    }

    @Override
    public void onPlayerStateChanged(int playerState) {
    }

    /**
     * Shows the whole seconds left, rounded down and never negative. For a duration of 15000 and a
     * position of 3400 it shows 11, followed by the suffix when skipping is allowed.
     */
    @Override
    public void setProgress(int duration, int position) {
        int left = Math.max(0, (duration - position) / 1000);
        mAdTime.setText(mIsSkip ? left + " | 跳过" : String.valueOf(left));
    }

    @Override
    public void onLockStateChanged(boolean isLocked) {
    }

    /**
     * Callbacks for the host. Every click handler here checks for a null listener, so an unset
     * listener only makes those buttons do nothing.
     */
    public interface AdControlListener {
        void onAdClick();

        void onSkipAd();

        void toggleFullScreen();

        void back();
    }

    public void setListener(AdControlListener listener) {
        mListener = listener;
    }
}
