/*
 * Shows an image advert over the player with a close button, hiding and showing itself in step
 * with the player's state. Each constructor inflates the same layout into this frame and wires two
 * clicks: the close button hides the view and a tap on the image is forwarded to the listener
 * given to setListener. setAdImage picks the image source from the url in a JSON object. attach
 * must run before playback callbacks arrive, since the paused branch of onPlayStateChanged reads
 * the wrapper it stores.
 */
package com.dorrobex.module.tiny.view.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorrobex.module.tiny.controller.ControlWrapper;
import com.dorrobex.module.tiny.controller.IControlComponent;
import com.dorrobex.module.tiny.player.VideoView;
import com.dorrobex.module.tiny.widget.SmartImageView;
import com.dorrobex.sdk.tinyplayer.R;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import org.json.JSONObject;

public class AdImageView extends FrameLayout implements IControlComponent {

    /**
     * Receives image taps; it may stay null, and then taps do nothing.
     */
    protected AdImageListener mListener;

    /**
     * Set only by attach and null until then.
     */
    private ControlWrapper mControlWrapper;

    RelativeLayout ad2;
    private SmartImageView mAdImage;
    private ImageView mAdClose;

    /**
     * The inflate call attaches the layout to this view (third argument true), so the findViewById
     * lookups below search the inflated children and must come after it.
     */
    public AdImageView(@NonNull Context context) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.tiny_player_layout_ad_image_view, this, true);
        ad2 = findViewById(R.id.ad2_layout);
        mAdImage = findViewById(R.id.ad_image);
        mAdClose = findViewById(R.id.ad_close);
        mAdClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // INVISIBLE rather than GONE keeps the view's space in the layout; it stays hidden
                // until a later paused state in full screen or a caller shows it again.
                setVisibility(INVISIBLE);
            }
        });

        mAdImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onAdClick();
                }
            }
        });
    }

    /**
     * Same inflation and click wiring as the one-argument constructor; this is the form the layout
     * inflater uses when the view is declared in XML.
     */
    public AdImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.tiny_player_layout_ad_image_view, this, true);
        ad2 = findViewById(R.id.ad2_layout);
        mAdImage = findViewById(R.id.ad_image);
        mAdClose = findViewById(R.id.ad_close);
        mAdClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibility(INVISIBLE);
            }
        });

        mAdImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onAdClick();
                }
            }
        });
    }

    /**
     * Same setup again, also accepting a default style attribute.
     */
    public AdImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(getContext()).inflate(R.layout.tiny_player_layout_ad_image_view, this, true);

        ad2 = findViewById(R.id.ad2_layout);
        mAdImage = findViewById(R.id.ad_image);
        mAdClose = findViewById(R.id.ad_close);
        mAdClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibility(INVISIBLE);
            }
        });

        mAdImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onAdClick();
                }
            }
        });
    }

    public void setAdImage(UZModuleContext context, JSONObject adImage) {
        String url = adImage.optString("url", "");
        if (url.startsWith("widget")) {
            String realPath = context.makeRealPath(url);
            Bitmap bitmap = UZUtility.getLocalImage(realPath);
            mAdImage.setBackBitmap(bitmap);
        }else if (url.startsWith("http")){
            mAdImage.setImageUrl(url);
        }

    }

    /**
     * Stores the wrapper that onPlayStateChanged later asks for the full-screen state.
     */
    @Override
    public void attach(@NonNull ControlWrapper controlWrapper) {
        mControlWrapper = controlWrapper;
    }

    @Override
    public View getView() {
        // Returns this frame, so the component and its view are the same object.
        return this;
    }

    @Override
    public void onVisibilityChanged(boolean isVisible, Animation anim) {

    }

    @Override
    public void onPlayStateChanged(int playState) {
        // Preparing and playing hide the view and paused may show it; any other state leaves
        // visibility as it is.
        switch (playState) {
            case VideoView.STATE_PREPARING:
            case VideoView.STATE_PLAYING:
                this.setVisibility(INVISIBLE);
                break;
            // This branch reads mControlWrapper, so attach must have run before the paused state
            // arrives.
            case VideoView.STATE_PAUSED:
                // only shown while in full screen
                if (mControlWrapper.isFullScreen()){
                    this.setVisibility(VISIBLE);
                }else {
                    this.setVisibility(INVISIBLE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPlayerStateChanged(int playerState) {
        // Only the normal player state hides the view, and no player state shows it again.
        if (playerState == VideoView.PLAYER_NORMAL){
            setVisibility(INVISIBLE);
        }
    }

    @Override
    public void setProgress(int duration, int position) {

    }

    @Override
    public void onLockStateChanged(boolean isLocked) {

    }

    /**
     * Callback for taps on the advert image only; the close button hides the view without calling
     * it.
     */
    public interface AdImageListener {
        void onAdClick();
    }

    /**
     * Replaces any earlier listener; passing null stops tap forwarding.
     */
    public void setListener(AdImageListener listener) {
        mListener = listener;
    }

}
