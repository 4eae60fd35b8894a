/*
 * Robolectric tests of the main menu: the high-score, privacy-policy and more-games buttons, the
 * ad consent dialog, and whether a played game's score reaches the leaderboard. Each test starts
 * from an online, signed-out phone set in setUp and launches MainActivity through GameTest.launch.
 * It then changes the network or sign-in state between clicks and checks the toast, the started
 * intent or the dialog that follows. The helpers play a game to its game-over dialog, read the
 * best leaderboard score back, and read the npa extra of the current ad request.
 */
package com.telvevo.isimsehir;

import static com.telvevo.isimsehir.GameTest.launch;
import static com.telvevo.isimsehir.GameTest.pass;
import static com.telvevo.isimsehir.GameTest.press;
import static com.telvevo.isimsehir.GameTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowDialog.getLatestDialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import start.Phone;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Before
    public void setUp() {
        // Phone.setUp leaves the network online, and clearing the stored account makes every test
        // start signed out unless it signs in itself.
        Phone.setUp();
        Phone.setSignedIn(false);
    }

    @Test
    public void highScoresNeedTheNetworkThenSignInThenShowTheLeaderboards() {
        MainActivity activity = launch();
        // Offline, the click shows the no-connection toast and starts nothing.
        Phone.setOnline(false);
        activity.findViewById(R.id.button_high_score).performClick();
        assertEquals(activity.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        Phone.setOnline(true);
        activity.findViewById(R.id.button_high_score).performClick();
        // Online but with no stored account, the click starts Google's sign-in activity for a
        // result.
        assertEquals(SignInHubActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Once an account is stored, the same click reaches the leaderboards screen itself.
        Phone.setSignedIn(true);
        activity.findViewById(R.id.button_high_score).performClick();
        pass(0);
        IntentForResult leaderboards = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LeaderboardsClient.ACTION_SHOW_LEADERBOARDS, leaderboards.intent.getAction());
        assertEquals(5001, leaderboards.requestCode);
    }

    // The only test that submits: the stand-in keeps the best score for the whole JVM.
    @Test
    public void aGameScoreReachesTheLeaderboardOnlyWhenOnline() throws Exception {
        // The account is stored before launch, so the activity starts already signed in.
        Phone.setSignedIn(true);
        MainActivity activity = launch();
        long before = best(activity);
        Phone.setOnline(false);
        play(activity);
        // Offline, the finished game is not submitted, so the best score keeps its earlier value.
        assertEquals(before, best(activity));

        // The game-over dialog's main-menu button returns to the menu, so the second play starts
        // from there like the first.
        getLatestDialog().findViewById(R.id.mainMenuBtn).performClick();
        Phone.setOnline(true);
        // Online, the score shown at game over is read back as the leaderboard's best.
        assertEquals(play(activity), best(activity));
    }

    @Test
    public void privacyPolicyOpensOnlyWhenOnline() {
        MainActivity activity = launch();
        Phone.setOnline(false);
        activity.findViewById(R.id.img_info).performClick();
        // Offline, the info button opens no browser.
        assertNull(shadowOf(activity).getNextStartedActivity());

        Phone.setOnline(true);
        activity.findViewById(R.id.img_info).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Online, it opens the policy page in a browser, checked by its exact address.
        assertEquals("http://www.studio.example/pp.html", browser.getDataString());
    }

    @Test
    public void moreGamesOpensTheStorePage() {
        MainActivity activity = launch();
        // The network is left online from setUp.
        activity.findViewById(R.id.button_more_games).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.wordgame", store.getDataString());
    }

    @Test
    public void consentIsAskedAtFirstLaunchAndFromAdPrefsAndAdRequestsFollowIt() {
        MainActivity activity = launch();
        // At first launch the consent dialog shows its message, and until it is answered
        // getAdRequest returns null.
        assertEquals(activity.getString(R.string.consent_message), shown(android.R.id.message));
        assertNull(ConsentUtils.getAdRequest(activity));
        // The negative answer makes the ad request carry npa set to "1".
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("1", npa(activity));

        Dialog first = getLatestDialog();
        activity = launch();
        // A second launch shows no new dialog, so an answered consent is not asked again at start.
        assertSame(first, getLatestDialog());
        // The ad-preferences button shows the question again, and the positive answer removes the
        // npa extra from the request.
        activity.findViewById(R.id.button_ad_prefs).performClick();
        assertTrue(getLatestDialog().isShowing());
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(npa(activity));
    }

    // Plays a game with one right word to the game-over dialog; checks that it shows the score.
    private int play(MainActivity activity) throws Exception {
        QuizView quiz = GameTest.startGame(activity);
        GameTest.spellRightWord(quiz, Words.GetInstance(activity).femaleNames);
        int score = GameTest.score(quiz);
        // After the word, five times the clock moves 60 seconds and the shown dialog is confirmed
        // with its positive button; one more 60-second wait brings the game-over dialog.
        for (int round = 0; round < 5; round++) {
            pass(60);
            press(DialogInterface.BUTTON_POSITIVE);
        }
        pass(60);
        // The label is the your_point text, a space, a colon and the score, so a score of 24 gives
        // the your_point text followed by " :24".
        assertEquals(activity.getString(R.string.your_point) + " :" + score, shown(R.id.btnscore));
        return score;
    }

    private long best(MainActivity activity) {
        // Reads the best score from the long extra named by the leaderboard id in the
        // all-leaderboards intent of the last signed-in account, or -1 when that extra is missing.
        return Games.getLeaderboardsClient(activity, GoogleSignIn.getLastSignedInAccount(activity))
                .getAllLeaderboardsIntent().getResult().getLongExtra(activity.getString(R.string.leaderboard_id), -1);
    }

    private String npa(MainActivity activity) {
        // Expects an ad request to exist; returns null when it has no AdMob extras bundle, else
        // that bundle's npa string.
        Bundle extras = ConsentUtils.getAdRequest(activity).getNetworkExtrasBundle(AdMobAdapter.class);
        return extras == null ? null : extras.getString("npa");
    }
}
