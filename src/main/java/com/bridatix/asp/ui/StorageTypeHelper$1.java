package com.bridatix.asp.ui;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.sec.pcw.util.DebugLog;

import java.io.File;
import java.util.Map;

/**
 * Loads a storage icon off the UI thread and applies it to the view on the UI thread.
 */
final class StorageTypeHelper$1 extends AsyncTask<Void, Integer, Bitmap> {
    final StorageTypeHelper helper;
    final String storageType;
    final ImageView imageView;
    final File cacheDir;
    final StorageTypeHelper.ImgType imgType;
    final Map cache;

    StorageTypeHelper$1(StorageTypeHelper helper, String storageType, ImageView imageView, File cacheDir, StorageTypeHelper.ImgType imgType) {
        this.helper = helper;
        this.storageType = storageType;
        this.imageView = imageView;
        this.cacheDir = cacheDir;
        this.imgType = imgType;
        this.cache = null;
    }

    @Override
    protected Bitmap doInBackground(Void[] params) {
        if (StorageTypeHelper.logLevel.value() <= Log.VERBOSE) {
            DebugLog.logVerbose("mfl_StorageTypeHelper", "::setStorageImg:doInBackground webtype: " + this.storageType + " imageView=" + this.imageView);
        }
        // Never forces a download, so a cached file always wins.
        return this.helper.getWebStorageIcon(this.cacheDir, this.imgType, this.storageType, false);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if ((this.imageView != null) && (bitmap != null)) {
            if (StorageTypeHelper.logLevel.value() <= Log.VERBOSE) {
                DebugLog.logVerbose("mfl_StorageTypeHelper", "::setStorageImg:onPostExecute webtype: " + this.storageType + " imageView=" + this.imageView);
            }
            this.imageView.setImageBitmap(bitmap);
            // Clearing the tag lets setStorageIcon start a new load for this view. This happens
            // only when a bitmap was set.
            this.imageView.setTag(null);
            if (cache != null) {
                cache.put(this.storageType, bitmap);
            }
        }
    }
}
