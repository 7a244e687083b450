/*
 * Connects the game to Play Games sign-in and achievements, and passes the results to native code.
 * The Play Games SDK is initialized after the application starts, the result launcher is
 * registered when the activity starts, and either init() or beginUserInitiatedSignIn() then asks
 * for authentication. Both sign-in paths end in onAuthenticationResult, which sets the shared
 * signed-in flag, loads achievement states and tells GamesCloudManager. Most work runs on the UI
 * thread under this object's lock, and each native callback is queued on the render thread.
 */
package com.bravador.dinhunter.managers;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.bravador.dinhunter.DinHunterAndroid;
import com.bravador.dinhunter.EditionConstants;
import com.bravador.dinhunter.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public final class GameServicesManager extends ManagerBase implements EditionConstants {

  private static final String TAG = GameServicesManager.class.getSimpleName();

  /**
   * Resource order fixes each achievement's index: unlockAchievement takes a position in this
   * list, and loaded states carry the same position to native code.
   */
  private final ArrayList<String> achievemetsIds;
  /**
   * Keyed by achievement ID and rebuilt by each successful load, so before the first load it is
   * empty.
   */
  private final HashMap<String, AchievementData> achievementsData;
  private ImageView socialButton;
  /**
   * Set in mainActivityOnStart; while it is null, openAchievements does nothing.
   */
  private ActivityResultLauncher<Intent> activityResultLauncher;
  /**
   * Written only in onAuthenticationResult and read under this object's lock.
   */
  private boolean isAuthenticated;

  public GameServicesManager(Managers managers) {
    super(managers);
    this.achievemetsIds = new ArrayList<>(
        Arrays.asList(
            managers.getMainActivity().getResources()
                .getStringArray(R.array.google_games_achievemenst_ids)
        )
    );
    this.achievementsData = new HashMap<>(this.achievemetsIds.size());
  }

  @Override
  public synchronized void applicationOnPostInitialize() {
    // The SDK is initialized before any sign-in or achievements client is requested from the
    // activity.
    PlayGamesSdk.initialize(mManagers.getMainActivity());
    createSocialButton();
  }

  @Override
  public void mainActivityOnStart() {
    final DinHunterAndroid mainActivity = mManagers.getMainActivity();
    if (mainActivity == null) {
      return;
    }

    // Registering here means openAchievements can launch the achievements screen only after the
    // activity has started.
    this.activityResultLauncher = mainActivity.registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        new ActivityResultCallback<ActivityResult>() {
          @Override
          public void onActivityResult(ActivityResult activityResult) {
            if (activityResult.getResultCode() == Activity.RESULT_OK) {
              Intent data = activityResult.getData();
            }
          }
        });
  }

  public synchronized void init() {
    mManagers.runOnUiThread(() -> {
      synchronized (this) {
        if (mManagers.getMainActivity() == null) {
          return;
        }
        // Checks for an existing sign-in without user interaction; the result goes through the
        // same handler as an explicit sign-in.
        PlayGames.getGamesSignInClient(mManagers.getMainActivity())
            .isAuthenticated()
            .addOnCompleteListener(this::onAuthenticationResult);
      }
    });
  }

  public synchronized boolean isSignedIn() {
    return this.isAuthenticated;
  }

  public synchronized void beginUserInitiatedSignIn() {
    mManagers.runOnUiThread(() -> {
      synchronized (this) {
        if (mManagers.getMainActivity() == null) {
          return;
        }
        PlayGames.getGamesSignInClient(mManagers.getMainActivity())
            .signIn()
            .addOnCompleteListener(this::onAuthenticationResult);
      }
    });
  }

  public synchronized void showSocialButton() {
    mManagers.runOnUiThread(() -> {
      synchronized (this) {
        if (mManagers.getMainActivity() == null) {
          return;
        }
        // The button exists only after createSocialButton has run, so until then this call does
        // nothing.
        if (this.socialButton != null && this.socialButton.getVisibility() == View.GONE) {
          this.socialButton.setVisibility(View.VISIBLE);
        }
      }
    });
  }

  public synchronized void hideSocialButton() {
    mManagers.runOnUiThread(() -> {
      synchronized (this) {
        if (mManagers.getMainActivity() == null) {
          return;
        }
        if (this.socialButton != null && this.socialButton.getVisibility() == View.VISIBLE) {
          this.socialButton.setVisibility(View.GONE);
        }
      }
    });
  }

  public synchronized void openAchievements() {
    mManagers.runOnUiThread(() -> {
      synchronized (this) {
        final DinHunterAndroid mainActivity = mManagers.getMainActivity();
        if (mainActivity == null || this.activityResultLauncher == null) {
          return;
        }
        // Signed-out users get a toast instead of the achievements screen.
        if (this.isAuthenticated) {
          PlayGames.getAchievementsClient(mainActivity).getAchievementsIntent()
              .addOnSuccessListener(
                  intent -> {
                    // When no activity can handle the intent, the user sees a "not available"
                    // toast rather than a failed launch.
                    if (intent.resolveActivity(mainActivity.getPackageManager()) != null) {
                      this.activityResultLauncher.launch(intent);
                    } else {
                      final InformationViewsManager ivm = mManagers.getManager(InformationViewsManager.class);
                      if (ivm != null) {
                        final CharSequence message = mainActivity.getResources().getText(
                            R.string.game_services_achievements_not_available
                        );
                        // The text is resolved on the UI thread, but the toast is shown from the
                        // render thread.
                        mManagers.queueOnRenderThread(
                            () -> ivm.showAlertToast(message.toString())
                        );
                      }
                    }
                  }
              );
        } else {
          final InformationViewsManager ivm = mManagers.getManager(InformationViewsManager.class);
          if (ivm != null) {
            final CharSequence message = mainActivity.getResources().getText(
                R.string.game_services_not_signed_in
            );
            mManagers.queueOnRenderThread(
                () -> ivm.showAlertToast(message.toString())
            );
          }
        }
      }
    });
  }

  public synchronized void unlockAchievement(int achievementIdx) {
    // With five IDs in the resource array, only indices 0 to 4 are accepted, and 5 or -1 is logged
    // and ignored.
    if (this.achievemetsIds == null || achievementIdx < 0 || achievementIdx >= this.achievemetsIds.size()) {
      Log.e(TAG, String.format("unlockAchievement: Invalid achievement index: %d.", achievementIdx));
      return;
    }

    final String achievementId = this.achievemetsIds.get(achievementIdx);
    final AchievementData ad = this.achievementsData.get(achievementId);
    // Skips the network call only when the cached state is known to be unlocked; an ID with no
    // cached data is still sent.
    if (ad != null && ad.achievementState == Achievement.STATE_UNLOCKED) {
      Log.i(TAG, String.format("unlockAchievement: Achievement '%s' already unlocked, ignoring.", achievementId));
      return;
    }

    mManagers.runOnUiThread(() -> {
      synchronized (this) {
        final DinHunterAndroid mainActivity = mManagers.getMainActivity();
        if (mainActivity == null) {
          return;
        }

        final AchievementsClient client = PlayGames.getAchievementsClient(mainActivity);
        // A successful unlock reloads every state, so the cache and native code see the change.
        client.unlockImmediate(achievementId)
            .addOnSuccessListener(
                result -> loadAchievementsState(mainActivity)
            );
      }
    });
  }

  private synchronized void onAuthenticationResult(Task<AuthenticationResult> authenticationResultTask) {
    final DinHunterAndroid mainActivity = mManagers.getMainActivity();
    if (mainActivity == null) {
      return;
    }

    // getResult is read only on a successful task, because a failed one has no result.
    this.isAuthenticated = authenticationResultTask.isSuccessful() &&
        authenticationResultTask.getResult().isAuthenticated();

    // Does nothing when the button already exists, so repeated sign-in results create only one
    // button.
    createSocialButton();

    if (this.isAuthenticated) {
      loadAchievementsState(mainActivity);

      // Lets cloud saves run the load or save that was queued while the user was signed out.
      final GamesCloudManager gcm = mManagers.getManager(GamesCloudManager.class);
      if (gcm != null) {
        gcm.onGooglePlayGamesUserSignedIn();
      }
    } else {
      // A failed task has no result to read, only an exception.
      Log.e(
          TAG, String.format(
              "onAuthenticationResult: Failed to authenticate: %s, Exception: %s.",
              authenticationResultTask.isSuccessful() ? authenticationResultTask.getResult() : null,
              authenticationResultTask.getException()
          )
      );
    }

    // Copied to a local so the queued render-thread call sends the value from this moment.
    final boolean isSignedIn = this.isAuthenticated;
    mManagers.queueOnRenderThread(
        () -> nativeOnUserInitiatedSignIn(isSignedIn)
    );
  }

  /**
   * Passing false to load lets the client return cached data instead of forcing a server reload.
   */
  private void loadAchievementsState(DinHunterAndroid mainActivity) {
    final AchievementsClient client = PlayGames.getAchievementsClient(mainActivity);
    client.load(false)
        .addOnSuccessListener(
            result -> {
              synchronized (this) {
                final AchievementBuffer buffer = result.get();
                if (buffer == null) {
                  return;
                }
                try {
                  // Clearing first drops entries from an earlier load; IDs missing from the
                  // resource array are logged and skipped.
                  this.achievementsData.clear();
                  for (Achievement achievement : buffer) {
                    final int achievementIdx = GameServicesManager.this.achievemetsIds.indexOf(achievement.getAchievementId());
                    if (achievementIdx >= 0) {
                      this.achievementsData.put(
                          achievement.getAchievementId(),
                          new AchievementData(
                              achievementIdx,
                              achievement.getType(),
                              achievement.getState()
                          )
                      );
                    } else {
                      Log.e(
                          TAG,
                          String.format("Unknown achievement ID: %s", achievement.getAchievementId())
                      );
                    }
                  }
                  // Sorts by resource index, so entries loaded in index order 2, 0, 1 reach native
                  // code as 0, 1, 2.
                  final AchievementData[] achievementsDataArray = this.achievementsData.values().stream()
                      .sorted(Comparator.comparingInt(r -> r.achievementIdx))
                      .toArray(AchievementData[]::new);
                  mManagers.queueOnRenderThread(
                      () -> nativeOnAchievementsDataLoaded(achievementsDataArray)
                  );
                } finally {
                  // The buffer is released in the finally block even if building the array throws.
                  buffer.release();
                }
              }
            }
        );
  }

  private void createSocialButton() {
    // The button is created once and kept for the life of this object.
    if (this.socialButton != null) {
      return;
    }

    final DinHunterAndroid mainActivity = mManagers.getMainActivity();

    this.socialButton = new ImageView(mainActivity);
    this.socialButton.setImageResource(R.drawable.img_controller_green);
    final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT
    );
    lp.setMargins(0, 0, 20, 0);
    lp.gravity = Gravity.TOP|Gravity.END;
    this.socialButton.setLayoutParams(lp);
    // Starts hidden until showSocialButton makes it visible.
    this.socialButton.setVisibility(View.GONE);

    // A tap is handed to native code on the render thread, not handled on the UI thread.
    this.socialButton.setOnClickListener(
        view -> mManagers.queueOnRenderThread(this::nativeOnSocialButtonPressed)
    );

    // Adds the button to the GL view's frame layout, placed at the top end with a 20-pixel end
    // margin.
    mainActivity.getGlViewFrameLayout().addView(this.socialButton);
  }

  private native void nativeOnUserInitiatedSignIn(boolean isSignedIn);

  private native void nativeOnSocialButtonPressed();

  private native void nativeOnAchievementsDataLoaded(AchievementData[] achievementsData);

  /**
   * Plain values read by native code: the resource index and the Play Games type and state codes.
   */
  public static final class AchievementData {
    public int achievementIdx;
    public int achievementType;
    public int achievementState;

    public AchievementData(int achievementIdx, int achievementType, int achievementState) {
      this.achievementIdx = achievementIdx;
      this.achievementType = achievementType;
      this.achievementState = achievementState;
    }
  }

}
