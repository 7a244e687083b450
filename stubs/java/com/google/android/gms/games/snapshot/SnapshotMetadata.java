/*
 * Stand-in for Play Games Services v2 (a sign-in service), see PlayGames.
 */
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadata {
    private final String uniqueName;
    private final String description;
    private final long playedTime;

    public SnapshotMetadata(String uniqueName, String description, long playedTime) {
        this.uniqueName = uniqueName;
        this.description = description;
        this.playedTime = playedTime;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public String getDescription() {
        return description;
    }

    public long getPlayedTime() {
        return playedTime;
    }

    public SnapshotMetadata apply(SnapshotMetadataChange change) {
        // Any cover image in the change is dropped, so it is never kept.
        return new SnapshotMetadata(uniqueName,
                change.description != null ? change.description : description,
                change.playedTimeMillis != null ? change.playedTimeMillis : playedTime);
    }
}
