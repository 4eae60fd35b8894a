/*
 * Robolectric tests of the word game. They cover the main menu and the consent dialog at launch,
 * scoring within a round, refused and repeated words, six category rounds ending in the game over
 * dialog, the stored sound choice and its tones, the back key, and stopping the activity during a
 * game. Time moves only when pass idles the main looper by a given number of seconds, so round
 * timers fire exactly when a test asks. Dialogs are read through the latest dialog. Words are
 * entered by tapping letter buttons, which are found by their one-character tags, and the score is
 * read from the digits of its label.
 */
package com.telvevo.isimsehir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowDialog.getLatestDialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import start.Phone;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    @Before
    public void setUp() {
        // Each test starts signed out, after the shared phone setup.
        Phone.setUp();
        Phone.setSignedIn(false);
    }

    @Test
    public void launchEndsOnTheMainMenuAndAsksConsent() {
        MainActivity activity = launch();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.screen_main).getVisibility());
        for (int id : MainActivity.CLICKABLES) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.screen_wait).getVisibility());
        // The consent dialog is the one showing right after launch.
        assertEquals(activity.getString(R.string.consent_message), shown(android.R.id.message));
    }

    @Test
    public void roundScoresRightWordsRefusesAWrongOneAndEndsWhenTheTimeRunsOut() throws Exception {
        MainActivity activity = launch();
        QuizView quiz = startGame(activity);
        // The same Words instance the game uses, so its lists and points match what the quiz
        // accepts.
        Words words = Words.GetInstance(activity);

        String first = spellRightWord(quiz, words.femaleNames);
        // One right word adds exactly its own points.
        assertEquals(words.GetPoint(first), score(quiz));
        int points = words.GetPoint(first) + words.GetPoint(spellRightWord(quiz, words.femaleNames));
        assertEquals(points, score(quiz));
        String c = first.substring(0, 1);
        // The first letter three times, for example "AAA" from a word starting with "A". This is
        // expected to be a word that isn't in the list, so the score stays the same and the
        // not-in-list message shows.
        spell(quiz, c + c + c);
        assertEquals(points, score(quiz));
        assertEquals(activity.getString(R.string.msg_not_in_list), text(quiz, R.id.quiz_message));

        Dialog consent = getLatestDialog();
        pass(59);
        // Fifty-nine seconds in, the consent dialog is still the latest, so the round hasn't ended
        // yet.
        assertSame(consent, getLatestDialog());
        pass(1);
        // One more second ends the 60-second round, and the result dialog for round 1 appears.
        assertEquals(activity.getString(R.string.result_title, 1), shown(androidx.appcompat.R.id.alertTitle));
    }

    @Test
    public void clearedOrRepeatedWordsScoreNothingAndFindingAllEndsTheRound() throws Exception {
        MainActivity activity = launch();
        QuizView quiz = startGame(activity);
        List<String> names = Words.GetInstance(activity).femaleNames;
        String word = spellRightWord(quiz, names);
        int score = score(quiz);

        spell(quiz, word);
        // A word already found is refused with its own message.
        assertEquals(activity.getString(R.string.msg_already_found), text(quiz, R.id.quiz_message));
        // Letters that are tapped and then cleared leave an empty entry, and checking it gives the
        // empty message.
        tap(quiz, word);
        quiz.findViewById(R.id.quiz_clear).performClick();
        quiz.findViewById(R.id.quiz_check).performClick();
        assertEquals(activity.getString(R.string.msg_empty), text(quiz, R.id.quiz_message));
        assertEquals(score, score(quiz));

        Dialog consent = getLatestDialog();
        // The consent dialog stays the latest until the round ends. Finding words until another
        // dialog appears ends the round by finding all of them, before any time passes.
        while (getLatestDialog() == consent) {
            spellRightWord(quiz, names);
        }
        assertEquals(activity.getString(R.string.msg_all_found), text(quiz, R.id.quiz_message));
    }

    @Test
    public void sixRoundsOfTheCategoriesInOrderEndInTheGameOverDialogWithTheTotal() throws Exception {
        MainActivity activity = launch();
        QuizView quiz = startGame(activity);
        Words words = Words.GetInstance(activity);
        List<List<String>> lists = Arrays.asList(words.femaleNames, words.maleNames, words.animals, words.plants,
                words.cities, words.countries);
        int[] names = {R.string.category_female_name, R.string.category_male_name, R.string.category_animal,
                R.string.category_plant, R.string.category_city, R.string.category_country};
        int total = 0;

        for (int round = 0; round < 6; round++) {
            // The category label shows the round number out of 6, with the categories in the list
            // order used below.
            assertEquals(activity.getString(R.string.quiz_category, round + 1, 6, activity.getString(names[round])),
                    text(quiz, R.id.quiz_category));
            total += words.GetPoint(spellRightWord(quiz, lists.get(round)));
            // Sixty seconds end each round. Every round but the last waits on its result dialog's
            // positive button to go on.
            pass(60);
            if (round < 5) {
                press(DialogInterface.BUTTON_POSITIVE);
            }
        }
        // The game over dialog shows the sum of the six words' points, for example 7 and five more
        // rounds adding up to 30 gives the your_point text followed by " :30".
        assertEquals(activity.getString(R.string.your_point) + " :" + total, shown(R.id.btnscore));

        getLatestDialog().findViewById(R.id.mainMenuBtn).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.screen_main).getVisibility());
    }

    @Test
    public void soundChoiceIsKeptAndTonesPlayOnlyWhenOn() throws Exception {
        MainActivity activity = launch();
        // One click turns sound off, as the button's label shows.
        activity.findViewById(R.id.button_sound).performClick();
        assertEquals(activity.getString(R.string.sound_off), text(activity.findViewById(R.id.button_sound)));
        QuizView quiz = startGame(activity);
        int tones = ShadowToneGenerator.getPlayedTones().size();
        // Checking with no letters tapped plays a tone only when sound is on, so the count must
        // stay the same here.
        quiz.findViewById(R.id.quiz_check).performClick();
        assertEquals(tones, ShadowToneGenerator.getPlayedTones().size());
        activity.onBackPressed();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.sound_off), text(activity.findViewById(R.id.button_sound)));

        // A new activity still shows sound off, so the choice is stored rather than held in the
        // old activity.
        activity = launch();
        assertEquals(activity.getString(R.string.sound_off), text(activity.findViewById(R.id.button_sound)));
        activity.findViewById(R.id.button_sound).performClick();
        assertEquals(activity.getString(R.string.sound_on), text(activity.findViewById(R.id.button_sound)));
        startGame(activity).findViewById(R.id.quiz_check).performClick();
        // With sound on, the same check plays exactly one tone.
        assertEquals(tones + 1, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void backAsksToLeaveTheGameThenTheApp() throws Exception {
        MainActivity activity = launch();
        QuizView quiz = startGame(activity);

        activity.onBackPressed();
        assertEquals(activity.getString(R.string.exit_game_message), shown(android.R.id.message));
        // The negative button keeps the game: after one more second, the same quiz view shows 59
        // of its 60 seconds left.
        press(DialogInterface.BUTTON_NEGATIVE);
        pass(1);
        assertSame(quiz, content(activity));
        assertEquals(activity.getString(R.string.quiz_time, 59), text(quiz, R.id.quiz_time));
        activity.onBackPressed();
        // The positive button leaves for the main menu and stops the round's timer. Sixty seconds
        // later no result dialog has appeared.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.screen_main).getVisibility());
        Dialog exit = getLatestDialog();
        pass(60);
        assertSame(exit, getLatestDialog());

        activity.onBackPressed();
        // On the main menu, back asks to leave the app instead, and the positive button finishes
        // the activity.
        assertEquals(activity.getString(R.string.exit_app_message), shown(android.R.id.message));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stoppingTheActivityEndsTheGameWithItsResultDialog() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        startGame(activity);
        pass(60);
        Dialog result = getLatestDialog();
        assertEquals(activity.getString(R.string.result_title, 1), shown(androidx.appcompat.R.id.alertTitle));

        // A full stop and restart brings back the main menu and hides the result dialog. No new
        // dialog appears over six rounds' worth of time.
        controller.pause().stop().restart().start().resume();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.screen_main).getVisibility());
        assertFalse(result.isShowing());
        pass(360);
        assertSame(result, getLatestDialog());
    }

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // Taps button_start; the words load on a worker, then the game screen shows.
    static QuizView startGame(MainActivity activity) throws InterruptedException {
        activity.findViewById(R.id.button_start).performClick();
        // The words load on a worker thread, so this loop idles the main looper and sleeps up to
        // 500 times, about five seconds. If the game screen never shows, the cast below fails.
        for (int i = 0; i < 500 && !(content(activity) instanceof QuizView); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return (QuizView) content(activity);
    }

    // Spells the words of the list that the letters allow until one scores; returns that word.
    static String spellRightWord(QuizView quiz, List<String> list) {
        // Goes through the list in order, skipping words whose letters aren't all present, and
        // returns the first word whose check raises the score. A wrong guess is cleared before the
        // next one, and an AssertionError follows if no word scores.
        int score = score(quiz);
        for (String word : list) {
            if (tap(quiz, word)) {
                quiz.findViewById(R.id.quiz_check).performClick();
                if (score(quiz) > score) {
                    return word;
                }
            }
            quiz.findViewById(R.id.quiz_clear).performClick();
        }
        throw new AssertionError("no right word");
    }

    static void spell(QuizView quiz, String word) {
        // Every letter must have a button, or the test fails before checking.
        assertTrue(tap(quiz, word));
        quiz.findViewById(R.id.quiz_check).performClick();
    }

    // Taps the letter buttons of the word; false if a letter has none.
    static boolean tap(QuizView quiz, String word) {
        for (char c : word.toCharArray()) {
            // The letter buttons are tagged with their one-character string, so the match is exact
            // and case-sensitive.
            View button = quiz.findViewById(R.id.quiz_letters).findViewWithTag("" + c);
            if (button == null) {
                return false;
            }
            button.performClick();
        }
        return true;
    }

    static int score(QuizView quiz) {
        // Keeps only the digits of the label, so a text such as "Score: 15" reads as 15.
        return Integer.parseInt(text(quiz, R.id.quiz_score).replaceAll("\\D", ""));
    }

    static void pass(int seconds) {
        // Moves the main looper's clock forward, so delayed timer posts within that span run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    // Taps a button of the topmost dialog.
    static void press(int button) {
        ((AlertDialog) getLatestDialog()).getButton(button).performClick();
        // Runs the work that the click posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View content(MainActivity activity) {
        // Each screen is the first child of the content view, which is how the tests tell the menu
        // from the quiz.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static String text(View root, int id) {
        return text(root.findViewById(id));
    }

    /**
     * Reads the text of a view inside the dialog that opened most recently.
     */
    static String shown(int id) {
        return text(getLatestDialog().findViewById(id));
    }
}
