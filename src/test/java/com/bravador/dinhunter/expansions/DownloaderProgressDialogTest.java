/*
 * Drives DownloaderProgressDialog on a Robolectric activity through its buttons, Back and progress
 * setter, and checks its labels, enabled states and the order in which its callback reports
 * events. shown() builds a dialog that is already showing, with a callback that appends one word
 * per event to the shared events list. Each test then compares that list with the exact sequence
 * it expects.
 */
package com.bravador.dinhunter.expansions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;
import android.widget.ProgressBar;

import com.bravador.dinhunter.R;
import com.bravador.dinhunter.device.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

@RunWith(DeviceRunner.class)
public class DownloaderProgressDialogTest {
    /**
     * Filled by the callback in the order events fire. JUnit makes a new instance for each test,
     * so every test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    private DownloaderProgressDialog shown() {
        DownloaderProgressDialog dialog = new DownloaderProgressDialog(Robolectric.buildActivity(Activity.class).setup().get());
        dialog.setCallback(new DownloaderProgressDialog.DownloaderProgressDialogCallback() {
            public void onCancelled() {
                events.add("cancelled");
            }

            public void onPaused() {
                events.add("paused");
            }

            public void onResumed() {
                events.add("resumed");
            }

            public void onDismissed() {
                events.add("dismissed");
            }
        });
        dialog.show();
        return dialog;
    }

    @Test
    public void pauseResumeTogglesItsLabelAndCancelDismisses() {
        DownloaderProgressDialog dialog = shown();
        Button pauseResume = dialog.findViewById(R.id.download_pause_resume);
        assertEquals("Pause", pauseResume.getText().toString());
        // Each click flips the label and reports paused or resumed, so two clicks bring it back to
        // Pause after logging both events.
        pauseResume.performClick();
        assertEquals("Resume", pauseResume.getText().toString());
        pauseResume.performClick();
        assertEquals("Pause", pauseResume.getText().toString());

        dialog.findViewById(R.id.download_cancel).performClick();
        // Idling the main looper lets queued dismissal work run before isShowing and the trailing
        // "dismissed" event are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("paused", "resumed", "cancelled", "dismissed"), events);
    }

    @Test
    public void backCancelsAndProgressIsClamped() {
        DownloaderProgressDialog dialog = shown();
        ProgressBar bar = dialog.findViewById(R.id.download_progress_bar);
        // Out-of-range percents are clamped: -5 shows as 0 and 130 as 100, while 42 passes through
        // unchanged.
        dialog.setProgressPercent(-5);
        assertEquals(0, bar.getProgress());
        dialog.setProgressPercent(130);
        assertEquals(100, bar.getProgress());
        dialog.setProgressPercent(42);
        assertEquals(42, bar.getProgress());

        // Error mode disables pause/resume but leaves cancel enabled, so the user can still leave
        // the dialog.
        dialog.setErrorMode();
        assertFalse(dialog.findViewById(R.id.download_pause_resume).isEnabled());
        assertTrue(dialog.findViewById(R.id.download_cancel).isEnabled());

        // Back acts like cancel: it reports "cancelled" and then "dismissed", with no pause or
        // resume events in between.
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("cancelled", "dismissed"), events);
    }
}
