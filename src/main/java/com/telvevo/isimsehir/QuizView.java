/*
 * Drives one game from StartNewGame to the last round. StartRound picks the round's WordCover,
 * builds its letter buttons and posts ticker on the main looper; letter taps fill currentWord and
 * the check button passes it to CheckWord, which scores it against the cover. A round ends in
 * EndRound, when the clock reaches zero or every word of the cover is found. EndRound first offers
 * the activity an interstitial, and only when that call returns false does it open the result
 * dialog, or after the last round submit the score; the dialog's button calls NextRound.
 */
package com.telvevo.isimsehir;

import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

/**
 * The game screen. A game is six rounds, one per category. Each round gives a set of letters; the
 * player spells words of the round's category from them before the time runs out.
 */
public class QuizView extends LinearLayout {

    /**
     * Rounds are indexed 0 to 5; CATEGORIES[round] and PickCover(round) each cover those six
     * indexes, so the three stay in step.
     */
    static final int ROUND_COUNT = 6;
    /**
     * Start value of timeLeft; one tick per second lowers it, so the round ends on the 60th tick.
     */
    static final int ROUND_SECONDS = 60;
    static final int LETTERS_PER_ROW = 6;
    static final int TONE_VOLUME = 80;
    static final int TONE_MS = 150;
    // Chance that an interstitial is shown when a round ends.
    static final double AD_CHANCE = 0.3;

    // Category names, in the order the rounds are played (see PickCover).
    static final int[] CATEGORIES = {
            R.string.category_female_name, R.string.category_male_name, R.string.category_animal,
            R.string.category_plant, R.string.category_city, R.string.category_country
    };

    private MainActivity activity;
    private Words words;

    // The current round's words and letters. Kept after the round ends so the result dialog can
    // list them.
    private Words.WordCover cover;
    /**
     * Words accepted this round; CheckWord refuses a word already in it, so it holds no
     * duplicates.
     */
    private ArrayList<String> foundWords = new ArrayList<String>();
    private StringBuilder currentWord = new StringBuilder();

    /**
     * Zero-based round index; the category line and result title show round + 1.
     */
    private int round = 0;
    private int score = 0;
    private int roundPoints = 0;
    private int timeLeft = 0;
    private boolean roundRunning = false;
    /**
     * Set only by EndRound after the last round; StartNewGame clears it.
     */
    private boolean finished = false;

    private boolean soundOn = true;
    // Created on the first sound, and only while sound is on.
    private ToneGenerator toneGenerator;

    private Handler handler = new Handler(Looper.getMainLooper());
    // The open round-result dialog, if any.
    private AlertDialog resultDialog;
    private Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // Starting from 60, the 60th tick brings timeLeft to 0 and ends the round instead of
            // posting again.
            timeLeft--;
            UpdateTime();
            if (timeLeft <= 0) {
                messageText.setText(R.string.msg_time_up);
                EndRound();
            } else {
                // Chains itself one second later; StartRound and EndRound remove the pending post,
                // so the chain stops or starts over with no stray tick.
                handler.postDelayed(this, 1000);
            }
        }
    };

    private TextView categoryText;
    private TextView timeText;
    private TextView scoreText;
    private TextView foundText;
    private TextView wordText;
    private TextView messageText;
    private LinearLayout lettersLayout;

    private View.OnClickListener letterListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps between rounds are ignored; the tag holds the button's letter, set in
            // BuildLetterButtons.
            if (roundRunning) {
                currentWord.append((String) v.getTag());
                wordText.setText(currentWord);
            }
        }
    };

    public QuizView(MainActivity activity) {
        super(activity);
        this.activity = activity;

        setOrientation(VERTICAL);
        // 16 dp in pixels, truncated: at density 2.625 it is 42 px on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        inflate(activity, R.layout.quiz_view, this);

        categoryText = findViewById(R.id.quiz_category);
        timeText = findViewById(R.id.quiz_time);
        scoreText = findViewById(R.id.quiz_score);
        foundText = findViewById(R.id.quiz_found);
        wordText = findViewById(R.id.quiz_word);
        messageText = findViewById(R.id.quiz_message);
        lettersLayout = findViewById(R.id.quiz_letters);

        findViewById(R.id.quiz_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentWord.setLength(0);
                wordText.setText(currentWord);
            }
        });
        findViewById(R.id.quiz_check).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckWord();
            }
        });
    }

    public void SetSoundOn(boolean on) {
        soundOn = on;
    }

    public void StartNewGame(Words words) {
        // Score, round and finished reset here; StartRound resets the per-round state. Words must
        // be set first, since PickCover reads it.
        this.words = words;
        score = 0;
        round = 0;
        finished = false;
        StartRound();
    }

    /**
     * True once the last round has ended.
     */
    public boolean gameOver() {
        return finished;
    }

    public void submitScore() {
        activity.SubmitScore(score);
    }

    /**
     * Stops the round's clock and closes the round-result dialog.
     */
    public void RemoveHandler() {
        handler.removeCallbacks(ticker);
        if (resultDialog != null) {
            resultDialog.dismiss();
        }
    }

    /**
     * Shows what the round that just ended gave: the words found and missed, its points and the
     * total. The dialog's button starts the next round.
     */
    public void ShowResultDialog() {
        // Each cover word not found, listed once even if the cover repeats it.
        ArrayList<String> missedWords = new ArrayList<String>();
        for (String word : cover.wordsCovered) {
            if (!foundWords.contains(word) && !missedWords.contains(word)) {
                missedWords.add(word);
            }
        }

        String message = getResources().getString(R.string.result_found, JoinWords(foundWords)) + "\n"
                + getResources().getString(R.string.result_missed, JoinWords(missedWords)) + "\n"
                + getResources().getString(R.string.result_round_points, roundPoints) + "\n"
                + getResources().getString(R.string.result_total_points, score);

        // Kept so RemoveHandler can dismiss it; not cancelable, so only its button closes it and
        // moves on.
        resultDialog = new AlertDialog.Builder(activity)
                .setTitle(getResources().getString(R.string.result_title, round + 1))
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.next_round, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NextRound();
                    }
                })
                .show();
    }

    private void NextRound() {
        // At round index 5 nothing happens, so round never goes past ROUND_COUNT - 1.
        if (round < ROUND_COUNT - 1) {
            round++;
            StartRound();
        }
    }

    private void StartRound() {
        // Picks a fresh cover; foundWords and currentWord are emptied before the buttons and
        // counters are drawn from it.
        cover = PickCover(round);
        foundWords.clear();
        currentWord.setLength(0);
        roundPoints = 0;
        timeLeft = ROUND_SECONDS;

        BuildLetterButtons();
        categoryText.setText(getResources().getString(R.string.quiz_category, round + 1, ROUND_COUNT,
                getResources().getString(CATEGORIES[round])));
        wordText.setText(currentWord);
        messageText.setText("");
        UpdateTime();
        UpdateScore();

        roundRunning = true;
        // Drops a tick left pending before posting the first one, so one countdown runs at a time.
        handler.removeCallbacks(ticker);
        handler.postDelayed(ticker, 1000);
    }

    private Words.WordCover PickCover(int round) {
        // Case 0 is female names through case 4 cities; the default takes round 5, countries,
        // matching the order of CATEGORIES.
        switch (round) {
            case 0:
                return words.GetRandomFemaleName();
            case 1:
                return words.GetRandomMaleName();
            case 2:
                return words.GetRandomAnimalName();
            case 3:
                return words.GetRandomPlantName();
            case 4:
                return words.GetRandomCityName();
            default:
                return words.GetRandomCountryName();
        }
    }

    // One button per letter of the round, LETTERS_PER_ROW to a row.
    private void BuildLetterButtons() {
        lettersLayout.removeAllViews();
        LinearLayout row = null;

        // With 14 letters, i = 0, 6 and 12 open rows of 6, 6 and 2; row is set at i = 0 before its
        // first use.
        for (int i = 0; i < cover.charset.size(); i++) {
            if (i % LETTERS_PER_ROW == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(HORIZONTAL);
                lettersLayout.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }

            String letter = cover.charset.get(i);
            Button button = new Button(getContext());
            button.setText(letter);
            button.setTag(letter);
            button.setOnClickListener(letterListener);
            // Width 0 with weight 1 splits a row equally among its buttons, so a short last row
            // gets wider buttons.
            row.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    private void CheckWord() {
        if (!roundRunning) {
            return;
        }

        String word = currentWord.toString();
        currentWord.setLength(0);
        wordText.setText(currentWord);

        // The typed word is already cleared; it is checked in order for empty, already found and
        // not in the cover, and only a word passing all three scores.
        if (word.isEmpty()) {
            Refuse(R.string.msg_empty);
        } else if (foundWords.contains(word)) {
            Refuse(R.string.msg_already_found);
        } else if (!cover.wordsCovered.contains(word)) {
            Refuse(R.string.msg_not_in_list);
        } else {
            // Points come from Words.GetPoint and add to both the round and the game total.
            int points = words.GetPoint(word);
            foundWords.add(word);
            roundPoints += points;
            score += points;
            messageText.setText(getResources().getString(R.string.msg_correct, points));
            PlayTone(ToneGenerator.TONE_PROP_ACK);
            UpdateScore();

            // containsAll ignores duplicates in the cover, so the round ends as soon as each
            // distinct word is found.
            if (foundWords.containsAll(cover.wordsCovered)) {
                messageText.setText(R.string.msg_all_found);
                EndRound();
            }
        }
    }

    private void Refuse(int messageId) {
        messageText.setText(messageId);
        PlayTone(ToneGenerator.TONE_PROP_NACK);
    }

    /**
     * Reached from the ticker at zero or from CheckWord when all words are found; roundRunning
     * false stops further letter taps and checks.
     */
    private void EndRound() {
        roundRunning = false;
        handler.removeCallbacks(ticker);

        if (round == ROUND_COUNT - 1) {
            finished = true;
            // When displayInterstitial returns true, this method neither submits the score nor
            // opens the dialog.
            if (!activity.displayInterstitial(AD_CHANCE)) {
                submitScore();
            }
        } else {
            if (!activity.displayInterstitial(AD_CHANCE)) {
                ShowResultDialog();
            }
        }
    }

    private void UpdateTime() {
        timeText.setText(getResources().getString(R.string.quiz_time, timeLeft));
    }

    private void UpdateScore() {
        scoreText.setText(getResources().getString(R.string.quiz_score, score));
        // Passes the found count, the cover's word count and the found words joined by commas,
        // e.g. 3, 8 and "a, b, c".
        foundText.setText(getResources().getString(R.string.quiz_found, foundWords.size(),
                cover.wordsCovered.size(), TextUtils.join(", ", foundWords)));
    }

    private String JoinWords(ArrayList<String> list) {
        if (list.isEmpty()) {
            return getResources().getString(R.string.result_none);
        }
        return TextUtils.join(", ", list);
    }

    private void PlayTone(int tone) {
        if (!soundOn) {
            return;
        }

        // The generator is made on first use and reused for every later beep.
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, TONE_VOLUME);
        }
        toneGenerator.startTone(tone, TONE_MS);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The view leaves the screen when the main menu replaces it: free the audio track.
        if (toneGenerator != null) {
            // Nulling it lets a later beep create a new generator if the view is attached again.
            toneGenerator.release();
            toneGenerator = null;
        }
    }
}
