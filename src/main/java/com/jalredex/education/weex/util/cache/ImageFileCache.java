package com.jalredex.education.weex.util.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.jalredex.education.weex.util.ThreadPool;

/**
 * Local image files decoded off the main thread, scaled down to the view, with the recent bitmaps kept in memory.
 * Lists recycle their views, so a bitmap is set only while the view is still bound to its path.
 */
public class ImageFileCache {
    private static final ImageFileCache instance = new ImageFileCache();
    private final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String path, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };

    public interface ImageLoadListener {
        void onLoaded(ImageView imageView, Bitmap bitmap);
    }

    public static ImageFileCache getInstance() {
        return instance;
    }

    public void loadImageToImageViewMultiplex(final ImageView imageView, final String path, final ImageLoadListener listener) {
        imageView.setTag(path);
        Bitmap bitmap = bitmaps.get(path);
        if (bitmap != null) {
            show(imageView, path, bitmap, listener);
            return;
        }
        // Before layout the view has no width yet: a grid cell is a quarter of the screen.
        final int width = imageView.getWidth() > 0 ? imageView.getWidth() : imageView.getResources().getDisplayMetrics().widthPixels / 4;
        ThreadPool.executeLastInFirstOut(() -> {
            final Bitmap decoded = decode(path, width);
            if (decoded != null) {
                bitmaps.put(path, decoded);
                new Handler(Looper.getMainLooper()).post(() -> show(imageView, path, decoded, listener));
            }
        });
    }

    private void show(ImageView imageView, String path, Bitmap bitmap, ImageLoadListener listener) {
        if (path.equals(imageView.getTag())) {
            imageView.setImageBitmap(bitmap);
            if (listener != null) {
                listener.onLoaded(imageView, bitmap);
            }
        }
    }

    private static Bitmap decode(String path, int width) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= width) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
