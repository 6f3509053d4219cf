// Stand-in for Google Play services' com.google.android.gms.games.snapshot.SnapshotMetadataChange:
// the description a commit sets.
package com.google.android.gms.games.snapshot;

/**
 * Only a description here; Play services can also change the cover image and played time.
 */
public final class SnapshotMetadataChange {

    final String description_;

    private SnapshotMetadataChange(String description) {
        description_ = description;
    }

    public static final class Builder {
        private String description_ = null;

        public Builder setDescription(String description) {
            description_ = description;
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange(description_);
        }
    }
}
