/*
 * Shows a back button only while the controls are visible and the player is not full screen, and
 * forwards its taps to one BackListener. Its visibility is recomputed from two directions:
 * controller show and hide events, and player layout changes. Each path asks the wrapper for the
 * other condition.
 */
package com.dorrobex.module.tiny.view.component;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.dorrobex.module.tiny.controller.ControlWrapper;
import com.dorrobex.module.tiny.controller.IControlComponent;
import com.dorrobex.module.tiny.player.VideoView;
import com.dorrobex.sdk.tinyplayer.R;

/**
 * The back button over the player in the normal layout; it shows with the controls.
 */
public class BackView extends FrameLayout implements IControlComponent {

    private BackListener mListener;
    private final View mBack;
    private ControlWrapper mControlWrapper;

    public BackView(@NonNull Context context) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.tiny_player_layout_back_view, this, true);
        mBack = findViewById(R.id.back);
        mBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClick();
                }
            }
        });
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
        // Reads the full-screen flag from the wrapper, so attach must run before the first show or
        // hide.
        mBack.setVisibility(isVisible && !mControlWrapper.isFullScreen() ? VISIBLE : GONE);
    }

    @Override
    public void onPlayStateChanged(int playState) {
    }

    @Override
    public void onPlayerStateChanged(int playerState) {
        // Leaving full screen while the controls are up shows the button again; entering full
        // screen hides it whatever the controls' visibility.
        mBack.setVisibility(playerState == VideoView.PLAYER_NORMAL && mControlWrapper.isShowing() ? VISIBLE : GONE);
    }

    @Override
    public void setProgress(int duration, int position) {
    }

    @Override
    public void onLockStateChanged(boolean isLocked) {
    }

    public interface BackListener {
        void onClick();
    }

    public void setListener(BackListener listener) {
        mListener = listener;
    }
}
