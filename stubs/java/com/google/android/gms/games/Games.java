// Stands in for Google Play Games services' leaderboards (play-services-games is not available
// here), for running the game on this machine. Only what the game calls is here.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Games {

    private Games() {
    }

    /**
     * Both arguments are ignored here.
     */
    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        return new LeaderboardsClient();
    }
}
