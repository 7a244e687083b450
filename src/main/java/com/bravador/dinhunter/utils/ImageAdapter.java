/*
 * Lists the files of one photo directory for a Gallery and turns each into an image view, decoding
 * the file at reduced size and keeping the decoded bitmaps in a WeakHashMap keyed by position. The
 * constructor checks the directory once. If it is missing, storageReady becomes false, and the
 * adapter then reports no items and shows a single no-photos text instead. update rereads the
 * directory and empties the cache, and it must run after the directory changes so that positions
 * and cached bitmaps point at the same files again.
 */
package com.bravador.dinhunter.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravador.dinhunter.Constants;
import com.bravador.dinhunter.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.WeakHashMap;

public class ImageAdapter extends BaseAdapter implements Constants {

    private static final String TAG = "ImageAdapter";

    private Context context;
    private File path;
    private WeakHashMap<Integer, Bitmap> bitmapsCache;
    private BitmapFactory.Options bitmapOptions;
    private File[] files;
    /**
     * Only the constructor sets this to false, and it then returns before assigning context, path
     * or the cache. Every method therefore checks this flag before using them.
     */
    private boolean storageReady = true;

    public ImageAdapter(Context context, File path) {
        if (!path.exists()) {
            Log.d(TAG, "Unable to access photos directory");
            storageReady = false;
            return;
        }
        this.context = context;
        this.path = path;
        bitmapsCache = new WeakHashMap<>();
        bitmapOptions = new BitmapFactory.Options();
        // The decoder rounds the sample size down to a power of two, so 3 acts as 2. For example,
        // a 3000x2400 photo decodes to 1500x1200, which is a quarter of the pixels.
        bitmapOptions.inSampleSize = 3;
        update();
    }

    public void update() {
        if(storageReady){
            // listFiles gives null when the path is not a readable directory, and getCount and
            // isEmpty count that as no files. The cache is cleared at the same time because its
            // keys are positions in the old array, so a stale entry would show the wrong file's
            // bitmap.
            files = path.listFiles();
            bitmapsCache.clear();
        }
    }

    @Override
    public boolean isEmpty() {
        // An empty directory is reported as empty here, yet getCount still returns 1 for the
        // placeholder item.
        return !storageReady || files == null || files.length == 0;
    }

    @Override
    public int getCount() {
        if (!storageReady || files == null) {
            return 0;
        }

        // An empty directory still shows one "no photos" item
        return files.length == 0 ? 1 : files.length;
    }

    @Override
    public Object getItem(int position) {
        // With an empty directory, getCount is 1 but position 0 falls outside the array, so the
        // placeholder position has no item.
        if (position < 0 || position >= files.length) {
            throw new IndexOutOfBoundsException("Invalid file index (" + position + ")");
        }
        return files[position];
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The placeholder fills the whole gallery cell. Clicks are turned off so the text does not
        // act like a photo.
        if (!storageReady || files.length == 0) {
            TextView noPhotosText = new TextView(context);
            noPhotosText.setLayoutParams(new Gallery.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
            noPhotosText.setText(context.getResources().getString(R.string.noPhotos));
            noPhotosText.setTextSize(50f);
            noPhotosText.setGravity(Gravity.CENTER);
            noPhotosText.setClickable(false);
            return noPhotosText;
        }

        ImageView imageView;

        // A recycled text item (no photos, or a read error) can't show an image.
        if (!(convertView instanceof ImageView)) {
            imageView = new ImageView(context);
            imageView.setLayoutParams(new Gallery.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            imageView.setPadding(8, 8, 8, 8);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        } else {
            imageView = (ImageView) convertView;
            // A recycled view may still hold a drawing cache of the previous photo, so that cache
            // is dropped before the new bitmap is set.
            imageView.destroyDrawingCache();
        }

        // A hit reuses the bitmap without reading the file again. The cache holds whatever
        // decodeStream returned, so an undecodable file is not reread on later calls.
        if (bitmapsCache.containsKey(position)) {
            imageView.setImageBitmap(bitmapsCache.get(position));
        } else {
            try {
                File file = files[position];
                try (FileInputStream fi = new FileInputStream(file)) {
                    Bitmap bitmap = BitmapFactory.decodeStream(fi, null, bitmapOptions);
                    bitmapsCache.put(position, bitmap);
                    imageView.setImageBitmap(bitmap);
                }
            } catch (Exception e) {
                // Any failure to open or decode the file turns into a plain error text for this
                // position.
                Log.d(TAG, "Got unexpected exception", e);
                TextView errorText = new TextView(context);
                errorText.setText(context.getResources().getString(R.string.error));
                return errorText;
            }
        }
        return imageView;
    }
}
