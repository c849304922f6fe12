/*
 * Supplies the on-demand control bar to subclasses, which choose the layout through getLayoutId;
 * that layout must contain every view id looked up in init. The controller feeds it visibility,
 * play state, player state and periodic progress. It turns these into button states, time labels
 * and seek positions, and calls back into the ControlWrapper for play, seek, full screen and the
 * progress and fade timers. While the user drags, incoming progress is ignored so the thumb is not
 * pulled back.
 */
package com.dorrobex.module.tiny.view.component;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorrobex.module.tiny.controller.ControlWrapper;
import com.dorrobex.module.tiny.controller.IControlComponent;
import com.dorrobex.module.tiny.player.VideoView;
import com.dorrobex.module.tiny.util.PlayerUtils;
import com.dorrobex.sdk.tinyplayer.R;

import java.util.Locale;

/**
 * On-demand control bar: play/pause, times, seek bar and full screen. While the bar is hidden a
 * thin progress line shows at the bottom when mIsShowBottomProgress.
 */
public abstract class VodControlView extends FrameLayout implements IControlComponent, SeekBar.OnSeekBarChangeListener {

    /**
     * Public and read at each visibility change, so a new value takes effect on the next show or
     * hide.
     */
    public boolean mIsShowBottomProgress = true;
    protected ControlWrapper mControlWrapper;
    protected ImageView mPlayButton;
    protected ImageView mFullScreen;
    private View mBottomContainer;
    private SeekBar mVideoProgress;
    private TextView mTotalTime;
    private TextView mCurrTime;
    private ProgressBar mBottomProgress;
    private boolean mIsDragging;
    private OnProcessListener mOnProcessListener;

    public VodControlView(@NonNull Context context) {
        super(context);
        init();
    }

    public VodControlView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VodControlView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs from the constructor, so a subclass's getLayoutId must not rely on that subclass's own
     * fields, which are not yet initialised at that point.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(getLayoutId(), this, true);
        mFullScreen = findViewById(R.id.fullscreen);
        mFullScreen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFullScreen();
            }
        });
        mBottomContainer = findViewById(R.id.bottom_container);
        mVideoProgress = findViewById(R.id.seekBar);
        mVideoProgress.setOnSeekBarChangeListener(this);
        mTotalTime = findViewById(R.id.total_time);
        mCurrTime = findViewById(R.id.curr_time);
        mPlayButton = findViewById(R.id.iv_play);
        mPlayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mControlWrapper.togglePlay();
            }
        });
        mBottomProgress = findViewById(R.id.bottom_progress);
    }

    protected abstract int getLayoutId();

    protected void toggleFullScreen() {
        mControlWrapper.toggleFullScreen(PlayerUtils.scanForActivity(getContext()));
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
        mBottomContainer.setVisibility(isVisible ? VISIBLE : GONE);
        if (anim != null) {
            mBottomContainer.startAnimation(anim);
        }
        // The thin line appears only when the bar hides and the flag is on, so at most one
        // progress indicator is visible at a time.
        mBottomProgress.setVisibility(!isVisible && mIsShowBottomProgress ? VISIBLE : GONE);
    }

    @Override
    public void onPlayStateChanged(int playState) {
        // Stopped states reset both bars to 0 and clear the play button's selected state.
        // Buffering states take the selected state from whether the wrapper reports playing.
        switch (playState) {
            case VideoView.STATE_IDLE:
            case VideoView.STATE_PLAYBACK_COMPLETED:
            case VideoView.STATE_ERROR:
                mPlayButton.setSelected(false);
                mBottomProgress.setProgress(0);
                mVideoProgress.setProgress(0);
                break;
            case VideoView.STATE_PLAYING:
                mPlayButton.setSelected(true);
                break;
            case VideoView.STATE_PAUSED:
                mPlayButton.setSelected(false);
                break;
            case VideoView.STATE_BUFFERING:
            case VideoView.STATE_BUFFERED:
                mPlayButton.setSelected(mControlWrapper.isPlaying());
                break;
            default:
                break;
        }
    }

    @Override
    public void onPlayerStateChanged(int playerState) {
        // Only full screen selects the button; any other player state clears it.
        mFullScreen.setSelected(playerState == VideoView.PLAYER_FULL_SCREEN);
    }

    @Override
    public void setProgress(int duration, int position) {
        // Skipped while dragging so the periodic update does not move the thumb away from the
        // user's finger; the process listener is not told either.
        if (mIsDragging) {
            return;
        }
        // A zero duration leaves both bars unchanged but still updates the labels. Progress scales
        // the position to the bar's max: with a max of 1000, position 30000 of 120000 gives 250.
        if (duration > 0) {
            int progress = (int) (position * 1.0 / duration * mVideoProgress.getMax());
            mVideoProgress.setProgress(progress);
            mBottomProgress.setProgress(progress);
        }
        mTotalTime.setText(stringForTime(duration));
        mCurrTime.setText(stringForTime(position));
        if (mOnProcessListener != null) {
            mOnProcessListener.onProcessChanged(position);
        }
    }

    @Override
    public void onLockStateChanged(boolean isLocked) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags preview the time; changes made through setProgress are ignored here.
        if (fromUser) {
            mCurrTime.setText(stringForTime((int) (mControlWrapper.getDuration() * progress / seekBar.getMax())));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops polling and auto-hide, so neither the bar nor the controls change during the drag.
        mIsDragging = true;
        mControlWrapper.stopProgress();
        mControlWrapper.stopFadeOut();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Converts the thumb back to milliseconds, then resumes polling and the fade timer.
        // Progress 250 of 1000 on a 120000 ms video seeks to 30000.
        mControlWrapper.seekTo(mControlWrapper.getDuration() * seekBar.getProgress() / seekBar.getMax());
        mIsDragging = false;
        mControlWrapper.startProgress();
        mControlWrapper.startFadeOut();
    }

    /**
     * Minutes are not wrapped into hours: 3725000 ms gives "62:05".
     */
    private static String stringForTime(int timeMs) {
        int seconds = timeMs / 1000;
        return String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60);
    }

    public interface OnProcessListener {
        void onProcessChanged(int process);
    }

    public void setOnProcessListener(OnProcessListener onProcessListener) {
        mOnProcessListener = onProcessListener;
    }
}
