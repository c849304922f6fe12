/*
 * Builds and drives a playlist player inside the host page. fixdPlay or fixzPlay reads the call's
 * options, places the video view at the requested rectangle, picks the starting entry and hands it
 * to playStart. playStart can show a video ad (ad1) first. start then adds an optional image ad
 * (ad2), an optional back button and the default controls, sets the URL and starts playback when
 * autoPlay is on. nextIndex is kept at the current entry's index plus one, and next, prev,
 * playIndex and the selection callback update it along with the SelectView highlight before
 * replaying. A setup method must run before next, prev or playIndex, because they read the list,
 * controller and selection view that setup stores.
 */
package com.dorrobex.module;

import android.content.Context;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.dorrobex.module.tiny.activity.AdWebviewActivity;
import com.dorrobex.module.tiny.bean.VideoInfoModel;
import com.dorrobex.module.tiny.player.VideoView;
import com.dorrobex.module.tiny.util.ModuleUtil;
import com.dorrobex.module.tiny.view.ExoVideoView;
import com.dorrobex.module.tiny.view.StandardVideoController;
import com.dorrobex.module.tiny.view.component.AdImageView;
import com.dorrobex.module.tiny.view.component.AdVideoView;
import com.dorrobex.module.tiny.view.component.BackView;
import com.dorrobex.module.tiny.view.component.SelectView;
import com.dorrobex.module.tiny.view.component.VodControlView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FixPlayer {

    /**
     * Position after the entry on screen, so entry nextIndex - 1 is the one playing. Setup, next,
     * prev, playIndex and a selection change all keep it at current index + 1. Example: starting
     * at index 2 sets it to 3.
     */
    private int nextIndex;
    /**
     * Options of the call that created this player. playStart and start reread the ad1, ad2,
     * showBack and autoPlay settings from it on every play, and back presses are reported through
     * its callback.
     */
    private UZModuleContext uzContext;
    /**
     * Playlist parsed from the call options by whichever setup method ran. next, prev and
     * playIndex index into it.
     */
    private List<VideoInfoModel> videoList;
    /**
     * Selection view rebuilt by each setup call. Every switch updates its highlight with setData
     * first, and start passes it on to the default controls.
     */
    private SelectView mDefinitionControlView;
    private YJOxePlayerModule module;
    private ExoVideoView mVideoView;
    private StandardVideoController mController;

    /**
     * Only stores its collaborators; nothing is laid out or played until fixdPlay or fixzPlay
     * runs.
     */
    public FixPlayer(YJOxePlayerModule module,UZModuleContext uzContext, ExoVideoView mVideoView) {
        this.module = module;
        this.uzContext = uzContext;
        this.mVideoView = mVideoView;
    }

    /**
     * Full setup: it adds the bottom-progress, select and speed flags (each true when absent) on
     * top of the layout and playlist handling that fixzPlay shares.
     */
    public void fixdPlay() {

        JSONObject rect = uzContext.optJSONObject("rect");

        boolean showBottomProcess = uzContext.optBoolean("showBottomProcess",true);

        boolean showSelect = uzContext.optBoolean("showSelect",true);

        boolean showSpeed = uzContext.optBoolean("showSpeed",true);

        boolean fixed = uzContext.optBoolean("fixed", true);
        String fixedOn = uzContext.optString("fixedOn");

        videoList = ModuleUtil.getfixdList(uzContext);

        int x = 0;
        int y = 0;
        int w,h;
        x = rect.optInt("x", 0);
        y = rect.optInt("y", 0);
        String ws = rect.optString("w", "auto");
        String hs = rect.optString("h", "auto");
        // A w or h of "auto", which is also the default when the key is missing, becomes
        // MATCH_PARENT. Any other value goes through optInt, so {"w":320} gives 320 and a
        // non-numeric string gives 0.
        if (TextUtils.equals(ws, "auto")) {
            w = FrameLayout.LayoutParams.MATCH_PARENT;
        } else {
            w = rect.optInt("w");
        }
        if (TextUtils.equals(hs, "auto")) {
            h = FrameLayout.LayoutParams.MATCH_PARENT;
        } else {
            h = rect.optInt("h");
        }

        // x and y become left and top margins, offsetting the view from the top-left corner of its
        // container.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w,h);
        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;
        // fixedOn and fixed are passed to the host unchanged along with the computed layout.
        module.insertViewToCurWindow(mVideoView, layoutParams, fixedOn,fixed);

        // A new controller is made per setup and kept in a field so later switches can clear and
        // refill its components.
        mController = new StandardVideoController(module.context());
        mVideoView.setVideoController(mController);
        VideoInfoModel bean;

        int index = 0;
        // The index option is honoured only for lists with more than one entry. A single-entry
        // list always starts at entry 0, with index left at 0.
        if(videoList.size() > 1) {
            index = uzContext.optInt("index", 0);
            bean = videoList.get(index);
        }else {
            bean = videoList.get(0);
        }
            mDefinitionControlView = new SelectView(module.context());
            mDefinitionControlView.mIsShowBottomProgress = showBottomProcess;
            // Marks the starting entry so the selection view highlights it.
            mDefinitionControlView.setData(videoList, index);

        mDefinitionControlView.showSelect(showSelect);
        mDefinitionControlView.showSpeed(showSpeed);

            /**
             * 进度监听
             */
            mDefinitionControlView.setOnProcessListener(new VodControlView.OnProcessListener() {
                // Each progress update is forwarded to the page as a PositionEvent with
                // {"position": process}. If building the JSON throws, the event is simply not
                // sent.
                @Override
                public void onProcessChanged(int process) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("position",process);
                        module.sendEventToHtml5("PositionEvent",json);
                    } catch (JSONException e) {
                    }

                }
            });

            mDefinitionControlView.setOnRateSwitchListener(new SelectView.OnRateSwitchListener() {
                // Picking an entry in the selection view restarts on it: nextIndex moves to one
                // past it, and the old playback is released. The controller is emptied so
                // playStart begins with no leftover ad or control views.
                @Override
                public void onRateChange(VideoInfoModel bean,int currentIndex) {
                    nextIndex = currentIndex + 1;
                    mVideoView.release();
                    mController.removeAllControlComponent();
                    playStart(mController,module.context(),bean,mDefinitionControlView);
                }
            });


               // Set before the first playStart so next and prev count from the starting entry.
               // With index 0 it becomes 1.
               nextIndex = index + 1;
                playStart(mController,module.context(),bean,mDefinitionControlView);

                mVideoView.addOnStateChangeListener(new VideoView.SimpleOnStateChangeListener() {
                    @Override
                    public void onPlayStateChanged(int playState) {
                        // Completion hands over to next(). With one item the same item replays,
                        // and at the end of the list the toast shows.
                        if (playState == VideoView.STATE_PLAYBACK_COMPLETED){

                            next();
                        }
                    }
                });
    }

    /**
     * Advances to entry nextIndex when it exists. Example with 3 entries while index 1 plays:
     * nextIndex is 2, so entry 2 is highlighted and played and nextIndex becomes 3. The next call
     * finds 3 > 2 and lands in the toast branch.
     */
    public void next() {

        if (videoList.size() > 1) {
            if(nextIndex <= videoList.size()-1) {
                VideoInfoModel bean = videoList.get(nextIndex);
                mDefinitionControlView.setData(videoList, nextIndex);
                nextIndex++;
                        // Releasing and clearing before playStart gives the new entry an empty
                        // controller, so the previous entry's ad, back and default views are not
                        // left on screen.
                        mVideoView.release();
                        mController.removeAllControlComponent();
                        playStart(mController,module.context(),bean,mDefinitionControlView);
            }else {
                Toast.makeText(mVideoView.getContext(), "没有下一集了!" ,Toast.LENGTH_LONG).show();
            }
        }else {
            VideoInfoModel bean = videoList.get(0);
            mDefinitionControlView.setData(videoList, 0);
                    mVideoView.release();
                    mController.removeAllControlComponent();
                    playStart(mController,module.context(),bean,mDefinitionControlView);
        }
    }

    /**
     * Steps back to entry nextIndex - 2, the one before the current entry. Example with 3 entries
     * while index 2 plays: nextIndex is 3, so entry 1 plays and nextIndex becomes 2. While index 0
     * plays, nextIndex is 1, which fails the >= 2 check, so the no-previous toast shows.
     */
    public void prev() {
        if (videoList.size() > 1) {
            if(nextIndex <= videoList.size() && nextIndex >= 2) {
                VideoInfoModel bean = videoList.get(nextIndex-2);
                mDefinitionControlView.setData(videoList, nextIndex - 2);
                nextIndex--;
                        mVideoView.release();
                        mController.removeAllControlComponent();
                        playStart(mController,module.context(),bean,mDefinitionControlView);
            }else {
                Toast.makeText(mVideoView.getContext(), "没有上一集了!" ,Toast.LENGTH_LONG).show();
            }
        }else {
            VideoInfoModel bean = videoList.get(0);
            mDefinitionControlView.setData(videoList, 0);
                    mVideoView.release();
                    mController.removeAllControlComponent();
                    playStart(mController,module.context(),bean,mDefinitionControlView);
        }
    }

    /**
     * Plays the given entry when it is within 0..size-1 and resets nextIndex to index + 1. On a
     * multi-entry list an out-of-range index does nothing and shows no toast. A single-entry list
     * ignores index and restarts entry 0.
     */
    public void playIndex(int index) {

        if (videoList.size() > 1) {
            if(nextIndex <= videoList.size() && index >=0 && index < videoList.size()) {
                VideoInfoModel bean = videoList.get(index);
                mDefinitionControlView.setData(videoList, index);
                nextIndex = index + 1;
                        mVideoView.release();
                        mController.removeAllControlComponent();
                        playStart(mController,module.context(),bean,mDefinitionControlView);
            }
        }else {
            VideoInfoModel bean = videoList.get(0);
            mDefinitionControlView.setData(videoList, 0);
                    mVideoView.release();
                    mController.removeAllControlComponent();
                    playStart(mController,module.context(),bean,mDefinitionControlView);
        }
    }

    /**
     * Works like fixdPlay but skips the bottom progress, select and speed settings. Its list,
     * controller and selection view go in the fields that next, prev and playIndex read.
     */
    public void fixzPlay() {
        JSONObject rect = uzContext.optJSONObject("rect");

        boolean fixed = uzContext.optBoolean("fixed", true);
        String fixedOn = uzContext.optString("fixedOn");

        videoList = ModuleUtil.getfixzList(uzContext);
        int x = 0;
        int y = 0;
        int w,h;
        x = rect.optInt("x", 0);
        y = rect.optInt("y", 0);
        String ws = rect.optString("w", "auto");
        String hs = rect.optString("h", "auto");
        if (TextUtils.equals(ws, "auto")) {
            w = FrameLayout.LayoutParams.MATCH_PARENT;
        } else {
            w = rect.optInt("w");
        }
        if (TextUtils.equals(hs, "auto")) {
            h = FrameLayout.LayoutParams.MATCH_PARENT;
        } else {
            h = rect.optInt("h");
        }

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w,h);
        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;
        module.insertViewToCurWindow(mVideoView, layoutParams, fixedOn,fixed);
        mController = new StandardVideoController(module.context());
        mVideoView.setVideoController(mController);
        VideoInfoModel bean;

        int index = 0;
        if(videoList.size() > 1) {
            index = uzContext.optInt("index", 0);
            bean = videoList.get(index);
        }else {
            bean = videoList.get(0);
        }
        mDefinitionControlView = new SelectView(module.context());
        mDefinitionControlView.setData(videoList, index);

        /**
         * 进度监听
         */
        mDefinitionControlView.setOnProcessListener(new VodControlView.OnProcessListener() {
            @Override
            public void onProcessChanged(int process) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("position", process);
                    module.sendEventToHtml5("PositionEvent", json);
                } catch (JSONException e) {
                }
            }
        });

        mDefinitionControlView.setOnRateSwitchListener(new SelectView.OnRateSwitchListener() {
            @Override
            public void onRateChange(VideoInfoModel bean,int currentIndex) {
                nextIndex = currentIndex + 1;
                mVideoView.release();
                mController.removeAllControlComponent();
                playStart(mController,module.context(),bean,mDefinitionControlView);
            }
        });
        nextIndex = index + 1;
        playStart(mController,module.context(),bean,mDefinitionControlView);

        mVideoView.addOnStateChangeListener(new VideoView.SimpleOnStateChangeListener() {
            @Override
            public void onPlayStateChanged(int playState) {
                // On completion this listener advances only while entries remain. At the end of
                // the list, or with a single entry, it does nothing, whereas next would show a
                // toast or replay.
                if(playState == VideoView.STATE_PLAYBACK_COMPLETED){
                    if(videoList.size() > 1)
                    {
                        //判断是否有下一集
                        if(nextIndex <= videoList.size() - 1)
                        {
                            VideoInfoModel bean = videoList.get(nextIndex);
                            mDefinitionControlView.setData(videoList, nextIndex);
                            nextIndex++;
                            mVideoView.release();
                            mController.removeAllControlComponent();
                            playStart(mController,module.context(),bean,mDefinitionControlView);
                        }
                    }
                }
            }
        });
    }

    /**
     * A video ad plays first only when ad1 is a non-empty object with isShow true and a non-empty
     * url. In every other case start runs straight away. The ad view is added to the controller
     * and played, and the entry itself is reached from the ad through onSkipAd.
     */
    private void playStart(final StandardVideoController mController, final Context context, final VideoInfoModel bean, final SelectView mDefinitionControlView) {
        //ad1为视频广告
        final JSONObject adVideo= uzContext.optJSONObject("ad1");
        if(adVideo != null && adVideo.length() > 0) {
            boolean isShow = adVideo.optBoolean("isShow", false);
            // Defaults to true and is passed to the ad view's play call along with the ad URL.
            boolean isShowSkip = adVideo.optBoolean("isShowSkip", true);
            if(isShow) {
                String adUrl = adVideo.optString("url", "");
                if(adUrl != null && adUrl.length() >0) {

                    AdVideoView adControlView = new AdVideoView(context);
                    boolean showBack = uzContext.optBoolean("showBack",true);
                    if(showBack) {
                        adControlView.showBack();
                    }
                    adControlView.setListener(new AdVideoView.AdVideoListener() {
                        @Override
                        public void onAdClick() {
                            String skipUrl = adVideo.optString("skipUrl", "");
                            String adTitle = adVideo.optString("title", "广告");
                            String topBarColor = adVideo.optString("topBarColor", "#3394EC");
                            //打开webview
                            AdWebviewActivity.actionStart(context,skipUrl,topBarColor,adTitle);
                        }

                        // Skipping resets the player and controller the same way an entry switch
                        // does, then start plays the entry that was waiting behind the ad.
                        @Override
                        public void onSkipAd() {
                            mVideoView.release();
                            mController.removeAllControlComponent();
                            start(context,mController,bean,mDefinitionControlView);
                        }

                        // Sends code 0 and the back message through the call's callback, the same
                        // payload the BackView in start sends but with true as the second argument
                        // instead of false.
                        @Override
                        public void onBack() {
                            try {
                                JSONObject json = new JSONObject();
                                json.put("code", 0);
                                json.put("msg", "返回按钮事件!");
                                uzContext.success(json, true);

                            } catch (JSONException e) {
                            }

                        }
                    });
                    mController.addControlComponent(adControlView);
                    String playAdUrl;
                    // URLs starting with widget are resolved to a real path with makeRealPath.
                    // Anything else, such as an http URL, is played as given.
                    if(adUrl.startsWith("widget")) {
                        playAdUrl = uzContext.makeRealPath(adUrl);
                    } else {
                        playAdUrl = adUrl;
                    }
                    adControlView.play(playAdUrl, isShowSkip);
                } else {
                    start(context,mController,bean,mDefinitionControlView);
                }
            } else {
                start(context,mController,bean,mDefinitionControlView);
            }
        } else {
            start(context,mController,bean,mDefinitionControlView);
        }
    }
    /**
     * Prepares and starts one entry: an image ad overlay from ad2 when its isShow is true, the
     * back button, then the default controls with the entry's title, live flag and the selection
     * view. The URL is set last. Because every switch clears the controller first, this re-adds
     * the selection view each time.
     */
    private void start(final Context context, StandardVideoController mController, final VideoInfoModel bean,SelectView mDefinitionControlView) {
        final JSONObject adImage= uzContext.optJSONObject("ad2");
        String title;
        String videoUrl;
        //自动播放
        boolean autoPlay=uzContext.optBoolean("autoPlay",true);
        title = bean.getTitle();
        boolean isLive = bean.isLive();
        videoUrl = bean.getUrl();
        if(adImage != null && adImage.length() > 0) {
            boolean isShow = adImage.optBoolean("isShow", false);
            if(isShow) {
                AdImageView adImageView = new AdImageView(context);
                adImageView.setAdImage(uzContext,adImage);

                adImageView.setListener(new AdImageView.AdImageListener() {
                    @Override
                    public void onAdClick() {
                        String skipImageUrl = adImage.optString("skipUrl", "");
                        String adImageTitle = adImage.optString("title", "广告");
                        String imagetopBarColor = adImage.optString("topBarColor", "#3394EC");
                        //打开webview
                        AdWebviewActivity.actionStart(context,skipImageUrl,imagetopBarColor,adImageTitle);
                    }
                });
                mController.addControlComponent(adImageView);
            }
        }
        // showBack defaults to true, and its BackView reports presses through the call's callback
        // with code 0.
        boolean showBack = uzContext.optBoolean("showBack",true);
        if(showBack) {
            BackView backView = new BackView(context);
            backView.setListener(new BackView.BackListener() {
                @Override
                public void onClick() {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("code", 0);
                        json.put("msg", "返回按钮事件!");
                        uzContext.success(json, false);

                    } catch (JSONException e) {
                    }
                }
            });
            mController.addControlComponent(backView);
        }
        //添加播放器配置(内置)
        mController.addDefaultControlComponent(title, isLive,mDefinitionControlView,uzContext,bean);
        //设置视频地址
        mVideoView.setUrl(videoUrl);
        //开始播放
        if (autoPlay) {
            // With autoPlay false the URL is only set. Playback waits until the page calls the
            // module's start method.
            mVideoView.start();
        }

    }
}
