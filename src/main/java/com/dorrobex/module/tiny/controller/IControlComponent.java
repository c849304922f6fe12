package com.dorrobex.module.tiny.controller;

import android.view.View;
import android.view.animation.Animation;

/**
 * A part of the controller: it gets the controller's visibility and the player's states.
 */
public interface IControlComponent {

    void attach(ControlWrapper controlWrapper);

    View getView();

    void onVisibilityChanged(boolean isVisible, Animation anim);

    void onPlayStateChanged(int playState);

    void onPlayerStateChanged(int playerState);

    void setProgress(int duration, int position);

    void onLockStateChanged(boolean isLocked);
}
