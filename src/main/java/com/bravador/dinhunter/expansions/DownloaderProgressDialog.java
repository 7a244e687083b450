/*
 * Shows download progress in a dialog and reports user actions through a callback interface.
 * onCreate inflates the layout, wires the pause/resume and cancel buttons, and puts the dialog
 * into progress mode in the unpaused state. After that, the download side pushes status,
 * percentage, remaining-time and progress strings through the package-level setters, and can
 * switch to error mode. The view fields are only assigned in onCreate, so the setters rely on the
 * dialog having been created, for example by show(), before they are called.
 */
package com.bravador.dinhunter.expansions;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravador.dinhunter.R;

public class DownloaderProgressDialog extends Dialog {

    private TextView statusText;
    private TextView timeText;
    private TextView progressText;
    private ProgressBar progressBar;
    private DownloaderProgressDialogCallback callback;
    private Button pauseResumeButton;
    private Button cancelButton;
    /**
     * Tracks what the pause/resume button currently offers: true means it reads "resume" and a
     * click will resume.
     */
    private boolean paused;

    DownloaderProgressDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prevent the user from cancelling the dialog by touching outside
        setCanceledOnTouchOutside(false);

        setContentView(R.layout.downloader_progress);

        statusText  = findViewById(R.id.download_status_text);
        timeText  = findViewById(R.id.download_speed);
        progressText = findViewById(R.id.download_progress_text);
        progressBar = findViewById(R.id.download_progress_bar);
        pauseResumeButton  = findViewById(R.id.download_pause_resume);
        // The callback is told about the transition based on the state before the click, and only
        // then is the flag flipped. The flag and label toggle even when no callback is set.
        pauseResumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    if (paused) {
                        callback.onResumed();
                    } else {
                        callback.onPaused();
                    }
                }
                setPaused(!paused);
            }
        });
        cancelButton  = findViewById(R.id.download_cancel);
        // Cancel reports onCancelled and then onDismissed, in that order, before the dialog
        // closes.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onCancelled();
                    callback.onDismissed();
                }

                dismiss();
            }
        });

        // The bar's maximum of 100 matches the clamping in setProgressPercent, so progress values
        // are plain percentages.
        progressBar.setMax(100);

        setProgressMode();
        // Every new creation starts unpaused with the "pause" label, whatever paused held before.
        setPaused(false);
    }

    public void setCallback(DownloaderProgressDialogCallback callback) {
        this.callback = callback;
    }

    private void setProgressMode() {
        timeText.setEnabled(true);
        progressBar.setEnabled(true);
        pauseResumeButton.setEnabled(true);
        progressText.setEnabled(true);

        setTitle(R.string.downloading);
    }

    /**
     * Greys out the timing, progress and pause controls but leaves cancel and the status text
     * usable, so an error message can still be shown and the dialog closed.
     */
    void setErrorMode() {
        timeText.setEnabled(false);
        progressBar.setEnabled(false);
        pauseResumeButton.setEnabled(false);
        progressText.setEnabled(false);

        setTitle(R.string.error);
    }

    public void setStatus(String text) {
        statusText.setText(text);
    }

    public void setStatus(int resourceId) {
        statusText.setText(getContext().getResources().getString(resourceId));
    }

    void setProgressPercent(int progressPercent) {
        // Out-of-range input is clamped rather than rejected: -5 shows as 0 and 150 shows as 100.
        if (progressPercent < 0) {
            progressPercent = 0;
        } else if (progressPercent > 100) {
            progressPercent = 100;
        }

        progressBar.setProgress(progressPercent);
    }

    void setTimeRemainingText(String timeRemaining) {
        timeText.setText(timeRemaining);
    }

    void setProgressText(String progressValue) {
        progressText.setText(progressValue);
    }

    /**
     * Only updates the flag and the button label; it does not notify the callback, so callers can
     * sync the UI without echoing events.
     */
    public void setPaused(boolean shouldPause) {
        paused = shouldPause;

        if (paused) {
            pauseResumeButton.setText(R.string.download_resume);
        } else {
            pauseResumeButton.setText(R.string.download_pause);
        }
    }

    @Override
    public void onBackPressed() {
        if (callback != null) {
            callback.onCancelled();
            callback.onDismissed();
        }
        dismiss();
    }

    public interface DownloaderProgressDialogCallback {
        void onCancelled();
        void onPaused();
        void onResumed();
        void onDismissed();
    }
}
