/*
 * Connects a GoogleApiClient built from the chosen client flags and turns its callbacks into
 * sign-in success or failure for one listener. setup must run before the other calls, since they
 * use apiClient_ without a null check (isSignedIn excepted). Two flags steer the flow:
 * userInitiated_ decides whether a failure may open the resolution activity and whether an error
 * dialog is shown, and signedOut_ blocks automatic sign-in after a sign-out. A progress dialog
 * covers a user-initiated sign-in or a sign-out and is dismissed on every outcome.
 */
package com.talrolio.engine.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;

/** Signs the player in and out of Google Play Games through a GoogleApiClient and tells the
 * listener the outcome. A user-initiated sign-in that fails with a resolution is resolved through
 * startResolutionForResult and onActivityResult.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "GameHelper";

    public interface GameHelperListener {
        void onSignInSucceeded();
        void onSignInFailed();
    }

    /**
     * Bit flags combined into clientsToUse; for example CLIENT_GAMES | CLIENT_SNAPSHOT is 9, and
     * setup then adds the Games API and the Drive API with the app-folder scope.
     */
    public static final int CLIENT_GAMES = 1;
    public static final int CLIENT_SNAPSHOT = 8;

    /**
     * Request code of the resolution activity; onActivityResult ignores results carrying any other
     * code.
     */
    static final int RC_RESOLVE = 9001;

    private Activity activity_;
    private final int clientsToUse_;
    private boolean debugLog_ = false;
    private GoogleApiClient apiClient_ = null;
    private GameHelperListener listener_ = null;

    /**
     * True only while a sign-in the user asked for is under way; cleared on connect and on
     * failure.
     */
    private boolean userInitiated_ = false;
    // Set when the user signs out: no automatic sign-in until the user signs in again.
    private boolean signedOut_ = false;

    private String signingInMessage_ = "Signing in...";
    private String signingOutMessage_ = "Signing out...";
    private String signInErrorMessage_ = "Sign-in failed.";
    private ProgressDialog progressDialog_ = null;

    public GameHelper(Activity activity, int clientsToUse) {
        activity_ = activity;
        clientsToUse_ = clientsToUse;
    }

    public void enableDebugLog(boolean enabled) {
        debugLog_ = enabled;
    }

    public void setup(GameHelperListener listener) {
        listener_ = listener;
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity_, this, this);
        if ((clientsToUse_ & CLIENT_GAMES) != 0) {
            builder.addApi(Games.API);
        }
        if ((clientsToUse_ & CLIENT_SNAPSHOT) != 0) {
            builder.addScope(Drive.SCOPE_APPFOLDER);
            builder.addApi(Drive.API);
        }
        apiClient_ = builder.build();
    }

    /** The activity that shows the messages and the resolutions from now on. */
    public void onStart(Activity activity) {
        activity_ = activity;
    }

    public void onStop() {
        dismissProgress();
        apiClient_.disconnect();
    }

    public void beginAutoSignInIfAllowed() {
        // Skipped after a sign-out, so it holds until beginUserInitiatedSignIn, and when a
        // connection already exists.
        if (signedOut_ || apiClient_.isConnected()) {
            debugLog("no automatic sign-in");
            return;
        }
        // An automatic attempt fails quietly: onConnectionFailed starts no resolution and
        // signInFailed shows no dialog.
        userInitiated_ = false;
        apiClient_.connect();
    }

    public void beginUserInitiatedSignIn() {
        signedOut_ = false;
        // Already connected: success is reported at once, with no dialog and no new connect.
        if (apiClient_.isConnected()) {
            listener_.onSignInSucceeded();
            return;
        }
        userInitiated_ = true;
        showProgress(signingInMessage_);
        apiClient_.connect();
    }

    public boolean isSignedIn() {
        return apiClient_ != null && apiClient_.isConnected();
    }

    public GoogleApiClient getApiClient() {
        return apiClient_;
    }

    public void signOut() {
        // Set before the connection check, so automatic sign-in stays off even when nothing was
        // connected.
        signedOut_ = true;
        if (!apiClient_.isConnected()) {
            return;
        }
        showProgress(signingOutMessage_);
        Games.signOut(apiClient_).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                // Disconnects only once the sign-out result arrives, so the request goes out over
                // a live connection.
                apiClient_.disconnect();
                dismissProgress();
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_RESOLVE) {
            return;
        }
        debugLog("resolution result " + resultCode);
        if (resultCode == Activity.RESULT_OK) {
            // The user resolved the problem, so connect again; userInitiated_ is still true, so
            // another failure with a resolution opens a new resolution.
            apiClient_.connect();
        } else {
            signInFailed();
        }
    }

    public void setSigningInMessage(String message) {
        signingInMessage_ = message;
    }

    public void setSigningOutMessage(String message) {
        signingOutMessage_ = message;
    }

    public void setSignInErrorMessage(String message) {
        signInErrorMessage_ = message;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        debugLog("connected");
        dismissProgress();
        userInitiated_ = false;
        listener_.onSignInSucceeded();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        debugLog("connection suspended " + cause);
        apiClient_.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        debugLog("connection failed " + result.getErrorCode());
        // Only a user-initiated attempt may open the resolution UI; otherwise, or when the
        // resolution can't be started, the attempt is reported as failed.
        if (userInitiated_ && result.hasResolution()) {
            try {
                result.startResolutionForResult(activity_, RC_RESOLVE);
                return;
            } catch (IntentSender.SendIntentException e) {
                Log.i(TAG, "resolution could not start", e);
            }
        }
        signInFailed();
    }

    private void signInFailed() {
        dismissProgress();
        if (userInitiated_) {
            new AlertDialog.Builder(activity_).setMessage(signInErrorMessage_)
                    .setNeutralButton(android.R.string.ok, null).show();
        }
        // Cleared before the listener runs, so a sign-in the listener starts begins from a clean
        // state.
        userInitiated_ = false;
        listener_.onSignInFailed();
    }

    private void showProgress(String message) {
        dismissProgress();
        progressDialog_ = ProgressDialog.show(activity_, "", message, true);
    }

    private void dismissProgress() {
        if (progressDialog_ != null) {
            progressDialog_.dismiss();
            progressDialog_ = null;
        }
    }

    private void debugLog(String message) {
        if (debugLog_) {
            Log.d(TAG, message);
        }
    }
}
