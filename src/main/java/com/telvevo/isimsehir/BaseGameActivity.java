package com.telvevo.isimsehir;

import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

/**
 * Base of the game activity: network and Google sign-in checks shared by the leaderboard calls.
 */
public abstract class BaseGameActivity extends AppCompatActivity {

    private static final String TAG = "IsimSehir";

    // Request code of the Google sign-in flow.
    protected static final int RC_SIGN_IN = 9001;

    /**
     * Sends the score to the leaderboard with the given id.
     */
    protected abstract void submitScore(int score, String leaderboardId);

    public abstract void showLeaderboards();

    /**
     * True when a network is connected. Otherwise a short toast tells the player and false is
     * returned.
     */
    protected boolean checkInternetConnection() {
        if (Utils.haveNetworkConnection(this)) {
            return true;
        }

        Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        return false;
    }

    protected boolean isSignedIn() {
        // Only checks the account kept on the device. There is no network call.
        return GoogleSignIn.getLastSignedInAccount(this) != null;
    }

    /**
     * True when the player is signed in. Otherwise the Google sign-in flow is started and false is
     * returned; the caller does not wait for its result.
     */
    protected boolean checkedIsSignedIn() {
        if (isSignedIn()) {
            return true;
        }

        // The result arrives in onActivityResult under RC_SIGN_IN. This method returns before
        // that.
        startActivityForResult(GoogleSignIn.getClient(this, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).getSignInIntent(), RC_SIGN_IN);
        return false;
    }

    protected void logDebug(String message) {
        Log.d(TAG, message);
    }
}
