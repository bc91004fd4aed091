/*
 * Loads a bitmap into an ImageView on a background thread. bitmapLoader starts an AsyncTask whose
 * background step calls decode and whose main-thread step sets the bitmap only if the view still
 * exists. decode first reads just the bounds and picks a power-of-two sample size before the real
 * decode. A file with no readable image bounds goes to videoFrame, which grabs a frame and scales
 * it down. A null result leaves the view unchanged.
 */
package com.zalmetor.zalmetor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Loads a local picture, or the first frame of a local video, into an ImageView off the main
 * thread, decoded down to about w x h pixels.
 */
public class BitmapWorker {

    public static void bitmapLoader(final String path, ImageView imageView, final int w, final int h) {
        // A weak reference, so a pending load does not keep the view, and the screen holding it,
        // from being collected.
        final WeakReference<ImageView> viewReference = new WeakReference<>(imageView);
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return decode(path, w, h);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                ImageView view = viewReference.get();
                if (view != null && bitmap != null) {
                    view.setImageBitmap(bitmap);
                }
            }
        }.execute();
    }

    private static Bitmap decode(String path, int w, int h) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            // Not an image: take a frame of the video instead.
            return videoFrame(path, w, h);
        }
        // Halves the size while both sides stay at least w x h.
        options.inSampleSize = 1;
        // Doubles while the next size still covers w x h. For 4000x3000 and 500x500: 2 gives
        // 2000x1500 and 4 gives 1000x750, but 8 would give 375 for the height, so inSampleSize
        // stays 4.
        while (options.outWidth / (options.inSampleSize * 2) >= w && options.outHeight / (options.inSampleSize * 2) >= h) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private static Bitmap videoFrame(String path, int w, int h) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            Bitmap frame = retriever.getFrameAtTime();
            if (frame == null) {
                return null;
            }
            // Takes the larger ratio so both sides still cover w x h. A 1920x1080 frame for
            // 480x480 gives max(0.25, 0.444) = 0.444, so the result is 853x480.
            float scale = Math.max((float) w / frame.getWidth(), (float) h / frame.getHeight());
            // Frames already at or below the target are returned as they are, never enlarged.
            if (scale >= 1f) {
                return frame;
            }
            return Bitmap.createScaledBitmap(frame, Math.round(frame.getWidth() * scale), Math.round(frame.getHeight() * scale), true);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // release sits in finally, so the retriever is freed on every path, including the
            // early null return.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
