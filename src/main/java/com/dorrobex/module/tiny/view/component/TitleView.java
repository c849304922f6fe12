/*
 * Title bar overlay for the video player that holds a title, a back button and buttons for
 * screenshot, download and casting to DLNA renderers, and it is shown only in full-screen mode. It
 * is an IControlComponent: the ControlWrapper passed to attach drives pause, hide, screenshot and
 * full-screen state for every button and state callback. The cast button opens a popup grid of
 * renderer devices: showDlnaMenu registers this view for device broadcasts and starts a search,
 * onDMRDeviceChange refreshes the grid, and hideDlnaMenu stops both and closes the popup. The
 * download button reports the current video URL through the module context given by setVideoBean.
 */
package com.dorrobex.module.tiny.view.component;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Handler;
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
import android.widget.TextView;

import com.dorrobex.module.dlna.control.AllShareProxy;
import com.dorrobex.module.dlna.control.base.IDMRDeviceChangeListener;
import com.dorrobex.module.dlna.control.model.DMRDeviceBrocastFactory;
import com.dorrobex.module.tiny.bean.VideoInfoModel;
import com.dorrobex.module.tiny.controller.ControlWrapper;
import com.dorrobex.module.tiny.controller.IControlComponent;
import com.dorrobex.module.tiny.player.VideoView;
import com.dorrobex.module.tiny.util.PlayerUtils;
import com.dorrobex.module.tiny.view.MarqueeTextView;
import com.dorrobex.module.tiny.widget.SmartImageView;
import com.dorrobex.module.upnp.upnp.Device;
import com.dorrobex.sdk.tinyplayer.R;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 标题栏
 */
public class TitleView extends FrameLayout implements IControlComponent, IDMRDeviceChangeListener {

    /**
     * Set only by attach; every click handler, onVisibilityChanged and onPlayerStateChanged read
     * it, so attach must run before the view can be shown or tapped.
     */
    private ControlWrapper mControlWrapper;
    private LinearLayout mTitleContainer;
    private MarqueeTextView mTitle;
    private ImageView capture;
    /**
     * Set together with uzContext by setVideoBean and read only by the download click, which needs
     * both to be set first.
     */
    private VideoInfoModel mbean;
    private ImageView down;
    private UZModuleContext uzContext;
    /**
     * Registered in showDlnaMenu and unregistered in hideDlnaMenu, so each open of the menu is
     * paired with exactly one close.
     */
    private DMRDeviceBrocastFactory rBrocastFactory;
    /**
     * Receives the device picked in the grid; it may stay null, in which case a pick still pauses
     * playback and closes the menu.
     */
    protected DlnaListener mListener;
    /**
     * Full-screen popup whose content is mPopLayout; it is shown by showDlnaMenu and dismissed
     * only through hideDlnaMenu.
     */
    private PopupWindow  mPopupWindow;
    private ImageView   dlna;
    private LinearLayout  mPopLayout;
    private  GridView  mGridView;
    private GridViewAdapter mGridAdapter;
    private AllShareProxy mAllShareProxy;
    /**
     * Renderer list taken from the proxy's device operator; the field is reassigned on each open
     * and each device change, and the adapter reads it directly.
     */
    private List<Device> mMultiData;

    @Override
    public void onDMRDeviceChange(boolean isSelDeviceChange) {
        mMultiData = mAllShareProxy.getmDeviceOperator().getDMRDeviceList();
        if(mGridAdapter != null){
            mGridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads mMultiData at call time, so reassigning the field and calling notifyDataSetChanged is
     * enough to show a new device list.
     */
    public class GridViewAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return mMultiData.size();
        }

        @Override
        public Object getItem(int position) {
            return mMultiData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is only the position, so it identifies a device only until the list is
            // replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh Holder is built on every call, but for a recycled row it is replaced by the
            // one stored in the row's tag.
            Holder holder = new Holder();
            if(convertView == null){
                // Inflated with a null parent, so layout params on the item root are not applied;
                // the row takes the grid's defaults.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_rate_item, null);
                holder.textView = convertView.findViewById(R.id.textView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            final Device device = mMultiData.get(position);
            holder.textView.setText( device.getFriendlyName());
            holder.textView.setTag(position);
            // A new listener is set on each bind so it captures the device at this position. Its
            // order is pause, hide the controller, close the menu and stop the search, and only
            // then tell the listener.
            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mControlWrapper.pause();
                    mControlWrapper.hide();
                    hideDlnaMenu();
                    if (mListener != null) {
                        mListener.onClick(device);
                    }
                }
            });
            convertView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.dkplayer_translucent_color));
            return convertView;
        }
        class Holder{
            private TextView textView;
        }
    }

    /**
     * Starts GONE because the bar appears only in full screen. The popup layout is inflated first,
     * then the title layout is attached to this view, and findViewById calls on this view only
     * work after that inflate.
     */
    public TitleView(@NonNull Context context) {
        super(context);
        setVisibility(GONE);
        mPopupWindow = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        // This view is passed as parent so the root's layout params are resolved, but attachToRoot
        // is false because the layout belongs to the popup, not to this bar.
        mPopLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.layout_dlna_pop,this,false);
        mPopupWindow.setContentView(mPopLayout);
        mPopupWindow.setOutsideTouchable(true);
        // With clipping off, the popup may extend past the screen edges, for example over system
        // bars.
        mPopupWindow.setClippingEnabled(false);
        mGridView = mPopLayout.findViewById(R.id.dlna_gridView);
        LayoutInflater.from(getContext()).inflate(R.layout.tiny_player_layout_title_view, this, true);
        mTitleContainer = findViewById(R.id.title_container);
        ImageView back = findViewById(R.id.back);
        final SmartImageView snapshot = findViewById(R.id.snapshot_image);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only in full screen: it forces portrait before leaving full screen, and in
                // inline mode the tap does nothing.
                Activity activity = PlayerUtils.scanForActivity(getContext());
                if (activity != null && mControlWrapper.isFullScreen()) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    mControlWrapper.stopFullScreen();
                }
            }
        });
        mTitle = findViewById(R.id.title);
        capture = findViewById(R.id.iv_capture);
        capture.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The shot is shown at once in the snapshot view, and 2000 ms later the bitmap and
                // view go to ImageSaveTask. The Handler is tied to the main looper because clicks
                // run on the main thread.
                final Bitmap ss =   mControlWrapper.doScreenShot();
                snapshot.setImageBitmap(ss);
                snapshot.setVisibility(VISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new ImageSaveTask(getContext(),snapshot, ss).execute();
                    }
                }, 2000);
            }
        });
        down = findViewById(R.id.iv_down);


        // Both the singleton proxy and the broadcast factory are built from the application
        // context, not from this view's context.
        mAllShareProxy = AllShareProxy.getInstance(getContext().getApplicationContext());
        rBrocastFactory = new DMRDeviceBrocastFactory(getContext().getApplicationContext());

        // A tap on the popup backdrop closes the menu; grid rows have their own click listeners
        // and take their own taps.
        mPopLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDlnaMenu();
            }
        });
        dlna = findViewById(R.id.iv_dlna);
        dlna.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDlnaMenu();
            }
        });
        down.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends {"code":1,"url":<video url>} through uzContext.success with false as the
                // second argument; if a JSONException occurs it is swallowed and nothing is sent.
                JSONObject json;
                try {
                    json = new JSONObject();
                    json.put("code", 1);
                    json.put("url", mbean.getUrl());
                    uzContext.success(json, false);
                } catch (JSONException e) {

                }
            }
        });

    }

    /**
     * Passing false hides the cast button. Passing true leaves its visibility as it is, so this
     * never makes the button visible again.
     */
    public void showDlna(boolean isHide) {
        if(!isHide)
        dlna.setVisibility(GONE);
    }
    /**
     * Same rule as showDlna, for the screenshot button.
     */
    public void showShot(boolean isHide) {
        if(!isHide)
            capture.setVisibility(GONE);
    }
    /**
     * Same rule as showDlna, for the download button.
     */
    public void showDown(boolean isHide) {
        if(!isHide)
            down.setVisibility(GONE);
    }

    /**
     * Called from a row pick, a backdrop tap and onDetachedFromWindow; it stops device updates
     * first, then the proxy engine, then removes the popup.
     */
    private  void hideDlnaMenu(){
        rBrocastFactory.unRegisterListener();
        mAllShareProxy.stopEngine();
        mPopupWindow.dismiss();
    }

    /**
     * Callback for the renderer the user picked; the caller decides how to start casting to it.
     */
    public interface  DlnaListener {
        void onClick(Device device);
    }


    public void setListener(DlnaListener listener) {
        this.mListener = listener;
    }

    /**
     * Registers before starting the search so devices found during the search reach
     * onDMRDeviceChange. Each open takes the current list, builds a new adapter and centres the
     * popup over this view's window.
     */
    private   void showDlnaMenu(){
        rBrocastFactory.registerListener(this);
        mAllShareProxy.startSearch();
        mMultiData =mAllShareProxy.getmDeviceOperator().getDMRDeviceList();
        mGridAdapter = new GridViewAdapter();
        mGridView.setAdapter( mGridAdapter);
        mPopupWindow.showAtLocation(this,Gravity.CENTER,0,0);
    }

    /**
     * Does the same wiring as the one-argument constructor; any change to the setup must be
     * repeated in all three constructors.
     */
    public TitleView(@NonNull Context context,  @Nullable AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
        mPopupWindow = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        mPopLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.layout_dlna_pop,this,false);
        mPopupWindow.setContentView(mPopLayout);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setClippingEnabled(false);
        mGridView = mPopLayout.findViewById(R.id.dlna_gridView);
        LayoutInflater.from(getContext()).inflate(R.layout.tiny_player_layout_title_view, this, true);
        mTitleContainer = findViewById(R.id.title_container);
        ImageView back = findViewById(R.id.back);
        final SmartImageView snapshot = findViewById(R.id.snapshot_image);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = PlayerUtils.scanForActivity(getContext());
                if (activity != null && mControlWrapper.isFullScreen()) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    mControlWrapper.stopFullScreen();
                }
            }
        });
        mTitle = findViewById(R.id.title);
        capture = findViewById(R.id.iv_capture);
        capture.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

               final Bitmap ss =   mControlWrapper.doScreenShot();
               snapshot.setImageBitmap(ss);
               snapshot.setVisibility(VISIBLE);
               new Handler().postDelayed(new Runnable() {
                   @Override
                   public void run() {
                       new ImageSaveTask(getContext(),snapshot, ss).execute();
                   }
               }, 2000);
            }
        });
        down = findViewById(R.id.iv_down);


        mAllShareProxy = AllShareProxy.getInstance(getContext().getApplicationContext());
        rBrocastFactory = new DMRDeviceBrocastFactory(getContext().getApplicationContext());

        mPopLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDlnaMenu();
            }
        });
        dlna = findViewById(R.id.iv_dlna);
        dlna.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDlnaMenu();
            }
        });
        down.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject json;
                try {
                    json = new JSONObject();
                    json.put("code", 1);
                    json.put("url", mbean.getUrl());
                    uzContext.success(json, false);
                } catch (JSONException e) {

                }
            }
        });
    }

    /**
     * Same wiring as the other two constructors, with a default style attribute.
     */
    public TitleView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setVisibility(GONE);
        mPopupWindow = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        mPopLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.layout_dlna_pop,this,false);
        mPopupWindow.setContentView(mPopLayout);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setClippingEnabled(false);
        mGridView = mPopLayout.findViewById(R.id.dlna_gridView);
        LayoutInflater.from(getContext()).inflate(R.layout.tiny_player_layout_title_view, this, true);
        mTitleContainer = findViewById(R.id.title_container);
        ImageView back = findViewById(R.id.back);
        final SmartImageView snapshot = findViewById(R.id.snapshot_image);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = PlayerUtils.scanForActivity(getContext());
                if (activity != null && mControlWrapper.isFullScreen()) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    mControlWrapper.stopFullScreen();
                }
            }
        });
        mTitle = findViewById(R.id.title);
        capture = findViewById(R.id.iv_capture);
        capture.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                final Bitmap ss =   mControlWrapper.doScreenShot();
                snapshot.setImageBitmap(ss);
                snapshot.setVisibility(VISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new ImageSaveTask(getContext(),snapshot, ss).execute();
                    }
                }, 2000);
            }
        });
        down = findViewById(R.id.iv_down);
        mAllShareProxy = AllShareProxy.getInstance(getContext().getApplicationContext());
        rBrocastFactory = new DMRDeviceBrocastFactory(getContext().getApplicationContext());

        mPopLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDlnaMenu();
            }
        });
        dlna = findViewById(R.id.iv_dlna);
        dlna.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDlnaMenu();
            }
        });
        down.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject json;
                try {
                    json = new JSONObject();
                    json.put("code", 1);
                    json.put("url", mbean.getUrl());
                    uzContext.success(json, false);
                } catch (JSONException e) {

                }
            }
        });
    }

    /**
     * 设置标题
     */
    public void setTitle(String title) {
        // mTitle is a MarqueeTextView, so long titles scroll only while focus is enabled in full
        // screen.
        mTitle.setText(title);
    }

    @Override
    protected void onDetachedFromWindow() {
        // If the popup is still open when the bar leaves the window, it is closed so the broadcast
        // listener and search engine stop with it.
        super.onDetachedFromWindow();
        if (mPopupWindow.isShowing()) {
            hideDlnaMenu();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void attach(@NonNull ControlWrapper controlWrapper) {
        // Must be called before any button is tapped or any state callback arrives, since they all
        // use this wrapper.
        mControlWrapper = controlWrapper;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onVisibilityChanged(boolean isVisible, Animation anim) {
        // Acts only in full screen, and inline mode leaves the bar GONE. Showing makes it visible
        // and runs any animation. Hiding happens only when an animation is given: the bar is set
        // GONE and the animation runs; with a null animation it stays visible.
        if (mControlWrapper.isFullScreen()) {
            if (isVisible) {
                if (getVisibility() == GONE) {
                    setVisibility(VISIBLE);
                    if (anim != null) {
                        startAnimation(anim);
                    }
                }
            } else {
                if (getVisibility() == VISIBLE) {
                    if(anim != null) {
                        setVisibility(View.GONE);
                        startAnimation(anim);
                    }

                }
            }
        }
    }

    @Override
    public void onPlayStateChanged(int playState) {

    }

    @Override
    public void onPlayerStateChanged(int playerState) {
        // Margins are in pixels: 10 on each side inline, 80 in full screen. Other player states
        // keep the previous margins and visibility.
        switch (playerState) {
            //播放器默认界面
            case VideoView.PLAYER_NORMAL:
                FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) mTitleContainer.getLayoutParams();
                params1.leftMargin = 10;
                params1.rightMargin = 10;
                mTitleContainer.setLayoutParams(params1);
                setVisibility(GONE);
                // Marquee scrolling is turned off inline and turned on in full screen.
                mTitle.setNeedFocus(false);
                break;
            //播放器全屏界面
            case VideoView.PLAYER_FULL_SCREEN:
                FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) mTitleContainer.getLayoutParams();
                params2.leftMargin = 80;
                params2.rightMargin = 80;
                mTitleContainer.setLayoutParams(params2);
                // Entering full screen shows the bar only if the controller is already showing;
                // otherwise onVisibilityChanged shows it later.
                if (mControlWrapper.isShowing()) {
                    setVisibility(VISIBLE);
                }
                mTitle.setNeedFocus(true);
                break;
        }

        // Runs for every player state. On a device with a cutout, the padding moves the title away
        // from the notch: for example, with cutoutHeight 90 in landscape the padding becomes (90,
        // 0, 0, 0), in reverse landscape (0, 0, 90, 0), and in portrait 0. Other requested
        // orientations keep the previous padding.
        Activity activity = PlayerUtils.scanForActivity(getContext());
        if (activity != null && mControlWrapper.hasCutout()) {
            int orientation = activity.getRequestedOrientation();
            int cutoutHeight = mControlWrapper.getCutoutHeight();
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                mTitleContainer.setPadding(0, 0, 0, 0);
            } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                mTitleContainer.setPadding(cutoutHeight, 0, 0, 0);
            } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                mTitleContainer.setPadding(0, 0, cutoutHeight, 0);
            }
        }
    }

    @Override
    public void setProgress(int duration, int position) {

    }

    @Override
    public void onLockStateChanged(boolean isLocked) {

    }

    /**
     * Stores the module context and video data that the download button uses; call it before the
     * button can be tapped.
     */
    public void setVideoBean(UZModuleContext uzContext ,VideoInfoModel bean) {
        this.uzContext = uzContext;
        this.mbean = bean;
    }
}
