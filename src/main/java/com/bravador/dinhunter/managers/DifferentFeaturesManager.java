/*
 * Connects game requests to Android features: opening a more-games web page, saving screenshots
 * into the shared Pictures folder, showing saved screenshots in a full-screen gallery over the GL
 * view, and a migration alert. Public entry points post their work to the UI thread and take this
 * object's lock again there, so UI-side work holds the same monitor as the callers. Below Android
 * 10, the screenshot and gallery paths first need storage permissions. The permission result
 * arrives through mainActivityOnRequestPermissionsResult, which either starts the parked save
 * thread or posts the gallery runnable. A non-null gallery field is what the back-press and focus
 * handlers treat as the gallery being open.
 */
package com.bravador.dinhunter.managers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Gallery;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.safedk.android.utils.Logger;
import com.bravador.dinhunter.DinHunterAndroid;
import com.bravador.dinhunter.EditionConstants;
import com.bravador.dinhunter.R;
import com.bravador.dinhunter.utils.ImageAdapter;
import com.bravador.dinhunter.utils.InternetUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public final class DifferentFeaturesManager extends ManagerBase implements EditionConstants
{
    private static final String TAG = DifferentFeaturesManager.class.getSimpleName();

    // Request codes are derived from the class name and the requested permission
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_MAKE_SCREENSHOT = Math.abs((DifferentFeaturesManager.class.getSimpleName()+":"+Manifest.permission.WRITE_EXTERNAL_STORAGE).hashCode());
    /**
     * Both codes are matched in mainActivityOnRequestPermissionsResult; the hashed strings differ
     * only in the permission name.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_SHOW_GALLERY = Math.abs((DifferentFeaturesManager.class.getSimpleName()+":"+Manifest.permission.READ_EXTERNAL_STORAGE).hashCode());

    /**
     * Set only when some activity can handle the view intent, so null means more games cannot be
     * shown; canShowMoreGames reports exactly this.
     */
    private Intent showMoreGamesIntent;
    /**
     * Non-null from createGallery until hideGallery clears it; the back-press and focus handlers
     * use it as the gallery-open flag.
     */
    private Gallery gallery;
    /**
     * A screenshot writer parked while the write-permission request is pending; the permission
     * callback nulls it in both outcomes, so a later callback never starts the same thread twice.
     */
    private Thread saveScreenshotThread;
    /**
     * Lists the files in the screenshots directory; it is refreshed on resume and whenever the
     * gallery is shown.
     */
    private ImageAdapter galleryAdapter;

    public DifferentFeaturesManager(Managers managers)
    {
        super(managers);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://developer.example"));
        // The intent is resolved once, at construction; with no handler the field stays null for
        // the manager's lifetime.
        if (intent.resolveActivity(mManagers.getMainActivity().getPackageManager()) != null)
            showMoreGamesIntent = intent;
    }

    @Override
    public synchronized void mainActivityOnResume()
    {
        // Screenshots can be written or removed while the activity is paused, so the file list is
        // reloaded before redrawing.
        if (galleryAdapter != null) {
            galleryAdapter.update();
            galleryAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public synchronized boolean mainActivityOnBackPressed() {
        // While the gallery is open, back is consumed and forwarded to native code on the render
        // thread; returning true reports that it was handled here.
        if (gallery != null) {
            mManagers.queueOnRenderThread(() -> {
                DinHunterAndroid activity = mManagers.getMainActivity();
                if (activity != null)
                    activity.nativeOnBackPressed();
            });
            return true;
        }

        return false;
    }

    @Override
    public synchronized boolean mainActivityOnWindowFocusChanged(boolean hasFocus) {
        // While the gallery is open, each focus gain re-applies SetMainViewUIVisibility(false),
        // the same call made when the gallery is first shown.
        if (hasFocus && gallery != null) {
            DinHunterAndroid activity = mManagers.getMainActivity();
            if (activity != null) {
                activity.SetMainViewUIVisibility(false);
                return true;
            }
        }

        return false;
    }

    @Override
    public synchronized boolean mainActivityOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_MAKE_SCREENSHOT) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The field is copied and nulled before start, so a repeated callback with the
                // same code finds nothing to start.
                Thread saveScreenshotThread = this.saveScreenshotThread;
                if (saveScreenshotThread != null) {
                    this.saveScreenshotThread = null;
                    saveScreenshotThread.start();
                }
            } else {
                // On denial the parked thread is dropped without running, so the bitmap is never
                // written and no toast is shown.
                Log.e(TAG, String.format("onRequestPermissionsResult: Failed to get permission '%s' needed for saving screenshots!", Manifest.permission.WRITE_EXTERNAL_STORAGE));
                this.saveScreenshotThread = null;
            }

            return true;
        } else if (requestCode == MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_SHOW_GALLERY) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The gallery runnable runs next on the main handler, ahead of already queued
                // messages.
                mManagers.getMainActivity().getMainHandler().postAtFrontOfQueue(createShowGalleryRunnable());
            } else {
                Log.e(TAG, String.format("onRequestPermissionsResult: Failed to get permission '%s' needed for showing gallery!", Manifest.permission.READ_EXTERNAL_STORAGE));
                // Denial is reported to the native side on the render thread, the same path used
                // when showGallery fails.
                mManagers.queueOnRenderThread(this::GalleryShowFailed);
            }

            return true;
        }

        // Any other request code is not handled here.
        return false;
    }

    public synchronized boolean canShowMoreGames()
    {
        return showMoreGamesIntent != null;
    }

    public synchronized void showMoreGames()
    {
        mManagers.runOnUiThread(() -> {
            synchronized (DifferentFeaturesManager.this) {
                InternetUtils internetUtils = mManagers.getManager(InternetUtils.class);
                // A missing InternetUtils manager is treated the same as being offline: the
                // activity's offline notification is shown instead of launching.
                if (internetUtils == null || !internetUtils.isOnline()) {
                    Log.w(TAG, "Can't show more games, because user is offline");
                    mManagers.getMainActivity().showOfflineNotification(true);
                    return;
                }

                if (showMoreGamesIntent != null) {
                    safedk_DinHunterAndroid_startActivity_a82949e78c9233bb9a6303f2ab5fe732(mManagers.getMainActivity(), showMoreGamesIntent);
                } else {
                    Log.e(TAG, "Can't resolve URL-handling Intent (probably there's no browser available).");
                }
            }
        });
    }

    public synchronized void saveGameScreenshot(final int width, final int height, final ByteBuffer pixels, final String fileName)
    {
        // Non-positive sizes throw to the caller. Later failures are reported as a toast instead.
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("'width' and 'height' parameters must be positive!");
        }

        try {
            System.gc();
            // ARGB_8888 takes 4 bytes per pixel, so pixels must hold width*height*4 bytes. For
            // example, 1280x720 needs 3,686,400 bytes. A shorter buffer makes copyPixelsFromBuffer
            // throw, and the outer catch turns that into a toast.
            final Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bmp.copyPixelsFromBuffer(pixels);
            // The thread is created here but not started; it starts below, or later from the
            // permission callback once write access is granted.
            final Thread thread = createSaveScreenshotThread(bmp, fileName);
            mManagers.runOnUiThread(() -> {
                synchronized (DifferentFeaturesManager.this) {
                    DinHunterAndroid mainActivity = mManagers.getMainActivity();
                    try {
                        // From Android 10 the writer goes through MediaStore and needs no storage
                        // permission, so the check applies only below Q.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(mainActivity,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            // Parked before the request is made, because the permission callback
                            // looks for it there.
                            saveScreenshotThread = thread;

                            // When a rationale is due, the request is only made after the user
                            // presses Continue in the explanatory dialog.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(mainActivity,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                new AlertDialog.Builder(mManagers.getMainActivity())
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .setTitle(R.string.permissions_required_title)
                                        .setMessage(R.string.permissions_required_make_screenshot)
                                        .setPositiveButton(R.string.id_continue,
                                                (dialog, which) -> requestWriteScreenshotPermissions()).create().show();
                            } else {
                                requestWriteScreenshotPermissions();
                            }
                        } else {
                            thread.start();
                        }
                    } catch (Exception e) {
                        CrashlyticsManager.logException(e);
                        reportScreenshotMakeFailure(e);
                    }
                }
            });
        } catch (Exception unexpected) {
            CrashlyticsManager.logException(unexpected);
            mManagers.runOnUiThread(() -> reportScreenshotMakeFailure(unexpected));
        }
    }

    public synchronized void showGallery()
    {
        mManagers.runOnUiThread(() -> {
            synchronized (DifferentFeaturesManager.this) {
                // Exceptions only set this flag, so the native failure call is queued once, after
                // the try block.
                boolean showFailed = false;
                DinHunterAndroid mainActivity = mManagers.getMainActivity();
                try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(mainActivity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            new AlertDialog.Builder(mManagers.getMainActivity())
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .setTitle(R.string.permissions_required_title)
                                    .setMessage(R.string.permissions_required_read_gallery)
                                    .setPositiveButton(R.string.id_continue, (dialog, which) -> requestShowGalleryPermissions()).create().show();
                        } else {
                            requestShowGalleryPermissions();
                        }
                    } else {
                        // Permission is granted or not needed, so the gallery is built and shown
                        // straight away.
                        mainActivity.getMainHandler().postAtFrontOfQueue(createShowGalleryRunnable());
                    }
                } catch (Exception e) {
                    CrashlyticsManager.logException(e);
                    showFailed = true;
                }


                if (showFailed)
                    mManagers.queueOnRenderThread(this::GalleryShowFailed);
            }
        });
    }

    public synchronized void hideGallery()
    {
        mManagers.runOnUiThread(() -> {
            synchronized (DifferentFeaturesManager.this) {
                DinHunterAndroid mainActivity = mManagers.getMainActivity();
                if (mainActivity != null) {
                    // Removing the view and nulling the field makes the back-press and focus
                    // handlers stop intercepting.
                    if (gallery != null) {
                        gallery.setVisibility(View.GONE);
                        mainActivity.getGlViewFrameLayout().removeView(gallery);
                        gallery.destroyDrawingCache();
                        gallery = null;
                    }

                    // The main view UI is restored even when no gallery was open.
                    mainActivity.SetMainViewUIVisibility(true);
                }
            }
        });
    }

    public synchronized void showMigrateToDinhunterHDAlert() {
        mManagers.runOnUiThread(() -> {
            synchronized (DifferentFeaturesManager.this) {
                Context context = mManagers.getMainActivity();
                if (context == null)
                    return;

                String message = context.getString(R.string.dinhunterhd_migrate_message);
                // An empty message string means no alert is shown at all.
                if (message.isEmpty())
                    return;

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.dinhunterhd_migrate_url)));
                // The dialog is not cancelable, so it can only be closed with one of its buttons.
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("")
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
                // The migrate button is added only when something can open the URL; otherwise OK
                // is the only button.
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    builder.setNegativeButton(context.getString(R.string.dinhunterhd_migrate_button_text),
                            (dialog, which) -> {
                                dialog.dismiss();
                                safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, intent);
                            });
                }

                builder.create().show();
            }
        });
    }

    private void requestWriteScreenshotPermissions() {
        // The result comes back to mainActivityOnRequestPermissionsResult under this request code.
        ActivityCompat.requestPermissions(mManagers.getMainActivity(),
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_MAKE_SCREENSHOT);
    }

    private void requestShowGalleryPermissions() {
        ActivityCompat.requestPermissions(mManagers.getMainActivity(),
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_SHOW_GALLERY);
    }

    /**
     * A new gallery and adapter are built on every show. The view is attached only when the
     * activity and its GL frame layout exist. It becomes visible only after its list is refreshed
     * and the main UI is hidden.
     */
    private Runnable createShowGalleryRunnable()
    {
        return () -> {
            createGallery();

            DinHunterAndroid mainActivity = mManagers.getMainActivity();
            if (mainActivity != null && mainActivity.getGlViewFrameLayout() != null) {
                mainActivity.getGlViewFrameLayout().addView(gallery);

                galleryAdapter.update();
                galleryAdapter.notifyDataSetChanged();

                mainActivity.SetMainViewUIVisibility(false);
                gallery.setVisibility(View.VISIBLE);
            }
        };
    }

    private void createGallery()
    {
        gallery = new Gallery(mManagers.getMainActivity());
        gallery.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT,
                Gallery.LayoutParams.FILL_PARENT));
        gallery.setSpacing(10);

        // Full alpha keeps unselected screenshots as opaque as the selected one.
        gallery.setUnselectedAlpha(1.0f);
        // It starts hidden and is made visible only after it is attached and filled.
        gallery.setVisibility(View.GONE);
        // Tapping a screenshot opens it in an external image viewer.
        gallery.setOnItemClickListener((parent, view, position, id) -> {
            Activity mainActivity = mManagers.getMainActivity();
            if (galleryAdapter.isEmpty())
                return;
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri intentDataUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intentDataUri = FileProvider.getUriForFile(mainActivity, mainActivity.getApplicationContext().getPackageName()
                            + ".screenshots-gallery.provider", (File) galleryAdapter.getItem(position));

                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                else {
                    intentDataUri = Uri.fromFile((File) galleryAdapter.getItem(position));
                }

                intent.setDataAndType(intentDataUri, "image/*");

                // The activity is started only when some app resolves the intent; the inner catch
                // covers a handler disappearing in between.
                if (intent.resolveActivity(mainActivity.getPackageManager()) != null) {
                    try {
                        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mainActivity, intent);
                    } catch (ActivityNotFoundException e) {
                        Log.d(TAG, "Got unexpected exception", e);
                        CrashlyticsManager.logException(e);
                    }
                }
            } catch (Throwable e) {
                Log.d(TAG, "Got unexpected exception", e);
                CrashlyticsManager.logException(e);
            }
        });

        // This is the same directory the pre-Android 10 writer uses; the MediaStore writer targets
        // Pictures plus PHOTOS_DIR as its relative path.
        galleryAdapter = new ImageAdapter(mManagers.getMainActivity(), new File(getScreenshotsDirectory()));
        gallery.setAdapter(galleryAdapter);
    }

    private String getScreenshotsDirectory() {
        // The trailing slash lets callers append a file name directly; for example, fileName
        // "shot.png" becomes ".../Pictures/" + PHOTOS_DIR + "/shot.png".
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + PHOTOS_DIR + "/";
    }

    /**
     * Both branches write the bitmap as PNG; PNG is lossless, so the quality value of 100 has no
     * effect on the output.
     */
    private Thread createSaveScreenshotThread(final Bitmap bmp, final String fileName)
    {
        return new Thread() {
            @Override
            public void run() {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        DinHunterAndroid mainActivity = mManagers.getMainActivity();
                        // If the activity is gone, the save is abandoned without reporting
                        // anything.
                        if (mainActivity == null) {
                            return;
                        }

                        ContentResolver contentResolver = mainActivity.getApplicationContext().getContentResolver();
                        if (contentResolver == null)
                            throw new RuntimeException("got null when trying to get ContentResolver");

                        Uri mediaContent = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                        if (mediaContent == null)
                            throw new RuntimeException("Cannot get media volume path, maybe external media volume is unmounted");

                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + PHOTOS_DIR);
                        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                        // IS_PENDING=1 hides the new entry from other apps until it is cleared
                        // after the write succeeds.
                        values.put(MediaStore.Images.Media.IS_PENDING, 1);
                        Uri uri = contentResolver.insert(mediaContent, values);
                        if (uri == null)
                            throw new RuntimeException("Cannot resolve screenshot path, maybe external media volume is unmounted");

                        Log.d(TAG, String.format("saveGameScreenshot: uri: '%s'.", uri));

                        // Drop the pending media entry if the image could not be written
                        try (OutputStream stream = contentResolver.openOutputStream(uri, "w")) {
                            bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            stream.flush();
                        } catch (Exception e) {
                            contentResolver.delete(uri, null, null);
                            // Rethrown after deleting, so the outer catch still logs the failure
                            // and shows the toast.
                            throw e;
                        }

                        // The values are cleared so the update changes only IS_PENDING, not the
                        // path or name set at insert.
                        values.clear();
                        values.put(MediaStore.Images.Media.IS_PENDING, 0);
                        contentResolver.update(uri, values, null, null);
                    } else {
                        String path = getScreenshotsDirectory();
                        String filePath = path + fileName;
                        Log.d(TAG, String.format("saveGameScreenshot: path: '%s', fileName: '%s'.", path, fileName));

                        File directory = new File(path);
                        // mkdirs creates any missing parent folders; failure is logged and the
                        // save is dropped without a toast.
                        if (!directory.exists() && !directory.mkdirs()) {
                            Log.e(TAG, "saveGameScreenshot: Directory not exists and cannot be created!");
                            bmp.recycle();
                            return;
                        }

                        // FileOutputStream overwrites any existing file with the same name.
                        try (OutputStream stream = new FileOutputStream(filePath)) {
                            bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            stream.flush();
                        }
                        Log.d(TAG, "saveGameScreenshot: flushed and closed file...");
                    }

                    // Pixel memory is released once either branch has written the image.
                    bmp.recycle();
                } catch (Exception unexpected) {
                    Log.d(TAG, "Got unexpected exception", unexpected);
                    CrashlyticsManager.logException(unexpected);
                    // Toasts need the UI thread, so the report is posted there from this
                    // background thread.
                    mManagers.runOnUiThread(() -> reportScreenshotMakeFailure(unexpected));
                }
            }
        };
    }

    private void reportScreenshotMakeFailure(final Exception e)
    {
        Activity activity = mManagers.getMainActivity();
        if (activity != null)
            Toast.makeText(mManagers.getMainActivity(), String.format(activity.getString(R.string.make_screenshot_failed), e.getLocalizedMessage()), Toast.LENGTH_LONG).show();
    }

    /**
     * Implemented in native code; it is always queued on the render thread to tell the game the
     * gallery could not be shown.
     */
    private native void GalleryShowFailed();

    /**
     * Logs the call, then starts the activity; a null intent makes it a no-op.
     */
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent)
    {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
            return;
        activity.startActivity(intent);
    }

    /**
     * Same as the Activity variant, but starts the activity from a plain Context.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent)
    {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
            return;
        context.startActivity(intent);
    }

    /**
     * Same as the Activity variant, typed for the main game activity; it is used to launch the
     * more-games intent.
     */
    public static void safedk_DinHunterAndroid_startActivity_a82949e78c9233bb9a6303f2ab5fe732(DinHunterAndroid activity, Intent intent)
    {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/bravador/dinhunter/DinHunterAndroid;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
            return;
        activity.startActivity(intent);
    }
}
