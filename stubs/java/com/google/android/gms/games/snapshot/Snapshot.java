// Stand-in for Google Play services' com.google.android.gms.games.snapshot.Snapshot: an opened
// copy of a saved game, which remembers the saved version it was opened from.
package com.google.android.gms.games.snapshot;

public final class Snapshot {

    final String name_;
    final Snapshot openedFrom_;
    private final SnapshotMetadata metadata_;
    private final SnapshotContents contents_;

    Snapshot(String name, Snapshot openedFrom, SnapshotMetadata metadata, byte[] bytes) {
        name_ = name;
        openedFrom_ = openedFrom;
        metadata_ = metadata;
        contents_ = new SnapshotContents(bytes);
    }

    public SnapshotMetadata getMetadata() {
        return metadata_;
    }

    public SnapshotContents getSnapshotContents() {
        return contents_;
    }
}
