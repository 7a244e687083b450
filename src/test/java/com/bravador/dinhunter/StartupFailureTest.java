/*
 * Sets the iceAge.launchFails system property so the native launch fails, then checks that the
 * activity reaches the startup-failure stage and shows a dialog whose positive button exits with
 * status 254. This class is not an AppTest, so it builds its own activity and borrows
 * AppTest.withoutExit to trap the exit. The property is cleared in finally so later tests launch
 * normally.
 */
package com.bravador.dinhunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.bravador.dinhunter.device.DeviceRunner;
import com.bravador.dinhunter.start.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(DeviceRunner.class)
public class StartupFailureTest {

    @Test
    public void failedNativeLaunchShowsDialogAndCloseExits254() throws Exception {
        System.setProperty("iceAge.launchFails", "true");
        try {
            AppTest.withoutExit(() -> {
                DinHunterAndroid activity = Robolectric.buildActivity(DinHunterAndroid.class).setup().get();
                AppStart.idle();
                DinHunterApplication application = (DinHunterApplication) activity.getApplication();
                assertEquals("Activity.<Startup Failure>", application.getLifeCycleStage());

                AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
                assertTrue(dialog.isShowing());
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                try {
                    // The close's exit happens only when the main looper runs, and it surfaces
                    // here as ExitCalled; after it, the stage records the startup-failure exit.
                    AppTest.idleMain();
                    fail("Close must exit");
                } catch (AppTest.ExitCalled exit) {
                    assertEquals(254, exit.status);
                }
                assertEquals("Activity.<Startup Failure Exit>", application.getLifeCycleStage());
            });
        } finally {
            System.clearProperty("iceAge.launchFails");
        }
    }
}
