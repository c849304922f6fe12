/*
 * Gives controller components one object through which they reach both the VideoView (playback,
 * mute, speed, full screen, screenshots) and the StandardVideoController (visibility, fade,
 * progress, cutout). Most methods pass straight through; togglePlay and toggleFullScreen pick
 * their action from the player's current state.
 */
package com.dorrobex.module.tiny.controller;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;

import com.dorrobex.module.tiny.player.VideoView;
import com.dorrobex.module.tiny.view.StandardVideoController;

/**
 * What a component may do with the player and its controller.
 */
public class ControlWrapper {

    private final VideoView mPlayerControl;
    private final StandardVideoController mController;

    public ControlWrapper(VideoView playerControl, StandardVideoController controller) {
        mPlayerControl = playerControl;
        mController = controller;
    }

    /**
     * start resumes a paused player and, from idle or error, prepares the url again, as
     * VideoView.start decides.
     */
    public void togglePlay() {
        if (isPlaying()) {
            pause();
        } else {
            mPlayerControl.start();
        }
    }

    public void pause() {
        mPlayerControl.pause();
    }

    public boolean isPlaying() {
        return mPlayerControl.isPlaying();
    }

    public long getDuration() {
        return mPlayerControl.getDuration();
    }

    public void seekTo(long position) {
        mPlayerControl.seekTo(position);
    }

    public void setSpeed(float speed) {
        mPlayerControl.setSpeed(speed);
    }

    public void setMute(boolean isMute) {
        mPlayerControl.setMute(isMute);
    }

    public boolean isMute() {
        return mPlayerControl.isMute();
    }

    public Bitmap doScreenShot() {
        return mPlayerControl.doScreenShot();
    }

    public boolean isFullScreen() {
        return mPlayerControl.isFullScreen();
    }

    /**
     * Landscape and full screen, or back to portrait and the normal layout.
     */
    public void toggleFullScreen(Activity activity) {
        // A missing or finishing activity is ignored, so no orientation is requested on it.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The branch follows the VideoView's player state, not the screen's current orientation:
        // portrait goes with the normal layout, landscape with full screen.
        if (isFullScreen()) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            stopFullScreen();
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            mPlayerControl.startFullScreen();
        }
    }

    public void stopFullScreen() {
        mPlayerControl.stopFullScreen();
    }

    public boolean isShowing() {
        return mController.isShowing();
    }

    public void hide() {
        mController.hide();
    }

    public void startFadeOut() {
        mController.startFadeOut();
    }

    public void stopFadeOut() {
        mController.stopFadeOut();
    }

    public void startProgress() {
        mController.startProgress();
    }

    public void stopProgress() {
        mController.stopProgress();
    }

    /**
     * True only when the controller reports a cutout height above 0.
     */
    public boolean hasCutout() {
        return mController.getCutoutHeight() > 0;
    }

    public int getCutoutHeight() {
        return mController.getCutoutHeight();
    }
}
