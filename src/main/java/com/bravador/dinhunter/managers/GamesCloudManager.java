/*
 * Loads and saves one game snapshot through Play Games cloud saves and reports each result to
 * native code. A load or save asked for before sign-in is kept as a pending request and started by
 * onGooglePlayGamesUserSignedIn. Boolean flags, guarded by this object's lock, allow only one load
 * or save at a time. A save is refused until a load has finished, so local data does not overwrite
 * the cloud copy unread. Every outcome, success or a FailureCodes value, is queued to a native
 * callback on the render thread, except the immediate refusals in loadSavedGame and saveGame,
 * which call it directly.
 */
package com.bravador.dinhunter.managers;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.bravador.dinhunter.DinHunterAndroid;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Calendar;

public final class GamesCloudManager extends ManagerBase {

  /**
   * Source-only annotation for the int codes passed to onLoadSnapshotFailed and
   * onSaveSnapshotFailed.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface FailureCodes {
    int STATUS_OK = 0;
    int STATUS_INTERNAL_ERROR = 1;
    int STATUS_CLIENT_RECONNECT_REQUIRED = 2;
    int STATUS_NETWORK_ERROR_STALE_DATA = 3;
    int STATUS_NETWORK_ERROR_NO_DATA = 4;
    int STATUS_NETWORK_ERROR_OPERATION_DEFERRED = 5;
    int STATUS_NETWORK_ERROR_OPERATION_FAILED = 6;
    int STATUS_LICENSE_CHECK_FAILED = 7;
    int STATUS_APP_MISCONFIGURED = 8;
    int STATUS_GAME_NOT_FOUND = 9;
    int STATUS_SNAPSHOT_NOT_FOUND = 4000;
    int STATUS_SNAPSHOT_CREATION_FAILED = 4001;
    int STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE = 4002;
    int STATUS_SNAPSHOT_COMMIT_FAILED = 4003;
    int STATUS_SNAPSHOT_CONFLICT = 4004;
    int STATUS_SNAPSHOT_FOLDER_UNAVAILABLE = 4005;
    int STATUS_SNAPSHOT_CONFLICT_MISSING = 4006;
    int STATUS_INTERRUPTED = 14;
    int STATUS_TIMEOUT = 15;
  }

  private static final String TAG = GamesCloudManager.class.getSimpleName();

  private static final String DEFAULT_SAVE_NAME = "dinhunter_sd";

  /**
   * With a limit of 0, the first call has retryCount 0, and 0 >= 0 holds, so its first failure is
   * reported at once with no retry.
   */
  private static final int MAX_SNAPSHOT_SAVE_RETRIES = 0;
  private static final int MAX_SNAPSHOT_LOAD_RETRIES = 0;

  private boolean mSignedIn;
  /**
   * Set when a load starts and cleared when it reports a result; a second load is refused while it
   * is set.
   */
  private boolean mLoadingSavegame;
  /**
   * Set only by the load listeners, once a load ends after opening or reading; saveGame refuses to
   * save until then.
   */
  private boolean mInitialLoadFinished;
  /**
   * Cleared by each path that ends a save, so a path that forgot to clear it would block later
   * saves.
   */
  private boolean mSavingSaveGame;
  /**
   * A load asked for while signed out, started by processPendingRequests.
   */
  private boolean mPendingLoadRequested;

  private final String mCurrentSaveName;
  /**
   * Holds only the latest save made while signed out; each new one replaces the previous one.
   */
  private PendingSaveGame mPendingSaveGame;

  public GamesCloudManager(Managers managers) {
    super(managers);
    this.mCurrentSaveName = DEFAULT_SAVE_NAME;
  }

  public synchronized void loadSavedGame() {
    // A second load while one is running fails at once, calling native code on the caller's
    // thread.
    if (this.mLoadingSavegame) {
      onLoadSnapshotFailed(FailureCodes.STATUS_INTERNAL_ERROR);
      return;
    }

    if (this.mSignedIn) {
      Log.i(TAG, "loadSavedGame: Requesting save game snapshot immediately.");
      this.mLoadingSavegame = true;
      mManagers.runOnUiThread(() -> loadFromSnapshot(0));
    } else {
      Log.i(TAG, "loadSavedGame: Queued pending save game load request.");
      this.mPendingLoadRequested = true;
    }
  }

  public synchronized void saveGame(String saveGameContent, String description, int timePlayedSeconds) {
    // A save is refused while any load is pending or running, before a first load has finished, or
    // while another save runs.
    if (this.mPendingLoadRequested || this.mLoadingSavegame || !this.mInitialLoadFinished || this.mSavingSaveGame) {
      Log.e(TAG, "saveGame: Cannot save game yet, must try load it first!");
      onSaveSnapshotFailed(FailureCodes.STATUS_INTERNAL_ERROR);
      return;
    }

    if (this.mSignedIn) {
      Log.i(TAG, "saveGame: Requesting save game uploading immediately.");
      // Seconds become milliseconds as a long, so 90 becomes 90000 and large values do not
      // overflow int.
      final PendingSaveGame psg = new PendingSaveGame(saveGameContent, description, timePlayedSeconds * 1000L);
      this.mSavingSaveGame = true;
      mManagers.runOnUiThread(() -> saveSnapshot(psg, 0));
    } else {
      Log.i(TAG, "saveGame: Queued pending save game for further uploading...");
      this.mPendingSaveGame = new PendingSaveGame(saveGameContent, description, timePlayedSeconds * 1000L);
    }
  }

  /**
   * Marks the user signed in and starts whichever request was queued, never cancelling it.
   */
  public synchronized void onGooglePlayGamesUserSignedIn() {
    this.mSignedIn = true;
    processPendingRequests(false);
  }

  private synchronized void saveSnapshot(PendingSaveGame psg, int retryCount) {
    Log.i(TAG, String.format("saveSnapshot: Retry count: %d.", retryCount));

    final DinHunterAndroid mainActivity = mManagers.getMainActivity();
    if (mainActivity == null) {
      // The save ends here, so later saves are not refused.
      this.mSavingSaveGame = false;
      mManagers.queueOnRenderThread(() -> onSaveSnapshotFailed(FailureCodes.STATUS_INTERNAL_ERROR));
      return;
    }
    // get the playgames snapshots client
    final SnapshotsClient snapshotsClient = PlayGames.getSnapshotsClient(mainActivity);

    // open a snapshot
    snapshotsClient
        .open(
            mCurrentSaveName, true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED
        )
        .addOnFailureListener(e -> {
          // A failed open ends the save here (creation failed) unless the retry limit allows
          // another attempt.
          synchronized (this) {
            Log.e(TAG, "saveSnapshot: Error while opening/creating Snapshot.", e);
            if (retryCount >= MAX_SNAPSHOT_SAVE_RETRIES) {
              this.mSavingSaveGame = false;
              mManagers.queueOnRenderThread(
                  () -> onSaveSnapshotFailed(FailureCodes.STATUS_SNAPSHOT_CREATION_FAILED)
              );
            } else {
              // try again
              saveSnapshot(psg, retryCount + 1);
            }
          }
        })

        .continueWithTask(task -> {
          Snapshot snapshot = null;

          // A failed open or an unresolved conflict gives no snapshot, and the next step then gets
          // nothing to commit.
          SnapshotsClient.DataOrConflict<Snapshot> doc = task.isSuccessful() ? task.getResult() : null;
          if (doc != null) {
            snapshot = doc.getData();
          }

          if (snapshot == null) {
            return null;
          }

          // Encoded with the platform default charset, which matches the new String(contents) used
          // when loading.
          final byte[] data = psg.saveGameContent.getBytes();
          // The description gets the current date and time on a second line before being committed
          // with the play time.
          return writeSnapshotDataAndMeta(
              snapshotsClient, snapshot, data, null, psg.description + "\n" + Calendar.getInstance().getTime(),
              psg.timePlayedMs
          );
        })

        .addOnCompleteListener(task -> {
          // check to ensure that it finished successfully
          synchronized (this) {
            // Returns when the save has already been ended, for example by the open-failure
            // listener, so one failure is not reported twice.
            if (!this.mSavingSaveGame) {
              return;
            }

            // Without metadata, the commit is treated as failed and reported as a commit failure.
            SnapshotMetadata meta = task.isSuccessful() ? task.getResult() : null;
            if (meta != null) {
              this.mSavingSaveGame = false;
              mManagers.queueOnRenderThread(this::onSnapshotSaved);
            } else {
              if (retryCount >= MAX_SNAPSHOT_SAVE_RETRIES) {
                this.mSavingSaveGame = false;
                mManagers.queueOnRenderThread(
                    () -> onSaveSnapshotFailed(FailureCodes.STATUS_SNAPSHOT_COMMIT_FAILED)
                );
              } else {
                saveSnapshot(psg, retryCount + 1);
              }
            }
          }
        });
  }

  /**
   * Tries to load the saved game from a snapshot. If not successful a retry is done if possible.
   *
   * @param retryCount the number for retries
   */
  private synchronized void loadFromSnapshot(final int retryCount) {
    // Every exit clears mLoadingSavegame, so a later loadSavedGame is not refused.
    Log.i(TAG, String.format("loadFromSnapshot: Retry count: %d.", retryCount));

    // get the playgames snapshots client
    final DinHunterAndroid mainActivity = mManagers.getMainActivity();
    if (mainActivity == null) {
      // The load ends here, so later loads are not refused.
      this.mLoadingSavegame = false;
      mManagers.queueOnRenderThread(() -> onLoadSnapshotFailed(FailureCodes.STATUS_INTERNAL_ERROR));
      return;
    }
    final SnapshotsClient snapshotsClient = PlayGames.getSnapshotsClient(mainActivity);
    // open a snapshot
    snapshotsClient
        .open(
            this.mCurrentSaveName,
            false,
            SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED
        )

        .addOnFailureListener(e -> {
          // Open is asked not to create the snapshot. Any failure to open still counts as the
          // initial load being finished, so saving is allowed afterwards.
          synchronized (this) {
            Log.e(TAG, "loadFromSnapshot: Error while opening Snapshot.", e);
            if (retryCount >= MAX_SNAPSHOT_LOAD_RETRIES) {
              this.mInitialLoadFinished = true;
              this.mLoadingSavegame = false;
              mManagers.queueOnRenderThread(
                  () -> onLoadSnapshotFailed(FailureCodes.STATUS_SNAPSHOT_NOT_FOUND)
              );
            } else {
              // try again
              loadFromSnapshot(retryCount + 1);
            }
          }
        })

        .continueWith(task -> {
          // A failed open or a conflict without data yields null, which the complete listener
          // reports as unavailable contents.
          final SnapshotsClient.DataOrConflict<Snapshot> doc = task.isSuccessful() ? task.getResult() : null;
          Snapshot snapshot = (doc != null) ? doc.getData() : null;

          if (snapshot == null) {
            return null;
          }

          try {
            // Exceptions while reading are logged and turned into null instead of failing the
            // task.
            return snapshot.getSnapshotContents().readFully();
          } catch (Exception e) {
            Log.e(TAG, "loadFromSnapshot: Error while reading Snapshot.", e);
          } finally {
            // Only read, so it is closed without a commit.
            snapshotsClient.discardAndClose(snapshot);
          }

          return null;
        })

        .addOnCompleteListener(task -> {
          synchronized (this) {
            // Returns when the failure listener has already ended this load, so one failure is not
            // reported twice.
            if (!this.mLoadingSavegame) {
              return;
            }

            // Set before checking contents, so even an empty or unreadable snapshot lets saves go
            // ahead.
            this.mInitialLoadFinished = true;

            final byte[] contents = (task.isSuccessful()) ? task.getResult() : null;
            if (contents != null) {
              // success
              final String fileContent = new String(contents);
              this.mLoadingSavegame = false;
              mManagers.queueOnRenderThread(() -> onSnapshotLoaded(fileContent));
            } else {
              if (retryCount >= MAX_SNAPSHOT_LOAD_RETRIES) {
                this.mLoadingSavegame = false;
                mManagers.queueOnRenderThread(
                    () -> onLoadSnapshotFailed(FailureCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE)
                );
              } else {
                // try again
                loadFromSnapshot(retryCount + 1);
              }
            }
          }
        });
  }

  /**
   * Writes the bytes, builds the metadata change and commits; the returned task gives the
   * committed metadata.
   */
  private Task<SnapshotMetadata> writeSnapshotDataAndMeta(
      SnapshotsClient snapshotsClient, Snapshot snapshot, byte[] data, Bitmap coverImage, String desc, long playedTimeMs
  ) {
    // Set the data payload for the snapshot.
    snapshot.getSnapshotContents().writeBytes(data);

    // Create the change operation.
    final SnapshotMetadataChange.Builder builder = new SnapshotMetadataChange.Builder()
        .setDescription(desc);

    // A null cover image or a play time of zero or less leaves that field out of the change.
    if (coverImage != null) {
      builder.setCoverImage(coverImage);
    }

    if (playedTimeMs > 0) {
      builder.setPlayedTimeMillis(playedTimeMs);
    }

    final SnapshotMetadataChange metadataChange = builder.build();

    // Commit also closes the snapshot, so it must not be used after this call.
    return snapshotsClient.commitAndClose(snapshot, metadataChange);
  }

  /**
   * A pending load is served before a pending save; because of else-if, only one of them starts
   * per call.
   */
  private void processPendingRequests(boolean cancelled) {
    if (this.mPendingLoadRequested) {
      this.mPendingLoadRequested = false;
      if (cancelled) {
        // When cancelled, each queued request is dropped and reported as needing a reconnect.
        mManagers.queueOnRenderThread(() -> onLoadSnapshotFailed(FailureCodes.STATUS_CLIENT_RECONNECT_REQUIRED));
      } else {
        Log.i(TAG, "processPendingRequests: Pending load requested, trying to get savegame data");
        this.mLoadingSavegame = true;
        loadFromSnapshot(0);
      }
    } else if (this.mPendingSaveGame != null) {
      if (cancelled) {
        this.mPendingSaveGame = null;
        mManagers.queueOnRenderThread(() -> onSaveSnapshotFailed(FailureCodes.STATUS_CLIENT_RECONNECT_REQUIRED));
      } else {
        Log.i(TAG, "processPendingRequests: Pending save requested, trying to get savegame data");
        final PendingSaveGame psg = this.mPendingSaveGame;
        this.mPendingSaveGame = null;
        // The flag is set before starting, as saveGame does, so a concurrent saveGame is refused.
        this.mSavingSaveGame = true;
        saveSnapshot(psg, 0);
      }
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Native callbacks
  ///////////////////////////////////////////////////////////////////////////

  public native void onSnapshotLoaded(String contents);

  /**
   * Called with one FailureCodes value, such as STATUS_SNAPSHOT_NOT_FOUND after a failed open.
   */
  public native void onLoadSnapshotFailed(@FailureCodes int failureCode);

  public native void onSnapshotSaved();

  public native void onSaveSnapshotFailed(@FailureCodes int failureCode);

  /**
   * Immutable copy of one save request, with play time already in milliseconds.
   */
  private static final class PendingSaveGame {
    public final String saveGameContent;
    public final String description;
    public final long timePlayedMs;

    public PendingSaveGame(String saveGameContent, String description, long timePlayedMs) {
      this.saveGameContent = saveGameContent;
      this.description = description;
      this.timePlayedMs = timePlayedMs;
    }
  }

}
