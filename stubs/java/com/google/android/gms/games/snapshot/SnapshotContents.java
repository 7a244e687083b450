/*
 * Stand-in for Play Games Services v2 (a sign-in service), see PlayGames.
 */
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public final class SnapshotContents {
    private byte[] contents;

    SnapshotContents(byte[] contents) {
        this.contents = contents.clone();
    }

    public byte[] readFully() throws IOException {
        return contents.clone();
    }

    public boolean writeBytes(byte[] content) {
        contents = content.clone();
        // Always true here, unlike Play Games, which returns false when the write fails.
        return true;
    }

    public byte[] bytes() {
        return contents.clone();
    }
}
