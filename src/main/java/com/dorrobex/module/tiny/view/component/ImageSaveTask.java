/*
 * Writes a bitmap to a PNG file in the shared pictures folder on a background thread and asks the
 * media scanner to index it. Afterwards it hides the preview on the main thread.
 */
package com.dorrobex.module.tiny.view.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;

import com.dorrobex.module.tiny.widget.SmartImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves a captured frame as an image in the device's pictures, then hides its preview.
 */
public class ImageSaveTask extends AsyncTask<Void, Void, Void> {

    private final Context mContext;
    private final SmartImageView mPreview;
    private final Bitmap mBitmap;

    public ImageSaveTask(Context context, SmartImageView preview, Bitmap bitmap) {
        // Keeps the application context, so the task does not hold on to an Activity while it
        // runs.
        mContext = context.getApplicationContext();
        mPreview = preview;
        mBitmap = bitmap;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The millisecond timestamp in the name keeps captures taken at different moments from
        // overwriting each other.
        File file = new File(dir, "capture_" + System.currentTimeMillis() + ".png");
        try {
            dir.mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            MediaScannerConnection.scanFile(mContext, new String[]{file.getAbsolutePath()}, null, null);
        } catch (IOException e) {
            file.delete();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the main thread whether or not the save succeeded.
        mPreview.setVisibility(View.GONE);
    }
}
