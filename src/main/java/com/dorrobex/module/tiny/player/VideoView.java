/*
 * Wraps a MediaPlayer in a FrameLayout: a black container holds the SurfaceView and the
 * controller, and full screen moves that container onto the window's decor view and back. start
 * makes a new MediaPlayer and prepares it asynchronously, and the MediaPlayer callbacks then drive
 * the play state. setPlayState stores each state and passes it to the controller first, then to
 * each listener in the order added. A ProgressManager, when set, gets the position on pause and
 * release and gives it back when the player is prepared; completion resets it to 0. The surface
 * may appear before or after the player, so both paths attach the display.
 */
package com.dorrobex.module.tiny.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.PixelCopy;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dorrobex.module.tiny.util.PlayerUtils;
import com.dorrobex.module.tiny.view.StandardVideoController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays one url with android.media.MediaPlayer on a SurfaceView and hands its states to the
 * controller and the listeners. Play states: -1 error, 0 idle, 1 preparing, 2 prepared, 3 playing,
 * 4 paused, 5 completed, 6 buffering, 7 buffered; player states: 10 normal, 11 full screen.
 */
public class VideoView extends FrameLayout implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        SurfaceHolder.Callback {

    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_PLAYBACK_COMPLETED = 5;
    public static final int STATE_BUFFERING = 6;
    public static final int STATE_BUFFERED = 7;
    public static final int PLAYER_NORMAL = 10;
    public static final int PLAYER_FULL_SCREEN = 11;

    /**
     * Null before the first start and after release; uses go through a null check or
     * isInPlaybackState.
     */
    protected MediaPlayer mMediaPlayer;
    protected String mUrl;
    private StandardVideoController mVideoController;
    private ProgressManager mProgressManager;
    private final FrameLayout mPlayerContainer;
    private final SurfaceView mSurfaceView;
    /**
     * Held so that a player made after the surface exists can be given it at once.
     */
    private SurfaceHolder mSurfaceHolder;
    private final List<OnStateChangeListener> mListeners = new ArrayList<>();
    /**
     * isInPlaybackState reads this to decide whether MediaPlayer calls are allowed, so it must
     * follow what the player is doing.
     */
    private int mCurrentPlayState = STATE_IDLE;
    private int mCurrentPlayerState = PLAYER_NORMAL;
    /**
     * Kept apart from the player so that a mute chosen before start is applied once the player
     * exists.
     */
    private boolean mIsMute;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPlayerContainer = new FrameLayout(context);
        mPlayerContainer.setBackgroundColor(Color.BLACK);
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(this);
        mPlayerContainer.addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mPlayerContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    /**
     * The data source that the media player opens for the url.
     */
    protected String getDataSource(String url) {
        return url;
    }

    public void setVideoController(StandardVideoController controller) {
        mPlayerContainer.removeView(mVideoController);
        mVideoController = controller;
        controller.setMediaPlayer(this);
        mPlayerContainer.addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setProgressManager(ProgressManager progressManager) {
        mProgressManager = progressManager;
    }

    public void addOnStateChangeListener(OnStateChangeListener listener) {
        mListeners.add(listener);
    }

    public void start() {
        // Idle or error needs a fresh player; a prepared, paused, completed or buffering one is
        // only resumed, and while preparing nothing happens, so a second start makes no second
        // player.
        if (mCurrentPlayState == STATE_IDLE || mCurrentPlayState == STATE_ERROR) {
            startPrepare();
        } else if (isInPlaybackState() && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
            setPlayState(STATE_PLAYING);
        }
    }

    private void startPrepare() {
        // Each prepare uses a new MediaPlayer, with this view as all four of its listeners.
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnInfoListener(this);
        try {
            mMediaPlayer.setDataSource(getDataSource(mUrl));
            // If the surface is not there yet, surfaceCreated attaches it later.
            if (mSurfaceHolder != null) {
                mMediaPlayer.setDisplay(mSurfaceHolder);
            }
            // Applies the mute chosen before this player existed.
            setMute(mIsMute);
            // prepareAsync returns at once and onPrepared or onError follows; a failure in
            // setDataSource or prepareAsync lands in the catch as STATE_ERROR.
            mMediaPlayer.prepareAsync();
            setPlayState(STATE_PREPARING);
        } catch (Exception e) {
            setPlayState(STATE_ERROR);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlayState(STATE_PREPARED);
        // Example: with 42000 saved for the url, playback starts at 42 s; with 0 saved or no
        // manager it starts at the beginning.
        long saved = mProgressManager == null ? 0 : mProgressManager.getSavedProgress(mUrl);
        if (saved > 0) {
            // The saved long is cast to int, which MediaPlayer.seekTo takes, in ms.
            mp.seekTo((int) saved);
        }
        mp.start();
        // Listeners see PREPARED and then PLAYING within this one callback.
        setPlayState(STATE_PLAYING);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mProgressManager != null) {
            // A finished video is saved as 0, so the next play starts from the beginning.
            mProgressManager.saveProgress(mUrl, 0);
        }
        setPlayState(STATE_PLAYBACK_COMPLETED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        setPlayState(STATE_ERROR);
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Info codes other than buffering start and end leave the state as it is.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            setPlayState(STATE_BUFFERING);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            setPlayState(STATE_BUFFERED);
        }
        return true;
    }

    public void pause() {
        if (isPlaying()) {
            mMediaPlayer.pause();
            // The position is saved on each pause, so a later prepare of the same url resumes
            // there.
            saveProgress();
            setPlayState(STATE_PAUSED);
        }
    }

    public void release() {
        if (mMediaPlayer != null) {
            // Saved before release, since a released player can no longer be asked for its
            // position.
            saveProgress();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // The check keeps listeners from being told IDLE twice.
        if (mCurrentPlayState != STATE_IDLE) {
            setPlayState(STATE_IDLE);
        }
    }

    /**
     * Plays the url again from its start (resetPosition) or from its saved position.
     */
    public void replay(boolean resetPosition) {
        release();
        // Setting the saved position to 0 before prepare makes onPrepared start from the
        // beginning; otherwise it resumes where release just saved it.
        if (resetPosition && mProgressManager != null) {
            mProgressManager.saveProgress(mUrl, 0);
        }
        startPrepare();
    }

    private void saveProgress() {
        // The completed state is skipped so the 0 saved by onCompletion is not overwritten with
        // the end position.
        if (mProgressManager != null && isInPlaybackState() && mCurrentPlayState != STATE_PLAYBACK_COMPLETED) {
            mProgressManager.saveProgress(mUrl, mMediaPlayer.getCurrentPosition());
        }
    }

    private boolean isInPlaybackState() {
        // Error, idle and preparing are the states in which the player is not asked for position
        // or duration, or to seek.
        return mMediaPlayer != null && mCurrentPlayState != STATE_ERROR
                && mCurrentPlayState != STATE_IDLE && mCurrentPlayState != STATE_PREPARING;
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    public void seekTo(long position) {
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo((int) position);
        }
    }

    public long getDuration() {
        // In ms; 0 until the player is prepared.
        return isInPlaybackState() ? mMediaPlayer.getDuration() : 0;
    }

    public long getCurrentPosition() {
        return isInPlaybackState() ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public void setSpeed(float speed) {
        if (isInPlaybackState()) {
            // Takes a rate where 1.0 is normal and 2.0 double speed; ignored until the player is
            // prepared.
            mMediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        }
    }

    public void setMute(boolean isMute) {
        mIsMute = isMute;
        if (mMediaPlayer != null) {
            // Both channels get the same level: 0 when muted, 1 for full volume.
            float volume = isMute ? 0f : 1f;
            mMediaPlayer.setVolume(volume, volume);
        }
    }

    public boolean isMute() {
        return mIsMute;
    }

    /**
     * Copies the picture now on the surface; waits for the copy at most one second.
     */
    public Bitmap doScreenShot() {
        // At least 1x1, since createBitmap throws on a zero width or height, which the view has
        // before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, mSurfaceView.getWidth()), Math.max(1, mSurfaceView.getHeight()), Bitmap.Config.ARGB_8888);
        // PixelCopy needs a handler for its callback; a separate thread lets the calling thread
        // block on the latch while the callback still runs.
        HandlerThread thread = new HandlerThread("screenshot");
        thread.start();
        final CountDownLatch latch = new CountDownLatch(1);
        try {
            PixelCopy.request(mSurfaceView, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                @Override
                public void onPixelCopyFinished(int copyResult) {
                    latch.countDown();
                }
            }, new Handler(thread.getLooper()));
            // Returns once the copy reports back or one second has passed, whichever comes first.
            latch.await(1, TimeUnit.SECONDS);
        } catch (IllegalArgumentException | InterruptedException e) {
            // no picture on the surface yet: the blank bitmap is returned
        } finally {
            // quitSafely lets a callback already queued run before the thread ends.
            thread.quitSafely();
        }
        return bitmap;
    }

    public boolean isFullScreen() {
        return mCurrentPlayerState == PLAYER_FULL_SCREEN;
    }

    /**
     * Moves the picture and its controller over the whole window.
     */
    public void startFullScreen() {
        // The context may wrap the activity, so it is searched for; without an activity, or if
        // already full screen, nothing changes.
        Activity activity = PlayerUtils.scanForActivity(getContext());
        if (activity == null || isFullScreen()) {
            return;
        }
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        // Hides the status bar and navigation bar; IMMERSIVE_STICKY lets a swipe show them for a
        // while without leaving this mode.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // The container moves rather than this view, so this view keeps its place in the layout
        // while the surface and controller go to the window.
        removeView(mPlayerContainer);
        decorView.addView(mPlayerContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setPlayerState(PLAYER_FULL_SCREEN);
    }

    public void stopFullScreen() {
        Activity activity = PlayerUtils.scanForActivity(getContext());
        if (activity == null || !isFullScreen()) {
            return;
        }
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        // Clears the full-screen and hide-navigation flags set by startFullScreen.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        decorView.removeView(mPlayerContainer);
        addView(mPlayerContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setPlayerState(PLAYER_NORMAL);
    }

    public int getPlayerState() {
        return mCurrentPlayerState;
    }

    private void setPlayState(int playState) {
        mCurrentPlayState = playState;
        if (mVideoController != null) {
            // The controller hears each state before the listeners do.
            mVideoController.setPlayState(playState);
        }
        for (int i = 0; i < mListeners.size(); i++) {
            mListeners.get(i).onPlayStateChanged(playState);
        }
    }

    private void setPlayerState(int playerState) {
        mCurrentPlayerState = playerState;
        if (mVideoController != null) {
            mVideoController.setPlayerState(playerState);
        }
        for (int i = 0; i < mListeners.size(); i++) {
            mListeners.get(i).onPlayerStateChanged(playerState);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        // Attaches the new surface to a player that was made before the surface existed.
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceHolder = null;
        // Detaches the surface that is gone from the player; the next surfaceCreated attaches a
        // new one.
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(null);
        }
    }

    public interface OnStateChangeListener {
        void onPlayerStateChanged(int playerState);

        void onPlayStateChanged(int playState);
    }

    /**
     * Empty bodies let a listener override only the one of the two methods it needs.
     */
    public static class SimpleOnStateChangeListener implements OnStateChangeListener {
        @Override
        public void onPlayerStateChanged(int playerState) {
        }

        @Override
        public void onPlayStateChanged(int playState) {
        }
    }
}
