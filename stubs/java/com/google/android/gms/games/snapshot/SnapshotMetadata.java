// Stand-in for Google Play services' com.google.android.gms.games.snapshot.SnapshotMetadata: the
// description and the time of the last commit.
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadata {

    final String description_;
    final long lastModifiedTimestamp_;

    SnapshotMetadata(String description, long lastModifiedTimestamp) {
        description_ = description;
        lastModifiedTimestamp_ = lastModifiedTimestamp;
    }

    public long getLastModifiedTimestamp() {
        return lastModifiedTimestamp_;
    }
}
