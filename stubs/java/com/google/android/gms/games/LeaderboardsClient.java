// Stands in for Google Play Games services' leaderboards (play-services-games is not available
// here), for running the game on this machine. Only what the game calls is here.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the best submitted score of each leaderboard for the life of the process.
 */
public class LeaderboardsClient {

    // Action of the Intent given by getAllLeaderboardsIntent.
    public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";

    // Best score per leaderboard id, shared by every client.
    private static final Map<String, Long> BEST_SCORES = new HashMap<String, Long>();

    LeaderboardsClient() {
    }

    public void submitScore(String leaderboardId, long score) {
        synchronized (BEST_SCORES) {
            Long best = BEST_SCORES.get(leaderboardId);
            // Higher always wins here; real leaderboards can be set so lower scores rank better.
            if (best == null || score > best) {
                BEST_SCORES.put(leaderboardId, score);
            }
        }
    }

    /**
     * An Intent that carries the best scores as extras, leaderboard id to score (long).
     */
    public Task<Intent> getAllLeaderboardsIntent() {
        Intent intent = new Intent(ACTION_SHOW_LEADERBOARDS);
        synchronized (BEST_SCORES) {
            for (Map.Entry<String, Long> entry : BEST_SCORES.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue().longValue());
            }
        }
        return Tasks.forResult(intent);
    }
}
