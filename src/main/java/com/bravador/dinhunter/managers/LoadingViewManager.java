/*
 * Controls a spinner view from the activity layout, showing and hiding it on the UI thread. It can
 * optionally swallow back presses while shown. mSpinnerRequested is set and cleared under the lock
 * before posting, so repeated show or hide calls post only once.
 */
package com.bravador.dinhunter.managers;

import android.view.View;

import com.bravador.dinhunter.R;

public final class LoadingViewManager extends ManagerBase {
    public LoadingViewManager(Managers managers) {
        super(managers);

        // Without an activity or a spinner view, mSpinner stays null and both show and hide do
        // nothing.
        if (managers.getMainActivity() == null) {
            return;
        }
        mSpinner = managers.getMainActivity().findViewById(R.id.spinner);
        if (mSpinner == null) {
            return;
        }
        setupSpinner();
    }

    @Override
    public boolean mainActivityOnBackPressed() {
        // Consumes the back press only while a spinner requested with blocking is up.
        return blockBackButton && mSpinnerRequested;
    }

    public synchronized void showSpinner(boolean _blockBackButton) {
        if (!mSpinnerRequested && mSpinner != null) {
            blockBackButton = _blockBackButton;
            mSpinnerRequested = true;

            mManagers.runOnUiThread(() -> {
                synchronized (this) {
                    if (mSpinner != null) {
                        mSpinner.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    public synchronized void hideSpinner() {
        if (mSpinnerRequested && mSpinner != null) {
            mSpinnerRequested = false;

            mManagers.runOnUiThread(() -> {
                synchronized (this) {
                    if (mSpinner != null) {
                        mSpinner.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    private void setupSpinner() {
        // Consuming every touch stops it from reaching the views under the spinner.
        mSpinner.setOnTouchListener((v, event) -> { v.performClick(); return true; });
    }

    private boolean mSpinnerRequested;
    private View mSpinner;
    private boolean blockBackButton = false;
}
