package com.bravador.dinhunter.managers;

import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.bravador.dinhunter.Constants;
import com.bravador.dinhunter.DinHunterAndroid;

/**
 * Shows HTML help pages from assets in a WebView aligned to the right of the help layout. The view
 * is created on demand and discarded on hide.
 */
public final class HelpManager extends ManagerBase implements Constants {

  /**
   * Fractions of the GL frame size. For a 1000 × 600 frame, the view is 650 × 600.
   */
  private static final float HELP_W_PERCENT = 0.65f;
  private static final float HELP_H_PERCENT = 1.0f;

  private WebView mHelpView;

  public HelpManager(Managers managers) {
    super(managers);
  }

  public synchronized void showTutorial() {
    mManagers.runOnUiThread(() -> {
      synchronized (this) {
        final DinHunterAndroid mainActivity = mManagers.getMainActivity();
        if (mainActivity == null) {
          return;
        }

        // Help might be hidden before "Help" view is expanded. In that case
        // Help View is null.
        if (this.mHelpView == null || mainActivity.getHelpLayout().indexOfChild(this.mHelpView) == -1) {
          createTutorialView(mainActivity);
        }

        if (this.mHelpView != null) {
          this.mHelpView.setVisibility(View.VISIBLE);
        }
      }
    });
  }

  public synchronized void hideTutorial() {
    mManagers.runOnUiThread(() -> {
      synchronized (this) {
        final DinHunterAndroid mainActivity = mManagers.getMainActivity();
        if (mainActivity == null) {
          return;
        }

        if (this.mHelpView != null) {
          mainActivity.getHelpLayout().removeView(this.mHelpView);
          this.mHelpView.setVisibility(View.GONE);
          this.mHelpView.destroyDrawingCache();
          this.mHelpView.destroy();
          this.mHelpView = null;
        }
      }
    });
  }

  public synchronized void setTutorialGroup(String tutorial) {
    mManagers.runOnUiThread(() -> {
      synchronized (this) {
        if (this.mHelpView != null) {
          // Loads assets/Help/<tutorial>.html. Nothing happens unless the view exists, so
          // showTutorial has to run first.
          this.mHelpView.loadUrl(HELP_FILES_URL + tutorial + ".html");
        }
      }
    });
  }

  private void createTutorialView(DinHunterAndroid activity) {

    try {

      // Get all layouts
      final FrameLayout mDinHunterContentLayout = activity.getGlViewFrameLayout();
      final RelativeLayout mHelpLayout = activity.getHelpLayout();

      if (mDinHunterContentLayout == null || mHelpLayout == null) {
        return;
      }

      // Get current display size
      int mScreenWidth = mDinHunterContentLayout.getWidth();
      int mScreenHeight = mDinHunterContentLayout.getHeight();

      // Compute web view size based on current screen
      // size.
      int mHelpWidth = (int) (mScreenWidth * HELP_W_PERCENT);
      int mHelpHeight = (int) (mScreenHeight * HELP_H_PERCENT);

      // Create Help web view layout parameters
      RelativeLayout.LayoutParams mHelpLayoutParams = new RelativeLayout.LayoutParams(mHelpWidth, mHelpHeight);

      // Say where we want to put web view in relation to the
      // rest of the layout view elements
      mHelpLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

      // Create Help web view
      this.mHelpView = new WebView(activity);
      // Transparent, so the game shows behind the page.
      this.mHelpView.setBackgroundColor(Color.TRANSPARENT);

      this.mHelpView.setLayoutParams(mHelpLayoutParams);
      this.mHelpView.setPadding(0, 0, this.mHelpView.getPaddingRight(), 0);

      // Hide web view
      this.mHelpView.setVisibility(View.GONE);

      // Add Help web view to parent layout
      mHelpLayout.addView(this.mHelpView);
    } catch (Exception e) {
      // Cleared so showTutorial skips showing it and tries to create it again on the next call.
      if (this.mHelpView != null) {
        this.mHelpView = null;
      }
    }
  }

}
