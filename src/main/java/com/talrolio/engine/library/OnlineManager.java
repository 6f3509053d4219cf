/*
 * Connects the native game engine to one of two online back ends, Amazon GameCircle or Google Play
 * Games services. start() picks the back end and records it in onlineServiceType_, and the other
 * methods check that field before acting. Leaderboard reads run asynchronously and report to
 * native code through nativeLeaderboardAddEntry, called once per row, then
 * nativeLeaderboardFinished with the caller's requestID. Cloud loads report through one of the two
 * nativeLoadFromCloud callbacks on the render thread. Google snapshots are opened in an AsyncTask
 * and conflicts are resolved in processSnapshotOpenResult, while GameCircle saves go through the
 * Whispersync developer string "gameData". Google screens requested while signed out are
 * remembered and reopened by onSignInSucceeded.
 */
package com.talrolio.engine.library;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AmazonGames;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.leaderboards.GetScoresResponse;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.leaderboards.Score;
import com.amazon.ags.api.overlay.PopUpLocation;
import com.amazon.ags.api.player.RequestPlayerResponse;
import com.amazon.ags.api.whispersync.GameDataMap;
import com.amazon.ags.api.whispersync.WhispersyncEventListener;
import com.amazon.ags.api.whispersync.model.SyncableDeveloperString;
import com.amazon.ags.constants.LeaderboardFilter;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

import java.io.IOException;
import java.util.EnumSet;

/** Handle features that require being online.
 *
 */
public class OnlineManager implements GameHelper.GameHelperListener {

    private static final String TAG = "onlineManager";

    public static final int MAINSAVE_APPSTATE_KEY = 0;

    /**
     * Static, so every instance shares the activity passed to the most recent constructor. All
     * thread hops here go through its runOnUiThread and runOnRenderThread.
     */
    private static libActivity activity_ = null;
    private OnlineManager onlineManager_ = null;
    /**
     * Set to true only when a service becomes usable: in GameCircle's onServiceReady, or in
     * start() once Google Play services report SUCCESS. The constructor is the only place that
     * sets it to false.
     */
    private boolean leaderboardsAchievementsActive_;

    /**
     * Request codes passed to startActivityForResult for the three Google screens and matched
     * again in onActivityResult. GOOGLE_REQUEST_NONE means no screen is waiting to be reopened
     * after sign-in.
     */
    public static final int GOOGLE_REQUEST_NONE = 0;
    public static final int GOOGLE_REQUEST_LEADERBOARD = 1;
    public static final int GOOGLE_REQUEST_ACHIEVEMENTS = 2;
    public static final int GOOGLE_REQUEST_ALL_LEADERBOARDS = 3;

    public enum OnlineServiceType {
        ONLINE_SERVICE_NONE,
        ONLINE_SERVICE_GAMECIRCLE,
        ONLINE_SERVICE_GOOGLE
    }

    /**
     * Starts as NONE. onServiceReady switches it to GAMECIRCLE and start() switches it to GOOGLE,
     * and nothing here sets it back. While it is NONE, isSignedIn returns true, loadFromCloud
     * returns false and the service calls do nothing.
     */
    OnlineServiceType onlineServiceType_;


    /**
     * Assigned in the same callback that sets the type to GAMECIRCLE, so the GameCircle branches
     * can use it without a null check.
     */
    private AmazonGames amazonGames_ = null;
    /**
     * Empty until the GameCircle local-player request completes without error. Until then no
     * leaderboard row is flagged as the signed-in user.
     */
    private String amazonPlayerID_ = null;
    private GameDataMap amazonGameDataMap_ = null;
    /**
     * Set by the Whispersync listener when new cloud data arrives or an upload conflict is
     * resolved in favour of the cloud. Cleared by start() and by the GameCircle branch of
     * loadFromCloud, which loads only while this flag is set.
     */
    private boolean externalCloudChanges_ = false;
    private boolean cloudConflictDetected_ = false;

    /**
     * Created in the constructor whichever provider is later chosen, so setSignInMessages and
     * onActivityResult can use it without a null check.
     */
    protected GameHelper googleHelper_ = null;
    /**
     * Set on each Google sign-in success, or to "" when no current player is available, which
     * stops any leaderboard row from matching.
     */
    private String googlePlayerID_ = null;

    /**
     * Holds the screen to open once a user-initiated sign-in succeeds. googleRequestString_
     * carries the leaderboard id and is read only for GOOGLE_REQUEST_LEADERBOARD.
     */
    private int googleRequestAfterSignIn_ = GOOGLE_REQUEST_NONE;
    private String googleRequestString_;


    public OnlineManager(Context context, libActivity mainActivity) {
        activity_ = mainActivity;
        onlineManager_ = this;
        leaderboardsAchievementsActive_ = false;
        onlineServiceType_ = OnlineServiceType.ONLINE_SERVICE_NONE;

        // Create the Google API Client with access to the Play Game services
        googleHelper_ = new GameHelper(activity_, GameHelper.CLIENT_GAMES | GameHelper.CLIENT_SNAPSHOT);

        googleHelper_.enableDebugLog(true);
        // Passing this as the GameHelperListener routes sign-in results to onSignInSucceeded and
        // onSignInFailed below.
        googleHelper_.setup(this);
    }

    /**
     * Initialises GameCircle on the UI thread with achievements, leaderboards and Whispersync.
     * Nothing switches to GameCircle until onServiceReady fires, so a service that never becomes
     * ready leaves the manager in its previous state.
     */
    void amazonSignIn() {
        activity_.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                Log.i(TAG, "Requesting AGS services");
                //Initialize the AmazonGamesClient.
                final EnumSet<AmazonGamesFeature> myGameFeatures = EnumSet
                        .of(  AmazonGamesFeature.Achievements
                            , AmazonGamesFeature.Leaderboards
                            , AmazonGamesFeature.Whispersync
                                );

                // onServiceNotReady only logs the reason, so the type stays unchanged and no
                // GameCircle call is made afterwards.
                AmazonGamesCallback callback = new AmazonGamesCallback() {
                    @Override
                    public void onServiceNotReady(AmazonGamesStatus status) {
                        // services are not ready.
                        switch (status) {
                            case CANNOT_BIND:
                                Log.i(TAG, "AGS: cannot bind. Network unavailable");
                                break;
                            case CANNOT_AUTHORIZE:
                                Log.i(TAG, "AGS: cannot authorize");
                                break;
                            case NOT_AUTHORIZED:
                                Log.i(TAG, "AGS: device not registered with account");
                                break;
                            case NOT_AUTHENTICATED:
                                Log.i(TAG, "AGS: disable Amazon Game Services in UI");
                                break;
                        }
                    }
                    @Override
                    public void onServiceReady(AmazonGamesClient amazonGamesClient) {
                        Log.i(TAG, "AGS: service ready");
                        // services are ready.
                        amazonGames_ = amazonGamesClient;
                        amazonGames_.setPopUpLocation(PopUpLocation.TOP_CENTER);
                        leaderboardsAchievementsActive_ = true;
                        onlineServiceType_ = OnlineServiceType.ONLINE_SERVICE_GAMECIRCLE;
                        amazonGameDataMap_ = AmazonGamesClient.getWhispersyncClient().getGameData();


                        // Both listener methods settle a conflict the same way: the cloud value
                        // overwrites the local "gameData" string, the conflict is marked resolved,
                        // and the flag is raised so the engine reloads.
                        AmazonGamesClient.getWhispersyncClient().setWhispersyncEventListener(new WhispersyncEventListener() {

                            @Override
                            public void onDataUploadedToCloud() {
                                Log.i(TAG, "GAMECIRCLE OnDataUploadedToCloud");
                                // A conflict found after an upload means the local save lost.
                                // Setting externalCloudChanges_ makes anyExternalCloudChanges
                                // report true and lets the next loadFromCloud hand the cloud value
                                // to the engine.
                                SyncableDeveloperString gameDataSyncable = amazonGameDataMap_.getDeveloperString("gameData");
                                // check for conflict
                                if (gameDataSyncable.inConflict()) {
                                    Log.i(TAG, "GAMECIRCLE in conflict");
                                    // use the cloud value as local value
                                    gameDataSyncable.setValue(gameDataSyncable.getCloudValue());
                                    gameDataSyncable.markAsResolved();
                                    cloudConflictDetected_ = true;
                                    externalCloudChanges_ = true;
                                }

                                // synchronize to the cloud any changed data
                                AmazonGamesClient.getWhispersyncClient().synchronize();
                            }

                            @Override
                            public void onNewCloudData() {

                                Log.i(TAG, "GAMECIRCLE New cloud data");

                                // Unlike the upload case, the reload flag is set below even
                                // without a conflict, so any new cloud data is delivered on the
                                // next loadFromCloud.
                                SyncableDeveloperString gameDataSyncable = amazonGameDataMap_.getDeveloperString("gameData");
                                // check for conflict
                                if (gameDataSyncable.inConflict()) {
                                    Log.i(TAG, "GAMECIRCLE in conflict");
                                    // use the cloud value as local value
                                    gameDataSyncable.setValue(gameDataSyncable.getCloudValue());
                                    gameDataSyncable.markAsResolved();
                                    cloudConflictDetected_ = true;
                                }

                                // flag that newer cloud data is available to load
                                externalCloudChanges_ = true;
                            }
                        });

                        // Reuses the shared sign-in hook. Its GameCircle branch starts the
                        // asynchronous local-player lookup.
                        onSignInSucceeded();
                    }
                };

                AmazonGamesClient.initialize(activity_, callback, myGameFeatures);

                AmazonGamesClient.getWhispersyncClient().synchronize();


            }
        });
    }


    /**
     * True only for GameCircle while unread cloud data is pending, and always false for Google.
     * This call does not clear the flag; the GameCircle branch of loadFromCloud does.
     */
    public boolean anyExternalCloudChanges() {
        if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GAMECIRCLE
                && externalCloudChanges_) {
                Log.i(TAG, "GAMECIRCLE: there are external changes");
            return true;
        }
        else
            return false;
    }

    public boolean areLeaderboardsAchievementsSupported() {
        return leaderboardsAchievementsActive_;
    }

    public void askUserToAcceptProviderTerms() {

    }

    /**
     * Only the Google helper is stopped. GameCircle gets no teardown here.
     */
    public void close()  {
        if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GOOGLE) {
            googleHelper_.onStop();
        }
    }

    /**
     * Returns the same strings that start() accepts, or the literal text "null" when no service is
     * active.
     */
    public String getCurrentLeaderboardsAchievementsProvider() {
        if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GAMECIRCLE)
            return "gamecircle";
        if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GOOGLE)
            return "google";
        return "null";
    }

    /**
     * Returns a name only for a signed-in Google user. GameCircle and an absent current player
     * both yield "".
     */
    public String getSignedInUsername() {

        if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GOOGLE
                && googleHelper_.isSignedIn()
            ) {
            if (Games.Players.getCurrentPlayer(googleHelper_.getApiClient()) != null)
                return Games.Players.getCurrentPlayer(googleHelper_.getApiClient()).getDisplayName();
        }

        return "";
    }

    //--------------------------
    //------ Leaderboard stuff
    //---------------------------------------------

    ResultCallback<Leaderboards.LoadScoresResult> googleGetScoresLoadedResultCallback(final int requestID) {
        // Builds the callback shared by both Google score queries and captures requestID so native
        // code can tie rows to the query. A non-OK status gives nativeLeaderboardFinished(false).
        // Zero rows gives nativeLeaderboardFinished(true). Otherwise there is one
        // nativeLeaderboardAddEntry per row, then nativeLeaderboardFinished(true).
        return new ResultCallback<Leaderboards.LoadScoresResult>() {
            @Override
            public void onResult(final Leaderboards.LoadScoresResult loadScoresResult) {
                if (loadScoresResult.getStatus().getStatusCode() != GamesStatusCodes.STATUS_OK) {
                    nativeLeaderboardFinished(false, requestID);
                }
                else {
                    if (loadScoresResult.getScores().getCount() == 0) {
                        nativeLeaderboardFinished(true, requestID);
                    }
                    else {
                        for (int ii = 0; ii<loadScoresResult.getScores().getCount(); ++ii) {
                            LeaderboardScore leaderboardScore = loadScoresResult.getScores().get(ii);
                            String scoreHolderDisplayName = leaderboardScore.getScoreHolderDisplayName();
                            // The long raw score and rank are narrowed to int, so values outside
                            // the int range wrap.
                            int score = (int) leaderboardScore.getRawScore();
                            int scorePosition = (int) leaderboardScore.getRank();
                            // A row is flagged as the user's only when googlePlayerID_ is
                            // non-empty and equal to the row holder's id. Before sign-in has
                            // recorded an id, no row is flagged.
                            boolean isLoggedInUser = false;
                            com.google.android.gms.games.Player player = leaderboardScore.getScoreHolder();
                            if (player != null) {
                                if (player.getPlayerId() != null) {
                                    if (googlePlayerID_ != null && googlePlayerID_.length() > 0) {
                                        if (player.getPlayerId().compareTo(googlePlayerID_) == 0) {
                                            isLoggedInUser = true;
                                        }
                                    }
                                }
                            }
                            nativeLeaderboardAddEntry(scorePosition,
                                    scoreHolderDisplayName,
                                    score,
                                    isLoggedInUser,
                                    requestID);
                        }
                        nativeLeaderboardFinished(true, requestID);
                    }
                }
            }
        };
    }



    /**
     * Called once per row, always before the nativeLeaderboardFinished call for the same
     * requestID.
     */
    public native static void nativeLeaderboardAddEntry(int rank
            , String userDisplayName
            , int score
            , boolean isLoggedInUser
            , int requestID);

    public native static void nativeLeaderboardFinished(boolean success, int requestID);

    /**
     * Always true, so callers never need askUserToAcceptProviderTerms for either provider.
     */
    public boolean hasUserAcceptedProviderTerms() {
        return true;
    }


    /**
     * Uses the active network only. The result is false when there is no active network or it is
     * not connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) activity_.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.  isConnected();
    }

    /**
     * Only Google tracks a sign-in state here. GameCircle, and no service at all, report true.
     */
    public boolean isSignedIn() {

        if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GOOGLE)
            return googleHelper_.isSignedIn();

        return true;
    }

    /**
     * Returns true when a load has been scheduled and exactly one native load callback will
     * follow. Returns false when there is nothing to do: Google signed out, GameCircle without
     * pending cloud changes, or no service. The snapshot argument is the Google snapshot name.
     */
    public boolean loadFromCloud(final String snapshot) {

        if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GOOGLE
                && googleHelper_.isSignedIn()) {

        // The AsyncTask is created and executed on the UI thread, as AsyncTask requires, while the
        // blocking open runs in doInBackground.
        activity_.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                Log.i(TAG, "OnlineManager load from cloud");

                AsyncTask<Void, Void, Snapshots.OpenSnapshotResult> openTask
                        = new AsyncTask<Void, Void, Snapshots.OpenSnapshotResult>() {

                    @Override
                    protected Snapshots.OpenSnapshotResult doInBackground(Void... params) {

                        // OPEN THE SNAPSHOT.
                            Snapshots.OpenSnapshotResult result;
                            try {
                                // With creation disabled, a missing save comes back as
                                // STATUS_SNAPSHOT_NOT_FOUND. processSnapshotOpenResult turns that
                                // into null, which leads to the no-data callback below.
                                final boolean CREATE_IF_NOT_FOUND = false;
                                result = Games.Snapshots.open(googleHelper_.getApiClient(),
                                        snapshot, CREATE_IF_NOT_FOUND).await();
                        } catch (Exception ex) {
                            // A null result makes processSnapshotOpenResult return null, so an
                            // exception also ends in the no-data callback.
                            result = null;
                            Log.i(TAG, "Exception trying to open snapshot");
                        }
                        return result;
                    }

                    @Override
                    protected void onPostExecute(final Snapshots.OpenSnapshotResult result) {
                        // Called on the UI thread; hand the result over to the render thread.
                        activity_.runOnRenderThread(new Runnable() {
                            @Override
                            public void run() {
                                // process result
                                Snapshot opened = processSnapshotOpenResult(result, 0);
                                // processSnapshotOpenResult may block on conflict resolution, and
                                // here that happens on the render thread. Contents can be null for
                                // STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE, hence the second check.
                                if (opened != null && opened.getSnapshotContents() != null) {

                                    byte[] data = null;

                                    try {
                                        data = opened.getSnapshotContents().readFully();
                                        Log.i(TAG, "Cloud data read success");
                                        // Returning here skips the no-data callback below, so each
                                        // load produces exactly one callback.
                                        nativeLoadFromCloudWithDataCallback(true, data);
                                        return;
                                    } catch (IOException e) {
                                        Log.e(TAG, "Error while reading Snapshot.", e);
                                    }
                                } else {
                                    Log.i(TAG, "loadFromCloud no snapshot toRead");
                                }

                                //----- we cant tell the difference between 'no save'
                                // and 'read error' with the above
                                nativeLoadFromCloudNoDataCallback(false);
                            }
                        });
                    }
                };

                // Execute the async task
                openTask.execute();
            }
        });
            // True means the load was scheduled, not that data exists. The outcome arrives later
            // through the native callbacks.
            return true;
        }

        if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GAMECIRCLE
                && externalCloudChanges_ == true) {

            // Cleared before reading, so cloud data that arrives after this point sets the flag
            // again for the next load.
            externalCloudChanges_ = false;

            Log.i(TAG, "GAMECIRCLE: loading data");

            SyncableDeveloperString gameDataSyncable = amazonGameDataMap_.getDeveloperString("gameData");
            // An unset string reports no data with success true, unlike the Google path, which
            // reports false.
            if (gameDataSyncable.isSet()) {
                Log.i(TAG, "GAMECIRCLE: loading data - string exists of length" + gameDataSyncable.getValue().length());

                // String.getBytes uses the platform default charset, which is UTF-8 on Android,
                // matching the getBytes used when Google saves are written.
                final byte[] data = gameDataSyncable.getValue().getBytes();
                // Delivered on the render thread, like the Google path, so native code receives
                // load callbacks on one thread.
                activity_.runOnRenderThread(new Runnable() {
                    @Override
                    public void run() {
                        nativeLoadFromCloudWithDataCallback(true, data);
                    }
                });
            }
            else {
                activity_.runOnRenderThread(new Runnable() {
                    @Override
                    public void run() {
                        nativeLoadFromCloudNoDataCallback(true);

                        }
                    });

            }
            return true;
        }

        return false;
    }

    public native static void nativeLoadFromCloudNoDataCallback(boolean success);
    public native static void nativeLoadFromCloudWithDataCallback(boolean success, byte[] data);

    // Call activity result back from Google API Client while showing UI
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {

        // Under Google, results from the three game screens are handled here rather than by the
        // helper, and only RESULT_RECONNECT_REQUIRED acts: it disconnects so the client can
        // reconnect later. All other request codes, and every code under GameCircle or no service,
        // go to googleHelper_.
        if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GOOGLE
                && (requestCode == GOOGLE_REQUEST_ALL_LEADERBOARDS
                    || requestCode == GOOGLE_REQUEST_LEADERBOARD
                    || requestCode == GOOGLE_REQUEST_ACHIEVEMENTS)) {
            if (googleHelper_.getApiClient() != null
                && resultCode == com.google.android.gms.games.GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                // Force disconnect to silently reconnect later
                googleHelper_.getApiClient().disconnect();
            }
        } else {
            googleHelper_.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Nothing is done on failure, so googleRequestAfterSignIn_ stays set until signIn() clears it
     * or a later success reopens that screen.
     */
    @Override
    public void onSignInFailed() {

    }

    @Override
    public void onSignInSucceeded() {

        // Replays the screen the user asked for before signing in, once.
        if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GOOGLE
                && googleHelper_.isSignedIn()) {

            // The current player can be null. googlePlayerID_ then becomes "", which prevents
            // leaderboard rows from being flagged as the user's.
            Player me = Games.Players.getCurrentPlayer(googleHelper_.getApiClient());
            if (me != null)
            {
                googlePlayerID_ = me.getPlayerId();
            }
            else
            {
                googlePlayerID_ = "";
            }
            if (googleRequestAfterSignIn_ == GOOGLE_REQUEST_ALL_LEADERBOARDS) {
                activity_.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(googleHelper_.getApiClient()),
                        GOOGLE_REQUEST_ALL_LEADERBOARDS);
            }
            else if (googleRequestAfterSignIn_ == GOOGLE_REQUEST_LEADERBOARD) {
                activity_.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(googleHelper_.getApiClient()
                                ,googleRequestString_)
                        , GOOGLE_REQUEST_LEADERBOARD);
            }
            else if (googleRequestAfterSignIn_ == GOOGLE_REQUEST_ACHIEVEMENTS) {
                activity_.startActivityForResult(Games.Achievements.getAchievementsIntent(googleHelper_.getApiClient()),
                        GOOGLE_REQUEST_ACHIEVEMENTS);
            }
            // Reset whether or not a request was pending, so a later sign-in does not open the
            // same screen again.
            googleRequestAfterSignIn_ = GOOGLE_REQUEST_NONE;
        }
        else if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GAMECIRCLE) {

            // Retrieve the current player
            amazonPlayerID_ = "";
            // Asynchronous, so amazonPlayerID_ stays "" until the reply arrives, and stays "" on
            // error. Leaderboards fetched before then flag no row as the user's.
            AmazonGamesClient.getInstance().getPlayerClient().getLocalPlayer().setCallback(new AGResponseCallback<RequestPlayerResponse>() {
                public void onComplete(final RequestPlayerResponse result) {
                    if (!result.isError()) {
                        amazonPlayerID_ = result.getPlayer().getPlayerId();
                    }
                }
            });
        }
    }

    /**
     * Pushes pending Whispersync writes when the game pauses. Google needs nothing here.
     */
    public void pause() {
        if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GAMECIRCLE)
            AmazonGamesClient.getWhispersyncClient().flush();
    }

    /**
     * For Google the popup position changes only while the client is connected. For GameCircle it
     * always changes, because amazonGames_ is set whenever that type is active.
     */
    public  void preferAchievementNotificationsAtBottom() {
        if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GOOGLE
               && googleHelper_.getApiClient() != null
            && googleHelper_.getApiClient().isConnected()) {
            Games.setGravityForPopups(googleHelper_.getApiClient(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        }
        else if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GAMECIRCLE) {
            amazonGames_.setPopUpLocation(PopUpLocation.BOTTOM_CENTER);
        }
    }

    public  void preferAchievementNotificationsAtTop() {
        if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GOOGLE
                && googleHelper_.getApiClient() != null
                && googleHelper_.getApiClient().isConnected()) {
            Games.setGravityForPopups(googleHelper_.getApiClient(), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        }
        else if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GAMECIRCLE) {
            amazonGames_.setPopUpLocation(PopUpLocation.TOP_CENTER);
        }
    }

    /**
     * Maps an open result to a usable snapshot or null, and blocks on await while resolving a
     * conflict. Null comes from a null result, not-found, an unhandled status, an exception, or
     * conflicts still unresolved after the retry limit.
     */
    Snapshot processSnapshotOpenResult(Snapshots.OpenSnapshotResult result, int retryCount) {

        Snapshot snapshot = null;
        if (result == null)
        {
            return snapshot;
        }
        else {

            // Callers pass 0, so the first call counts 1. Trace for repeated conflicts: call 1
            // resolves and recurses, call 2 resolves and recurses, and call 3 resolves once more
            // but, at a count of 3, logs and returns null. That makes at most three
            // resolveConflict calls.
            retryCount++;

            int status = result.getStatus().getStatusCode();

            Log.i(TAG, "Snapshot open Result status: " + status);

            if (status == GamesStatusCodes.STATUS_OK) {
                snapshot = result.getSnapshot();
            } else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE) {
                // The snapshot is still returned without its contents. loadFromCloud guards on
                // getSnapshotContents() being non-null.
                snapshot = result.getSnapshot();
            } else if (status == GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND) {
                // Snapshot not found; not an error here.
                Log.i(TAG, "Snapshot not found");
                snapshot = null;

            } else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {

                try {
                    Snapshot snapshot_main = result.getSnapshot();
                    Snapshot snapshot_conflict = result.getConflictingSnapshot();

                    // Resolve the conflict by selecting the most recently modified snapshot,
                    // then try again.

                    long saveDateMain = snapshot_main.getMetadata().getLastModifiedTimestamp();
                    long saveDateConflict = snapshot_conflict.getMetadata().getLastModifiedTimestamp();

                    Snapshot snapshot_chosen = snapshot_main;
                    // The newer snapshot wins and a tie keeps the main one. For example, main 1000
                    // and conflicting 2000 chooses the conflicting snapshot.
                    if (saveDateConflict > saveDateMain)
                        snapshot_chosen = snapshot_conflict;

                    Log.i(TAG, "Attempting to resolve snapshot conflict");

                    Snapshots.OpenSnapshotResult resolveResult =
                            Games.Snapshots.resolveConflict(googleHelper_.getApiClient()
                                    , result.getConflictId()
                                    , snapshot_chosen).await();

                    if (retryCount < 3) {

                        // Recursive call to process the result of the resolution.
                        snapshot = processSnapshotOpenResult(resolveResult, retryCount);
                    }
                    else {
                        Log.e(TAG, "Could not resolve snapshot conflicts");
                    }
                }
                catch (Exception e) {
                    Log.i(TAG, "Exception trying to get snapshot result");
                }
            }
        }

        return snapshot;
    }

    /**
     * Google only. Under GameCircle nothing runs and native code gets no callback for requestID.
     * Unlike retrieveLeaderboardTopScores, maxResultsReturned is passed through uncapped.
     */
    public void retrieveLeaderboardScoresAroundPlayer(String leaderboardId, int maxResultsReturned
            , boolean friendsOnly, boolean dailyScoreOnly, final int requestID) {

        Log.i(TAG, "Attempt to retrieve scores around player " + onlineServiceType_);

        if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GOOGLE) {
            if (googleHelper_.isSignedIn()) {

                // dailyScoreOnly selects the daily span and friendsOnly selects the social
                // collection. Otherwise the query uses all-time public scores.
                int timeSpan = LeaderboardVariant.TIME_SPAN_ALL_TIME;
                if (dailyScoreOnly) {
                    timeSpan = LeaderboardVariant.TIME_SPAN_DAILY;
                }

                int collection;
                if (friendsOnly) {
                    collection = LeaderboardVariant.COLLECTION_SOCIAL;
                } else {
                    collection = LeaderboardVariant.COLLECTION_PUBLIC;
                }
                // pass back to native what it will try to do
                ResultCallback<Leaderboards.LoadScoresResult> rc = googleGetScoresLoadedResultCallback(requestID);
                // If loading throws, it is only logged, and no nativeLeaderboardFinished follows
                // for this requestID.
                try {
                    Games.Leaderboards.loadPlayerCenteredScores(googleHelper_.getApiClient(),
                            leaderboardId,
                            timeSpan,
                            collection,
                            maxResultsReturned,
                            true).setResultCallback(rc);
                } catch (Exception ex) {
                    Log.i(TAG, "Exception caught in loadPlayerCenteredScores");
                }
            }
        }
    }

    public void retrieveLeaderboardTopScores(String leaderboardId, int maxResultsReturned
            , boolean friendsOnly, boolean dailyScoreOnly, final int requestID) {

        Log.i(TAG, "Attempt to retrieve top scores " + onlineServiceType_ + " " + leaderboardId);

        if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GOOGLE) {
            if (googleHelper_.isSignedIn()) {

                int timeSpan = LeaderboardVariant.TIME_SPAN_ALL_TIME;
                if (dailyScoreOnly) {
                    timeSpan = LeaderboardVariant.TIME_SPAN_DAILY;
                }
                int collection;
                if (friendsOnly) {
                    collection = LeaderboardVariant.COLLECTION_SOCIAL;
                } else {
                    collection = LeaderboardVariant.COLLECTION_PUBLIC;
                }
                // Capped at 25: a request for 50 asks for 25, and a request for 10 stays 10.
                maxResultsReturned = Math.min(25, maxResultsReturned);

                // pass back to native what it will try to do
                ResultCallback<Leaderboards.LoadScoresResult> rc = googleGetScoresLoadedResultCallback(requestID);

                try {
                    Games.Leaderboards.loadTopScores(googleHelper_.getApiClient(),
                            leaderboardId,
                            timeSpan,
                            collection,
                            maxResultsReturned,
                            true).setResultCallback(rc);
                } catch (Exception ex) {
                    Log.i(TAG, "Exception caught in loadTopScores");
                }
            }
        }
        else if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GAMECIRCLE) {

            // GameCircle ignores dailyScoreOnly. The filter is global or friends, always over all
            // time.
            LeaderboardsClient leadersClient =  amazonGames_.getLeaderboardsClient();

            LeaderboardFilter leaderboardFilter
                    = LeaderboardFilter.GLOBAL_ALL_TIME;

             if(friendsOnly)
             {
                 leaderboardFilter = LeaderboardFilter.FRIENDS_ALL_TIME;
                 Log.i(TAG, "Friends only\n");
             }
            else
                 Log.i(TAG, "All time\n");

            final int MAX_QUERY = 100;
            // getScores takes no count, so this cap is applied while reading rows. With
            // maxResultsReturned 10 and 40 scores returned, rows 0 to 9 are added and the loop
            // breaks at i = 10.
            maxResultsReturned = Math.min(MAX_QUERY, maxResultsReturned);

            final int maxResultCapped = maxResultsReturned;
            leadersClient.getScores(leaderboardId, leaderboardFilter)
                    .setCallback(new AGResponseCallback<GetScoresResponse>() {
                        public void onComplete(final GetScoresResponse result) {

                            if (result.isError()) {
                                // pass back to native the fact we couldn't run
                                nativeLeaderboardFinished(false, requestID);
                            } else if(result.getNumScores() == 0) {
                                // no entries!
                                nativeLeaderboardFinished(true, requestID);
                            }
                            else {

                                // get the requested scores
                                final int numberOfScores = result.getNumScores();

                                for (int i = 0; i < numberOfScores; i++) {
                                    if (i < maxResultCapped) {
                                        final Score score = result.getScores().get(i);

                                        String scoreHolderDisplayName = score.getPlayer().getAlias();
                                        // The long score value is narrowed to int, like the Google
                                        // path.
                                        int scoreValue = (int) score.getScoreValue();
                                        int scorePosition = score.getRank();

                                        boolean isLoggedInUser = false;
                                        com.amazon.ags.api.player.Player amazonPlayer = score.getPlayer();
                                        if (amazonPlayer != null){
                                            String playerID = amazonPlayer.getPlayerId();
                                            if ( playerID != null)
                                            {
                                                if (amazonPlayerID_ != null &&
                                                        playerID != null ) {
                                                    if (amazonPlayerID_.length() > 0) {
                                                        if (playerID.compareTo(amazonPlayerID_) == 0) {
                                                            isLoggedInUser = true;
                                                        }
                                                    }
                                                }
                                            }
                                        }


                                        nativeLeaderboardAddEntry(scorePosition,
                                                scoreHolderDisplayName,
                                                scoreValue,
                                                isLoggedInUser,
                                                requestID);
                                    }
                                    else {
                                        // we got back more scores than were requested
                                        // stop.
                                        break;

                                    }
                                }

                                // pass back to native the results
                                nativeLeaderboardFinished(true, requestID);
                            }

                        }
                    });
        }
    }

    /**
     * Saves a string under the Google snapshot named by snapshot, with comment as the snapshot
     * description, or into the GameCircle "gameData" string. Neither path reports an outcome to
     * native code.
     */
    public void saveToCloud(final String contents, final String snapshot, final String comment) {

        if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GOOGLE
            && googleHelper_.isSignedIn()) {

            activity_.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    Log.i(TAG, "Google save to cloud");

                    AsyncTask<Void, Void, Snapshots.OpenSnapshotResult> openTask
                            = new AsyncTask<Void, Void, Snapshots.OpenSnapshotResult>() {
                        @Override
                        protected Snapshots.OpenSnapshotResult doInBackground(Void... params) {
                            // OPEN THE SNAPSHOT.

                            Snapshots.OpenSnapshotResult result;
                            try {
                                Log.i(TAG, "Attempting to open or create if missing " + snapshot);

                                // Creation is allowed here, unlike loadFromCloud, so the first
                                // save makes the snapshot.
                                result = Games.Snapshots.open(googleHelper_.getApiClient(),
                                        snapshot,
                                        true).await();
                            } catch (Exception ex) {
                                result = null;
                                Log.i(TAG, "Exception trying to open snapshot for writing");
                            }
                            return result;
                        }

                        @Override
                        protected void onPostExecute(final Snapshots.OpenSnapshotResult result) {
                            // Called on the UI thread.
                            Snapshot opened = processSnapshotOpenResult(result, 0);
                            // Null after a failed open or unresolved conflicts. The save is then
                            // dropped and only logged.
                            if (opened != null) {
                                writeSnapshot(opened, contents, comment);
                            }
                            else {
                                Log.i(TAG, "saveToCloud no snapshot toWrite");
                            }
                        }
                    };

                    // Execute the async task
                    openTask.execute();
                }
            });

        }
        else if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GAMECIRCLE) {

            Log.i(TAG, "Amazon save to cloud");


            // Overwrites the local value. If Whispersync later reports a conflict, the listener
            // keeps the cloud value and discards this one.
            amazonGameDataMap_.getDeveloperString("gameData").setValue(contents);

            // synchronize to the cloud!
            AmazonGamesClient.getWhispersyncClient().synchronize();

        }
    }

    /**
     * GameCircle submits without a sign-in check. Google submits only while signed in, and
     * exceptions are logged.
     */
    public void setLeaderboardScore(String leaderboardId, int score) {

        if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GAMECIRCLE) {

            Log.i(TAG, "Submitting score " + score + " to leaderboard " + leaderboardId);

            amazonGames_.getLeaderboardsClient().submitScore(leaderboardId, score);
        }
        else if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GOOGLE) {
            if (googleHelper_.isSignedIn()) {
                if (googleHelper_.isSignedIn()) {
                    try {
                        Games.Leaderboards.submitScore(googleHelper_.getApiClient(), leaderboardId, score);
                    } catch (Exception ex) {
                        Log.i(TAG, "Failed to submitting score, exception thrown");
                    }
                }
            }
        }
    }

    /**
     * Stored on the Google helper whatever provider is active.
     */
    public void setSignInMessages(String signingInMessage, String signingOutMessage, String signingErrorMessage) {

        googleHelper_.setSigningInMessage(signingInMessage);
        googleHelper_.setSigningOutMessage(signingOutMessage);
        googleHelper_.setSignInErrorMessage(signingErrorMessage);
    }

    /**
     * For Google while signed out, the request is remembered and an interactive sign-in starts.
     * onSignInSucceeded then opens the achievements screen. If launching throws, the client is
     * disconnected.
     */
    public void showAchievements() {

        if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GAMECIRCLE) {
            amazonGames_.getAchievementsClient().showAchievementsOverlay();
        }
        else if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GOOGLE) {
            if (googleHelper_.isSignedIn()) {
                try {

                    activity_.startActivityForResult(Games.Achievements.getAchievementsIntent(googleHelper_.getApiClient()),
                            GOOGLE_REQUEST_ACHIEVEMENTS);
                }
                catch (Exception ex) {
                    Log.i(TAG, "Exception caught in show achievements");
                    googleHelper_.getApiClient().disconnect();
                }
            } else {
                // Set before sign-in begins so the success callback finds it.
                googleRequestAfterSignIn_ = GOOGLE_REQUEST_ACHIEVEMENTS;
                activity_.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        googleHelper_.beginUserInitiatedSignIn();
                    }
                });
                // TODO SHOW LOADING !
            }
        }

    }

    public void showLeaderboard(String leaderboardId) {

        if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GAMECIRCLE) {
            Log.i(TAG, "Launching gamecircle leaderboard " + leaderboardId);
            amazonGames_.getLeaderboardsClient().showLeaderboardOverlay(leaderboardId);
        }
        else if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GOOGLE) {
            if (googleHelper_.isSignedIn()) {
                try {
                    activity_.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(googleHelper_.getApiClient(),
                                    leaderboardId), GOOGLE_REQUEST_LEADERBOARD);
                } catch (Exception ex) {
                    Log.i(TAG, "Exception caught in show leaderboard");
                    googleHelper_.getApiClient().disconnect();
                }
            } else {
                // The id is kept for the replay. A later request while signed out overwrites both
                // fields, so only the latest screen opens.
                googleRequestAfterSignIn_ = GOOGLE_REQUEST_LEADERBOARD;
                googleRequestString_ = leaderboardId;
                activity_.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        googleHelper_.beginUserInitiatedSignIn();
                    }
                });
                // TODO SHOW LOADING 
            }
        }
    }


    public void showLeaderboards() {

        if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GAMECIRCLE) {
            amazonGames_.getLeaderboardsClient().showLeaderboardsOverlay();
        }
        else if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GOOGLE) {
                if (googleHelper_.isSignedIn()) {
                    try {
                        activity_.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(googleHelper_.getApiClient()), GOOGLE_REQUEST_ALL_LEADERBOARDS);
                    } catch (Exception ex) {
                        Log.i(TAG, "Exception caught in show leaderboards");
                        googleHelper_.getApiClient().disconnect();
                    }
                } else {
                    // Same deferral as showAchievements, but for the screen listing all
                    // leaderboards.
                    googleRequestAfterSignIn_ = GOOGLE_REQUEST_ALL_LEADERBOARDS;
                    activity_.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            googleHelper_.beginUserInitiatedSignIn();
                        }
                    });
                    // TODO SHOW LOADING !
                }
        }
    }


    /**
     * Google only, run on the UI thread. Clearing the pending request means a plain sign-in never
     * reopens a screen left from an earlier attempt. The outcome arrives through onSignInSucceeded
     * or onSignInFailed.
     */
    public void signIn(final boolean userInitiated) {

        if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GOOGLE) {
            activity_.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    googleRequestAfterSignIn_ = GOOGLE_REQUEST_NONE;

                    if (userInitiated) {
                        googleHelper_.beginUserInitiatedSignIn();
                    } else {
                        googleHelper_.beginAutoSignInIfAllowed();
                    }
                }
            });
            // THE CALLBACKS for onSignInSucceeded and onSignInFailed will handle
            // the state change
        }
    }

    /**
     * Google only, run on the UI thread. onlineServiceType_ stays GOOGLE, so isSignedIn then
     * reports the helper's state.
     */
    public void signOut() {

        if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GOOGLE) {
            activity_.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    googleHelper_.signOut();
                }
            });
            // CONFIRM PROVIDER REACTION?
        }
    }

    /**
     * String.matches tests a regex against the whole string, so only "gamecircle" or "google"
     * match exactly. Any other provider leaves everything unchanged apart from the cleared flag.
     */
    public void start(final String provider) {
        // Clears a stale cloud-change flag so a restart does not report old data.
        externalCloudChanges_ = false;

        if (provider.matches("gamecircle")) {
            amazonSignIn();
        } else if (provider.matches("google")) {
            activity_.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity_.getApplicationContext());
                    Log.v(TAG, "Google services errorCode (0=success) " + errorCode);
                    // The type switches to Google only when Play services are available. Any other
                    // code leaves the service type as it was, and only the log shows why.
                    if (errorCode == ConnectionResult.SUCCESS) {
                        leaderboardsAchievementsActive_ = true;
                        onlineServiceType_ = OnlineServiceType.ONLINE_SERVICE_GOOGLE;
                        googleHelper_.onStart(activity_);
                        googleHelper_.beginAutoSignInIfAllowed();
                    }
                }
            });
        }
    }

    //-- Achievement functions
    // --------------------------------------

    public void unlockAchievement(String achievementId) {
        if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GAMECIRCLE) {
            // GameCircle unlocks by setting progress to 100.0 percent.
            amazonGames_.getAchievementsClient().updateProgress(achievementId, 100.0f);
        }
        else if (onlineServiceType_ == OnlineServiceType.ONLINE_SERVICE_GOOGLE) {
            if (googleHelper_.isSignedIn()) {
                try {
                    Games.Achievements.unlock(googleHelper_.getApiClient(), achievementId);
                } catch (Exception ex) {
                    Log.i(TAG, "Exception caught in Achievement unlock");
                }
            }
        }
    }


    /**
     * Replaces the snapshot contents with data's bytes and sets only the description, then commits
     * and closes it. The commit is not awaited, so this returns before the upload finishes.
     */
    public void writeSnapshot(Snapshot snapshot, String data, String descriptionForCloudStore) {

        Log.i(TAG, "OnlineManager write to snapshot");

        snapshot.getSnapshotContents().writeBytes(data.getBytes());
        SnapshotMetadataChange changes = new SnapshotMetadataChange.Builder()
                .setDescription(descriptionForCloudStore)
                .build();
        Games.Snapshots.commitAndClose(googleHelper_.getApiClient(), snapshot, changes);
    }
}
