/*
 * Stand-in for Play Games Services v2 (a sign-in service), see PlayGames.
 */
package com.google.android.gms.games;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class SnapshotsClient {
    public static final int RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 3;

    private final PlayGames.Account account;

    SnapshotsClient(PlayGames.Account account) {
        this.account = account;
    }

    public static final class DataOrConflict<T> {
        private final T data;

        DataOrConflict(T data) {
            this.data = data;
        }

        public T getData() {
            return data;
        }

        public boolean isConflict() {
            // Always false in this stub, unlike Play Games, which reports a conflict when two
            // versions of a save differ.
            return false;
        }
    }

    /** Opens the snapshot; a missing one fails unless it is to be created. */
    public Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound, int conflictPolicy) {
        // The conflict policy is ignored here, unlike Play Games, which resolves conflicts by it.
        synchronized (account) {
            if (!account.signedIn) {
                return PlayGames.notSignedIn();
            }
            byte[] contents = account.snapshots.get(fileName);
            if (contents == null && !createIfNotFound) {
                return Tasks.forException(new IllegalStateException("Snapshot not found: " + fileName));
            }
            SnapshotMetadata metadata = account.snapshotsMetadata.get(fileName);
            if (metadata == null) {
                metadata = new SnapshotMetadata(fileName, "", 0);
            }
            return Tasks.forResult(new DataOrConflict<>(new Snapshot(metadata, contents != null ? contents : new byte[0])));
        }
    }

    /** Closes the snapshot without keeping any change made to its copy. */
    public Task<Void> discardAndClose(Snapshot snapshot) {
        synchronized (account) {
            return account.signedIn ? Tasks.forResult(null) : PlayGames.notSignedIn();
        }
    }

    /** Keeps the snapshot's contents and applies the metadata change. */
    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange metadataChange) {
        synchronized (account) {
            if (!account.signedIn) {
                return PlayGames.notSignedIn();
            }
            SnapshotMetadata metadata = snapshot.getMetadata().apply(metadataChange);
            account.snapshots.put(metadata.getUniqueName(), snapshot.getSnapshotContents().bytes());
            account.snapshotsMetadata.put(metadata.getUniqueName(), metadata);
            return Tasks.forResult(metadata);
        }
    }
}
