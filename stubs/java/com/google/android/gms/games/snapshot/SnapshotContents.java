// Stand-in for Google Play services' com.google.android.gms.games.snapshot.SnapshotContents: the
// bytes of an open snapshot.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public final class SnapshotContents {

    byte[] bytes_;

    SnapshotContents(byte[] bytes) {
        bytes_ = bytes;
    }

    public boolean writeBytes(byte[] content) {
        bytes_ = content.clone();
        return true;
    }

    public byte[] readFully() throws IOException {
        return bytes_.clone();
    }
}
