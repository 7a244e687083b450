/*
 * Checks the features that DifferentFeaturesManager and its helpers put in front of the player:
 * saving screenshots through MediaStore, the screenshot gallery and its viewer intent,
 * ImageAdapter's folder states, the more-games and migrate links, and store URLs. Each test gets a
 * started app from AppTest. It calls a manager, then idles or settles the threads so the posted
 * work runs, and inspects shadows of the content resolver, toasts, dialogs, started intents and
 * the native call log.
 */
package com.bravador.dinhunter.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.bravador.dinhunter.AppTest;
import com.bravador.dinhunter.EditionConstants;
import com.bravador.dinhunter.R;
import com.bravador.dinhunter.start.AppStart;
import com.bravador.dinhunter.utils.ImageAdapter;
import com.bravador.dinhunter.utils.StoreUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Map;

public class FeaturesTest extends AppTest {

    /**
     * Uses the AppTest hook that runs before the app starts to install a browser, which the
     * link-opening tests rely on.
     */
    @Override
    protected void beforeStart() {
        installBrowser();
    }

    /**
     * The folder the gallery lists: the PHOTOS_DIR subfolder of the public Pictures directory.
     */
    private static File screenshots() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), EditionConstants.PHOTOS_DIR);
    }

    @Test
    public void screenshotIsSavedThroughMediaStore() throws Exception {
        // A 2 by 2 size is accepted with a 16-byte buffer, unlike the 20 by 20 size in the next
        // test.
        manager(DifferentFeaturesManager.class).saveGameScreenshot(2, 2, ByteBuffer.allocate(16), "shot.png");
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // Polls up to 100 times at 20 ms each, about two seconds, until the resolver records an
        // update, which marks the end of the save.
        for (int i = 0; i < 100 && resolver.getUpdateStatements().isEmpty(); i++) {
            AppStart.idle();
            Thread.sleep(20);
        }
        ContentValues inserted = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("shot.png", inserted.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("Pictures/" + EditionConstants.PHOTOS_DIR, inserted.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        // The update sets IS_PENDING to 0, so the row inserted earlier is only marked finished
        // after the data is written.
        assertEquals(Integer.valueOf(0), resolver.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.Images.Media.IS_PENDING));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void screenshotFailuresAreToldToTheUser() throws Exception {
        DifferentFeaturesManager features = manager(DifferentFeaturesManager.class);
        try {
            // A zero width is rejected at once with an exception rather than reported through a
            // toast.
            features.saveGameScreenshot(0, 2, ByteBuffer.allocate(16), "shot.png");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // Fewer pixels than the size asks for
        features.saveGameScreenshot(20, 20, ByteBuffer.allocate(16), "shot.png");
        // The failed save is reported asynchronously, so the toast only exists after idling.
        AppStart.idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not save the screenshot: "));
    }

    @Test
    public void galleryShowsScreenshotsOpensOneAndHides() throws Exception {
        // As on a device, the public Pictures folder lies in the external storage. Each test gets
        // new folders, while the provider keeps the roots it read first, so it reads them anew.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        // Clears FileProvider's static root cache by reflection, as the comment above explains, so
        // the new storage folder is used.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        File folder = screenshots();
        assertTrue(folder.mkdirs() || folder.isDirectory());
        File shot = new File(folder, "shot.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            out.write(1);
        }
        // The content URI the gallery is expected to build for shot.png, under the provider path
        // for the screenshots folder.
        String shotUri = "content://com.cyrador.iceage.screenshots-gallery.provider/screenshots/" + EditionConstants.PHOTOS_DIR + "/shot.png";
        Intent viewer = new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.parse(shotUri), "image/*");
        // Registers a viewer for exactly this intent so that starting it resolves in the shadow
        // package manager.
        ResolveInfo viewerInfo = new ResolveInfo();
        viewerInfo.activityInfo = new ActivityInfo();
        viewerInfo.activityInfo.packageName = "com.example.photos";
        viewerInfo.activityInfo.name = "Photos";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(viewer, viewerInfo);

        DifferentFeaturesManager features = manager(DifferentFeaturesManager.class);
        features.showGallery();
        AppStart.idle();
        // The gallery is taken to be the last child added to the GL frame layout.
        Gallery gallery = (Gallery) activity.getGlViewFrameLayout().getChildAt(activity.getGlViewFrameLayout().getChildCount() - 1);
        assertEquals(View.VISIBLE, gallery.getVisibility());
        assertEquals(1, gallery.getAdapter().getCount());

        // Clicking the only item must start ACTION_VIEW on the file's content URI, with read
        // permission granted to the viewer.
        gallery.performItemClick(null, 0, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(shotUri, opened.getData().toString());
        assertTrue((opened.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Back goes to native code while the gallery shows
        activity.getOnBackPressedDispatcher().onBackPressed();
        settle();
        assertTrue(nativeLines().contains("nativeOnBackPressed() -> false"));
        assertNull(ShadowAlertDialog.getLatestDialog());

        features.hideGallery();
        AppStart.idle();
        // hideGallery removes the gallery from the frame rather than only hiding it, so
        // indexOfChild returns -1.
        assertEquals(-1, activity.getGlViewFrameLayout().indexOfChild(gallery));
    }

    @Test
    public void imageAdapterCountsFolderStates() throws Exception {
        File base = activity.getCacheDir();
        // A missing folder gives no items at all: isEmpty is true and the count is 0.
        ImageAdapter missing = new ImageAdapter(activity, new File(base, "missing"));
        assertTrue(missing.isEmpty());
        assertEquals(0, missing.getCount());

        File empty = new File(base, "empty");
        assertTrue(empty.mkdirs());
        ImageAdapter emptyAdapter = new ImageAdapter(activity, empty);
        assertTrue(emptyAdapter.isEmpty());
        // An existing but empty folder is also isEmpty, yet counts one item: the no-photos text
        // view.
        assertEquals(1, emptyAdapter.getCount());
        View noPhotos = emptyAdapter.getView(0, null, null);
        assertEquals(activity.getString(R.string.noPhotos), ((TextView) noPhotos).getText().toString());

        assertTrue(new File(empty, "a.png").createNewFile());
        assertTrue(new File(empty, "b.png").createNewFile());
        // The adapter does not see new files until update rescans the folder, after which both
        // files count and isEmpty turns false.
        emptyAdapter.update();
        assertFalse(emptyAdapter.isEmpty());
        assertEquals(2, emptyAdapter.getCount());
        // The gallery hands back the text item it showed before
        assertTrue(emptyAdapter.getView(0, noPhotos, null) instanceof ImageView);
        // A file where the folder should be lists nothing
        assertTrue(new ImageAdapter(activity, new File(empty, "a.png")).isEmpty());
        try {
            // Index 2 is past the two files, so getItem throws rather than returning null.
            emptyAdapter.getItem(2);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void moreGamesOpensTheLinkOnlineAndTellsNativeOffline() throws Exception {
        DifferentFeaturesManager features = manager(DifferentFeaturesManager.class);
        // canShowMoreGames is true even offline; offline, showMoreGames only notifies native code
        // and starts no activity.
        assertTrue(features.canShowMoreGames());
        features.showMoreGames();
        settle();
        assertNative("nativeShowOfflineNotification()");
        assertNull(shadowOf(activity).getNextStartedActivity());

        goOnline();
        controller.pause().resume();
        features.showMoreGames();
        settle();
        assertEquals("http://developer.example", shadowOf(activity).getNextStartedActivity().getDataString());

        // The quit dialog offers the same link
        activity.getOnBackPressedDispatcher().onBackPressed();
        settle();
        AlertDialog quit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(View.VISIBLE, quit.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    }

    @Test
    public void migrateAlertOffersTheNewEdition() throws Exception {
        manager(DifferentFeaturesManager.class).showMigrateToDinhunterHDAlert();
        AppStart.idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dinhunterhd_migrate_message), shadowOf(dialog).getMessage().toString());
        // The negative button both dismisses the alert and opens the migrate URL.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppStart.idle();
        assertFalse(dialog.isShowing());
        assertEquals(activity.getString(R.string.dinhunterhd_migrate_url), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void storeLinksTellPackagesFromPublishers() {
        // In these cases a three-part name opens the app's detail page and the four-part
        // "com.a.b.c" opens a publisher search, while openMarketAtPackage always opens the detail
        // page.
        StoreUtils.openMarketAtPublisher(activity, "com.example.game");
        assertEquals("https://play.google.com/store/apps/details?id=com.example.game", shadowOf(activity).getNextStartedActivity().getDataString());
        StoreUtils.openMarketAtPublisher(activity, "com.a.b.c");
        assertEquals("https://play.google.com/store/search?q=pub:com.a.b.c", shadowOf(activity).getNextStartedActivity().getDataString());
        StoreUtils.openMarketAtPackage(activity, "org.x.y");
        assertEquals("https://play.google.com/store/apps/details?id=org.x.y", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
