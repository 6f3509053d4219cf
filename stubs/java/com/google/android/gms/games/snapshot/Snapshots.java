// Stand-in for Google Play services' com.google.android.gms.games.snapshot.Snapshots: keeps saved
// games by name in memory with their modified time. A commit of a copy opened before another
// commit of the same name is kept as a conflict: opening that name then answers
// STATUS_SNAPSHOT_CONFLICT (the saved game and the oldest conflict) until resolveConflict
// saves the chosen one, once for each conflict.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Here the conflict id is just the file name, and commitAndClose returns nothing where Play
 * services gives a pending result. A copy conflicts when the saved game is no longer the very
 * object it was opened from. Open a name twice and commit the first copy; the second copy's commit
 * then becomes a conflict. Two copies of a name never saved conflict the same way.
 */
public final class Snapshots {

    public interface OpenSnapshotResult extends Result {
        Snapshot getSnapshot();
        Snapshot getConflictingSnapshot();
        String getConflictId();
    }

    private final Map<String, Snapshot> saved_ = new HashMap<String, Snapshot>();
    private final Map<String, LinkedList<Snapshot>> conflicts_ = new HashMap<String, LinkedList<Snapshot>>();

    public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient apiClient, String fileName, boolean createIfNotFound) {
        Snapshot saved = saved_.get(fileName);
        LinkedList<Snapshot> conflicts = conflicts_.get(fileName);
        if (conflicts != null && !conflicts.isEmpty())
            return result(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT, opened(fileName, saved), conflicts.getFirst(), fileName);
        if (saved == null && !createIfNotFound)
            return result(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND, null, null, null);
        return result(GamesStatusCodes.STATUS_OK, opened(fileName, saved), null, null);
    }

    public synchronized void commitAndClose(GoogleApiClient apiClient, Snapshot snapshot, SnapshotMetadataChange change) {
        Snapshot committed = new Snapshot(snapshot.name_, null,
                new SnapshotMetadata(change.description_, System.currentTimeMillis()),
                snapshot.getSnapshotContents().bytes_);
        if (snapshot.openedFrom_ == saved_.get(snapshot.name_)) {
            saved_.put(snapshot.name_, committed);
        } else {
            if (!conflicts_.containsKey(snapshot.name_))
                conflicts_.put(snapshot.name_, new LinkedList<Snapshot>());
            conflicts_.get(snapshot.name_).add(committed);
        }
    }

    public synchronized PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient apiClient, String conflictId, Snapshot snapshot) {
        conflicts_.get(conflictId).removeFirst();
        saved_.put(conflictId, new Snapshot(conflictId, null, snapshot.getMetadata(), snapshot.getSnapshotContents().bytes_));
        return open(apiClient, conflictId, true);
    }

    private static Snapshot opened(String name, Snapshot saved) {
        if (saved == null)
            return new Snapshot(name, null, new SnapshotMetadata(null, 0), new byte[0]);
        return new Snapshot(name, saved, saved.getMetadata(), saved.getSnapshotContents().bytes_.clone());
    }

    private static PendingResult<OpenSnapshotResult> result(final int statusCode, final Snapshot snapshot,
            final Snapshot conflictingSnapshot, final String conflictId) {
        return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult() {
            @Override
            public Status getStatus() {
                return new Status(statusCode);
            }

            @Override
            public Snapshot getSnapshot() {
                return snapshot;
            }

            @Override
            public Snapshot getConflictingSnapshot() {
                return conflictingSnapshot;
            }

            @Override
            public String getConflictId() {
                return conflictId;
            }
        });
    }
}
