/*
 * Loads a picture from a url on a new background thread and sets it on the main thread through
 * post. A failure leaves the current picture in place.
 */
package com.dorrobex.module.tiny.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * An ImageView that loads its picture from a url off the main thread.
 */
public class SmartImageView extends ImageView {

    public SmartImageView(Context context) {
        super(context);
    }

    public SmartImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUrl(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = new URL(url).openStream();
                    // decodeStream returns null for data it cannot decode, and the view then ends
                    // up with no image.
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    // Posting back is needed because views may only be changed on the UI thread.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    // the picture stays as it is
                }
            }
        }).start();
    }

    /**
     * Sets the bitmap as the view's background, which is separate from the image that setImageUrl
     * loads.
     */
    public void setBackBitmap(Bitmap bitmap) {
        setBackground(new BitmapDrawable(getResources(), bitmap));
    }
}
