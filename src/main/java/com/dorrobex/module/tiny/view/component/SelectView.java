/*
 * Extends the on-demand video controller with an episode picker, a playback-speed picker, a
 * next-episode button, a start overlay and a positioned watermark image. Episodes arrive through
 * setData and drive both the episode grid and the next button through the shared mCurIndex.
 * Picking or advancing an episode does not change the source itself: switchDefinition hides the
 * controller, stops progress updates and hands the chosen model and its index to the registered
 * OnRateSwitchListener. Speed choices are parsed from their labels and applied straight to the
 * player through mControlWrapper. Play-state and full-screen callbacks toggle the overlay, the
 * watermark and the bottom-bar layout.
 */
package com.dorrobex.module.tiny.view.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrobex.module.tiny.bean.VideoInfoModel;
import com.dorrobex.module.tiny.player.VideoView;
import com.dorrobex.module.tiny.widget.SmartImageView;
import com.dorrobex.sdk.tinyplayer.R;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SelectView extends VodControlView {

    /**
     * Episode list supplied by setData. It backs the episode grid and the bounds check of the next
     * button.
     */
    private List<VideoInfoModel> mMultiRateData;
    /**
     * Speed labels filled once in init. Each label must be a number followed by X, because the
     * speed adapter strips the X and parses the rest as a float.
     */
    private List<String> mMultiBsData = new ArrayList<>();
    /**
     * Index of the current episode, shared by the next button, the episode grid's highlight and
     * its click handling.
     */
    private int mCurIndex;
    private LinearLayout bottomNormal;
    private TextView mDefinition;
    private TextView mBeishu;
    private ImageView mNext;
    private GridView mGridView;
    /**
     * Both popups are sized to match the parent, so their content layouts cover the screen and can
     * take the tap that dismisses them.
     */
    private PopupWindow mPopupWindow = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    private PopupWindow mBsppWindow = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    private LinearLayout mPopLayout;
    private LinearLayout mBsLayout;
    private GridView mbsGridView;
    private RelativeLayout mControllerLayout;
    protected ImageView mFullScreen1;
    protected ImageView mPlayButton1;
    private ImageView mStartPlay;
    private SmartImageView mIcon;

    public SelectView(@NonNull Context context) {
        super(context);
        init();
    }

    public SelectView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SelectView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPopLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.layout_rate_pop, this, false);
        mBsLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.layout_bs_pop, this, false);

        mPopupWindow.setContentView(mPopLayout);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setClippingEnabled(false);

        mBsppWindow.setContentView(mBsLayout);
        mBsppWindow.setOutsideTouchable(true);
        mBsppWindow.setClippingEnabled(false);

        mGridView = mPopLayout.findViewById(R.id.gridView);
        mbsGridView = mBsLayout.findViewById(R.id.bs_gridView);
        mControllerLayout = findViewById(R.id.bottom_controller);
        bottomNormal = findViewById(R.id.bottom_normal);
        mDefinition = findViewById(R.id.tv_definition);
        // Button label text is set here rather than taken from the layout.
        mDefinition.setText("选集");
        mBeishu = findViewById(R.id.tv_beishu);
        mBeishu.setText("倍速");
        mNext = findViewById(R.id.iv_next);
        mFullScreen1 = findViewById(R.id.fullscreen1);
        mFullScreen1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFullScreen();
            }
        });

        mPlayButton1 = findViewById(R.id.iv_play1);
        mPlayButton1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mControlWrapper.togglePlay();
            }
        });
        mStartPlay = findViewById(R.id.start_play);
        mStartPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mControlWrapper.togglePlay();
            }
        });

        mIcon = findViewById(R.id.water_mark);

        mNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Advances only while a later episode exists. With 3 episodes and mCurIndex at 2,
                // the check 2 < 2 fails, so the completion toast is shown instead.
                if (mCurIndex < mMultiRateData.size() - 1) {
                    // mCurIndex is raised before switching, so the listener receives the new
                    // index.
                    mCurIndex++;
                    switchDefinition(mMultiRateData.get(mCurIndex), mCurIndex);
                } else {
                    Toast.makeText(getContext(), R.string.dkplayer_complete, Toast.LENGTH_SHORT).show();
                }
            }
        });

        mDefinition.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The episode popup is centred on the window that holds the clicked button.
                mPopupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
            }
        });

        // A tap on the popup's own layout, outside any grid item, closes it.
        mPopLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mPopupWindow.dismiss();
            }
        });

        mBeishu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mBsppWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
            }
        });

        mBsLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mBsppWindow.dismiss();
            }
        });
        // Clearing first keeps the list at exactly six entries if init runs again on this
        // instance.
        mMultiBsData.clear();
        mMultiBsData.add("0.5X");
        mMultiBsData.add("0.75X");
        // Entry 2, the normal speed, matches the default highlight index in BGridViewAdapter.
        mMultiBsData.add("1X");
        mMultiBsData.add("1.25X");
        mMultiBsData.add("1.5X");
        mMultiBsData.add("2.0X");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_select_control_view;
    }

    @Override
    public void onVisibilityChanged(boolean isVisible, Animation anim) {
        // Only forwards to the superclass; this controller adds no visibility handling of its own.
        super.onVisibilityChanged(isVisible, anim);
    }

    /**
     * 播放状态改变
     */
    @Override
    public void onPlayStateChanged(int playState) {
        super.onPlayStateChanged(playState);
        switch (playState) {
            // The watermark stays hidden once prepared and appears only when playback actually
            // starts.
            case VideoView.STATE_PREPARED:
                mIcon.setVisibility(GONE);
                break;
            case VideoView.STATE_PLAYING:
                mPlayButton1.setSelected(true);
                mIcon.setVisibility(VISIBLE);
                mStartPlay.setVisibility(GONE);
                break;
            case VideoView.STATE_PAUSED:
                mPlayButton1.setSelected(false);
                // In full screen the centre start overlay stays hidden on pause, and the
                // bottom-bar play button shows the paused state instead.
                if (!mControlWrapper.isFullScreen()) {
                    mStartPlay.setVisibility(VISIBLE);
                }
                break;
            case VideoView.STATE_PLAYBACK_COMPLETED:
                mIcon.setVisibility(GONE);
                break;
            case VideoView.STATE_BUFFERED:
                // After buffering, the play button's selected state is synced with whether the
                // player is really playing.
                mPlayButton1.setSelected(mControlWrapper.isPlaying());
                break;
            default:
                break;
        }
    }

    /**
     * 播放器状态改变
     */
    @Override
    public void onPlayerStateChanged(int playerState) {
        super.onPlayerStateChanged(playerState);
        // Full screen swaps the inherited play and full-screen buttons for the bottom controller
        // bar and widens its side margins to 100 and 80 pixels.
        if (playerState == VideoView.PLAYER_FULL_SCREEN) {//全屏
            mPlayButton.setVisibility(GONE);
            mFullScreen.setVisibility(GONE);
            mFullScreen1.setSelected(true);
            mControllerLayout.setVisibility(VISIBLE);
            mStartPlay.setVisibility(GONE);
            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) bottomNormal.getLayoutParams();
            params1.leftMargin = 100;
            params1.rightMargin = 100;
            bottomNormal.setLayoutParams(params1);
            RelativeLayout.LayoutParams bparams1 = (RelativeLayout.LayoutParams) mControllerLayout.getLayoutParams();
            bparams1.leftMargin = 80;
            bparams1.rightMargin = 80;
            mControllerLayout.setLayoutParams(bparams1);
        } else {
            // Leaving full screen restores 10-pixel margins, brings back the inherited buttons,
            // hides the bottom bar and closes the episode popup.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomNormal.getLayoutParams();
            params.leftMargin = 10;
            params.rightMargin = 10;
            bottomNormal.setLayoutParams(params);
            RelativeLayout.LayoutParams bparams = (RelativeLayout.LayoutParams) mControllerLayout.getLayoutParams();
            bparams.leftMargin = 10;
            bparams.rightMargin = 10;
            mControllerLayout.setLayoutParams(bparams);
            mPlayButton.setVisibility(VISIBLE);
            mFullScreen.setVisibility(VISIBLE);
            mFullScreen1.setSelected(false);
            mControllerLayout.setVisibility(GONE);
            mPopupWindow.dismiss();
        }
    }

    /**
     * Stores the episode list and builds fresh adapters for both grids. A new speed adapter resets
     * its highlight to the normal-speed entry.
     */
    public void setData(List<VideoInfoModel> multiRateData, int index) {
        mMultiRateData = multiRateData;
        mGridView.setAdapter(new GridViewAdapter());
        mbsGridView.setAdapter(new BGridViewAdapter());
        // index becomes the current episode, which the episode grid highlights and the next button
        // advances from.
        if (mDefinition != null) {
            mCurIndex = index;
        }
        // With one episode or none, there is nothing to pick or advance to, so both the picker and
        // the next button are hidden. Nothing in this method shows them again.
        if (multiRateData.size() <= 1) {
            mDefinition.setVisibility(GONE);
            mNext.setVisibility(GONE);
        }
    }

    /**
     * Passing false hides the episode button. Passing true leaves its visibility as it is.
     */
    public void showSelect(boolean isHide) {
        if (!isHide) {
            mDefinition.setVisibility(GONE);
        }
    }

    /**
     * Passing false hides the speed button. Passing true leaves it unchanged.
     */
    public void showSpeed(boolean isHide) {
        if (!isHide) {
            mBeishu.setVisibility(GONE);
        }
    }

    /**
     * Places the watermark image from a JSON object with url, x and y. The x and y offsets default
     * to 0 and become the left and top margins.
     */
    public void setIcon(UZModuleContext context, JSONObject iconJson) {
        String imageUrl = iconJson.optString("url");
        int x = iconJson.optInt("x", 0);
        int y = iconJson.optInt("y", 0);
        // A url starting with widget is resolved to a real path through the module context and
        // loaded as a local bitmap. A url starting with http, which also covers https, is loaded
        // remotely. Any other value leaves the image unchanged, but the margins are still applied.
        if (imageUrl.startsWith("widget")) {
            String realPath = context.makeRealPath(imageUrl);
            Bitmap bitmap = UZUtility.getLocalImage(realPath);
            mIcon.setImageBitmap(bitmap);
        } else if (imageUrl.startsWith("http")) {
            mIcon.setImageUrl(imageUrl);
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;
        mIcon.setLayoutParams(layoutParams);

    }

    /**
     * Lists one cell per episode, showing its index text. It highlights the cell at mCurIndex and
     * switches the episode when another cell is tapped.
     */
    public class GridViewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mMultiRateData.size();
        }

        @Override
        public Object getItem(int position) {
            return mMultiRateData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A reused convertView supplies its Holder from the view tag, so the row is only
            // inflated and looked up once.
            Holder holder = new Holder();
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_rate_item, null);
                holder.textView = convertView.findViewById(R.id.textView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            VideoInfoModel bean = mMultiRateData.get(position);
            holder.textView.setText(bean.getIndex());
            // The position is stored on the text view so the click handler reads the position this
            // row was last bound to.
            holder.textView.setTag(position);
            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Holder ho = (Holder) view.getTag();
                    int index = (Integer) ho.textView.getTag();
                    // Tapping the current episode does nothing. Otherwise the switch is requested,
                    // the popup closes and the new index is recorded.
                    if (mCurIndex != index) {
                        switchDefinition(mMultiRateData.get(index), index);
                        mPopupWindow.dismiss();
                        mCurIndex = index;
                    }
                }
            });
            // The current episode is drawn in opaque red (ARGB 0xffff0000) and every other cell in
            // the translucent theme colour.
            if (mCurIndex == position) {
                convertView.setBackgroundColor(0xffff0000);
            } else {
                convertView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.dkplayer_translucent_color));
            }
            return convertView;
        }

        class Holder {
            private TextView textView;
        }
    }

    /**
     * Speed grid with its own selected index. It starts at 2, so the 1X entry is highlighted until
     * another speed is chosen.
     */
    public class BGridViewAdapter extends BaseAdapter {
        private int curIndex = 2;

        @Override
        public int getCount() {
            return mMultiBsData.size();
        }

        @Override
        public Object getItem(int position) {
            return mMultiBsData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Holder holder = new Holder();
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_bs_item, null);
                holder.bs_textView = convertView.findViewById(R.id.bs_textView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            String bs = mMultiBsData.get(position);
            holder.bs_textView.setText(bs);
            holder.bs_textView.setTag(position);
            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Holder ho = (Holder) view.getTag();
                    int index = (Integer) ho.bs_textView.getTag();

                    // Choosing the active speed again is ignored. Otherwise the tapped row is
                    // painted red at once, the speed is applied and the popup closes.
                    if (curIndex != index) {
                        view.setBackgroundColor(0xffff0000);
                        // The label is turned into a speed by dropping the X. For example, 1.25X
                        // becomes 1.25 and 2.0X becomes 2.0 before it is passed to setSpeed.
                        float speed = Float.parseFloat(mMultiBsData.get(index).replace("X", ""));
                        mControlWrapper.setSpeed(speed);
                        mBsppWindow.dismiss();
                        curIndex = index;
                    }
                }
            });
            if (curIndex == position) {
                convertView.setBackgroundColor(0xffff0000);
            } else {
                convertView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.dkplayer_translucent_color));
            }
            return convertView;
        }

        class Holder {
            private TextView bs_textView;
        }
    }

    /**
     * Receives episode changes from both the grid and the next button. When it is null, a switch
     * only hides the controller and stops progress.
     */
    private OnRateSwitchListener mOnRateSwitchListener;

    /**
     * Hides the controls and stops progress updates before notifying, so the old progress does not
     * keep updating while the listener loads the new episode. The rate argument is the episode
     * index.
     */
    private void switchDefinition(VideoInfoModel bean, int rate) {
        mControlWrapper.hide();
        mControlWrapper.stopProgress();
        if (mOnRateSwitchListener != null) {
            mOnRateSwitchListener.onRateChange(bean, rate);
        }
    }

    public void setOnRateSwitchListener(OnRateSwitchListener onRateSwitchListener) {
        mOnRateSwitchListener = onRateSwitchListener;
    }

    /**
     * Implemented by the host to load the chosen episode. It receives the model and its position
     * in the list given to setData.
     */
    public interface OnRateSwitchListener {
        void onRateChange(VideoInfoModel bean, int rate);
    }
}
