/*
 * Hosts a word quiz: a menu screen whose buttons start a game, toggle sound, open leaderboards,
 * open ad-consent settings and open external pages, plus interstitial ads shown by chance.
 * Pressing start loads the word list on a background task, then replaces the whole content view
 * with a QuizView. When the game ends, SubmitScore sends the score to the Play Games leaderboard
 * if possible and shows a game-over dialog that rebuilds the menu. mCurScreen is shared state that
 * drives the back button and the ad-close listener, and quizView is set only from game start until
 * the player leaves the game.
 */
package com.telvevo.isimsehir;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.Random;

public class MainActivity extends BaseGameActivity implements View.OnClickListener {

    static final int REQUEST_LEADERBOARD = 10003;
    /**
     * Layout containers that switchToScreen toggles; the one requested is made visible and the
     * rest are hidden.
     */
    static final int[] SCREENS = {R.id.screen_main, R.id.screen_wait};
    /**
     * Every id here is wired to onClick after each inflation of activity_main, with no null check,
     * so each must exist in that layout.
     */
    final static int[] CLICKABLES = {
            R.id.button_start, R.id.button_high_score, R.id.button_sound, R.id.button_ad_prefs, R.id.img_info, R.id.button_more_games
    };


    // The currently visible screen: a layout id or one of the screen id values below.
    private int mCurScreen = -1;
    /**
     * Sentinel values for mCurScreen, kept apart from the layout ids; gameFinishedNoscreen is set
     * in onStop and blocks displayInterstitial until the screen changes again.
     */
    private final int gameFinishedNoscreen = 51515;
    private final int mainScreenId=11111;
    private final int gameScreenId=12345;
    private final int helpScreenId=56789;

    private ConsentUtils consentUtils;

    // Should Sound be on or off?
    private boolean soundOn = true;

    /**
     * Pixels subtracted from the display width to give wid; for example, a 1080 px screen gives
     * wid 1060, and the game-over dialog is then 954 px wide.
     */
    static final int MARGIN = 20;
    int currentPoint = 0;
    private InterstitialAd interstitial;
    /**
     * Returns a constant false, so every caller treats the user as non-premium.
     */
    public boolean isPremium() {//PREMIUM USER
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // Display metrics are read once here; only the width is kept, in wid, for sizing dialogs.
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // The ads SDK is initialised before the consent check, which supplies the ad requests used
        // below.
        MobileAds.initialize(this, getString(R.string.admob_app_id));
        consentUtils = new ConsentUtils(this);//init consent
        consentUtils.checkConsent();

        wid = displayMetrics.widthPixels-MARGIN;
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        // On close, an unfinished game shows its result dialog, a finished game submits its score,
        // and a new ad is preloaded only while the game is not over.
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                if(mCurScreen==gameScreenId && !quizView.gameOver()){
                   quizView.ShowResultDialog();
                }

                if(quizView.gameOver()){
                    quizView.submitScore();
                }

                if(!quizView.gameOver()){
                    requestNewInterstitial();
                }
            }
        });
        // Preloads the first interstitial so that isLoaded can be true by the time a game calls
        // displayInterstitial.
        requestNewInterstitial();

        // Set the click listeners for all buttons
        for (int id : CLICKABLES) {
            findViewById(id).setOnClickListener(this);
        }

        // Makes the volume keys adjust the media stream the game sounds play on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The wait screen stays up until onStart builds the menu.
        switchToScreen(R.id.screen_wait);
    }


    private void requestNewInterstitial() {
        // ConsentUtils builds the request from the user's consent; a null request means no ad is
        // loaded at all.
        AdRequest adRequest = ConsentUtils.getAdRequest(this);
        if (adRequest != null) {
            interstitial.loadAd(adRequest);
        }
    }

    /**
     * Shows a loaded ad with probability randMargin: with 0.3 it shows only when nextDouble
     * exceeds 0.7, about 30% of calls; 0 never shows. Returns true only when show was called.
     */
    public boolean displayInterstitial(double randMargin) {
        // Show the interstitial only if it is loaded, and then only with the given probability.
        if (interstitial.isLoaded() && mCurScreen!=gameFinishedNoscreen) {
            if((new Random()).nextDouble()>(1.0-randMargin)){
                interstitial.show();
                return true;
            }
        }
        return false;
    }
    private void SwitchToGameScreen() {
        // Hides the info icon and shows the wait screen while the words load.
        findViewById(R.id.img_info).setVisibility(View.GONE);
        switchToScreen(R.id.screen_wait);
        // On API 11 and later the task runs on the thread pool rather than the default serial
        // executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            (new StartGameTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            (new StartGameTask()).execute();
        }
    }

    public void InitMainView() {
        // Re-inflating discards any QuizView content view, so the listeners must be attached again
        // to the fresh views.
        setContentView(R.layout.activity_main);
        // Set the onClick listeners for all buttons
        for (int id : CLICKABLES) {
            findViewById(id).setOnClickListener(this);
        }
        switchToMainScreen();

        // Same preference file and key that onClick writes when sound is toggled.
        SharedPreferences sp = getSharedPreferences("com.telvevo.isimsehir", MODE_PRIVATE);
        soundOn = sp.getBoolean("sound", true);
        setSoundText();
    }

    void setSoundText() {
        if (!soundOn) {
            ((TextView) findViewById(R.id.button_sound)).setText(R.string.sound_off);
        } else {
            ((TextView) findViewById(R.id.button_sound)).setText(R.string.sound_on);
        }
    }
    void switchToScreen(int screenId) {
        // make the requested screen visible; hide all others.
        for (int id : SCREENS) {
            // Null check is needed because while a QuizView is the content view, these layout ids
            // do not exist; mCurScreen is still updated.
            if(findViewById(id) !=null){
                findViewById(id).setVisibility(screenId == id ? View.VISIBLE : View.GONE);
            }
        }
        mCurScreen = screenId;
    }

    void switchToMainScreen() {
        // Uses the mainScreenId sentinel, so the back button falls to the exit-confirmation
        // branch.
        mCurScreen=mainScreenId;
        findViewById(R.id.screen_wait).setVisibility(View.GONE);
        findViewById(R.id.button_start).setVisibility(View.VISIBLE);
        findViewById(R.id.button_high_score).setVisibility(View.VISIBLE);
        findViewById(R.id.img_info).setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Behaviour depends on mCurScreen: in a game it confirms and returns to the menu, on the
        // help screen it returns at once, and anywhere else it confirms exiting the app.
        switch (mCurScreen) {
            case gameScreenId://when in game
                // ask confirmation
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.exit)
                        .setMessage(R.string.exit_game_message)
                        .setPositiveButton(R.string.yes , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if(quizView!=null){
                                    // Stops the QuizView's handler before dropping the reference,
                                    // so no queued game callbacks run against a discarded view.
                                    quizView.RemoveHandler();
                                }
                                quizView=null;
                                InitMainView();
                            }})
                        .setNegativeButton(R.string.no , null).show();
                break;
            case helpScreenId://help screen
                InitMainView();
                break;

            default:
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.exit)
                        .setMessage(R.string.exit_app_message)
                        .setPositiveButton(R.string.yes , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                quizView=null;
                                finish();
                            }})
                        .setNegativeButton(R.string.no , null).show();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_start:
                SwitchToGameScreen();
                break;
            case R.id.img_info:
                showPrivacyPolicy();
                break;
            case R.id.button_sound:
                // Toggles sound and persists it at once with a synchronous commit, so the next
                // InitMainView reads the new value.
                soundOn = !soundOn;
                SharedPreferences sp = getSharedPreferences("com.telvevo.isimsehir", MODE_PRIVATE);
                sp.edit().putBoolean("sound", soundOn).commit();
                setSoundText();
                break;
            case R.id.button_high_score:
                showLeaderboards();
                break;
            case R.id.button_more_games:
                // Opens the store page for a fixed package name.
                String packageName = "com.example.wordgame";
                ShareActionUtils.goToUrl(this,"https://play.google.com/store/apps/details?id=" + packageName);
                break;
            case R.id.button_ad_prefs:
                consentUtils.showRevokeDialog();
                break;

        }
    }

    @Override
    protected void submitScore(int myScore,String leaderboardId) {
        // The score is sent only when a Google account is signed in; otherwise it is silently
        // dropped.
        GoogleSignInAccount signedInAccount = GoogleSignIn.getLastSignedInAccount(this);
        if(signedInAccount!=null) {
            Games.getLeaderboardsClient(this,signedInAccount).submitScore(leaderboardId, myScore);
        }
    }

    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void showLeaderboards() { // show leaderboards
        // Shows nothing unless there is a connection and the sign-in check passes; if fetching the
        // leaderboard intent fails, a no-internet toast appears.
        if (checkInternetConnection()) {
            if (checkedIsSignedIn()) {
                GoogleSignInAccount signedInAccount = GoogleSignIn.getLastSignedInAccount(this);
                if(signedInAccount!=null) {
                    Games.getLeaderboardsClient(this, signedInAccount).getAllLeaderboardsIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            // The leaderboard screen is launched with request code 5001.
                            startActivityForResult(intent, 5001);
                        }
                    })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    Toast.makeText(MainActivity.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                                }
                            });
                }else{
                    logDebug("signedInAccount null");
                }
            }
        }
    }


    @Override
    public void onStop() {
        stopKeepingScreenOn();
        // Setting the sentinel here stops displayInterstitial from showing ads while the activity
        // is not visible.
        mCurScreen=gameFinishedNoscreen;
        if(quizView!=null){
            quizView.RemoveHandler();
        }

        super.onStop();
    }

    @Override
    public void onStart() {
        // onStart always ends on the menu, because InitMainView replaces any game view left from
        // before onStop.
        switchToScreen(R.id.screen_wait);
        super.onStart();
        InitMainView();
    }
    /**
     * Usable width in pixels, set in onCreate as the screen width minus MARGIN.
     */
    double wid = 0;
    String curResult;
    private Dialog dialog;
    /**
     * Non-null from StartGameTask.onPostExecute until the player leaves the game through the back
     * dialog.
     */
    QuizView quizView;
    TextView dialogText;
    Words words;
    protected boolean finished=false;

    /**
     * Stores the score and builds the result text; the leaderboard submit happens only with a
     * network and sign-in, but the dialog is shown either way.
     */
    public void SubmitScore(int p){
        currentPoint=p;
        curResult=getString(R.string.your_point) + " :" + p;
        if(haveNetworkConnection() && isSignedIn()){
            submitScore(p,getResources().getString(R.string.leaderboard_id));
            ShowGameOverDialog(curResult);
        }else{
            ShowGameOverDialog(curResult);
        }
    }

    /**
     * The dialog is not cancelable, so only its main-menu button closes it; that button also stops
     * the quiz handler and rebuilds the menu.
     */
    public void ShowGameOverDialog(String msg) {
        int dialogWidth;
        dialogWidth = (int) (wid * 0.90); // Width

        dialog = new Dialog(this, R.style.Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.game_over_dialog);
        dialog.getWindow().setLayout(dialogWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(false);
        dialogText = dialog.findViewById(R.id.btnscore);
        dialogText.setText(msg);

        Button back = dialog.findViewById(R.id.mainMenuBtn);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                if(quizView!=null){
                    quizView.RemoveHandler();
                }
                InitMainView();
            }
        });
        dialog.show();
    }


    public boolean haveNetworkConnection() {
        boolean wifiConnected = false;
        boolean mobileConnected = false;
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only networks typed WIFI or MOBILE count; a connected network of any other type leaves
        // the result false.
        for (NetworkInfo info : connMgr.getAllNetworkInfo()) {
            if (info.getTypeName().equalsIgnoreCase("WIFI"))if (info.isConnected())
                wifiConnected = true;
            if (info.getTypeName().equalsIgnoreCase("MOBILE"))
                if (info.isConnected())
                    mobileConnected = true;
        }

        return wifiConnected || mobileConnected;
    }


    void stopKeepingScreenOn() {
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void showPrivacyPolicy(){
        // Opens the policy page in a browser only when Utils reports a network; otherwise the tap
        // does nothing.
        if(Utils.haveNetworkConnection(this)) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.studio.example/pp.html"));
            startActivity(browserIntent);
        }
    }

    private class StartGameTask extends AsyncTask<Void, Integer, Integer> {

        public StartGameTask() {
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Loads the word list on a worker thread so the main thread can keep showing the wait
            // screen; the returned 1 is not used.
            words = Words.GetInstance(MainActivity.this);
            words.LoadWords();
            return 1;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Integer result) {

            // Runs on the UI thread: the old screens are hidden before the QuizView replaces the
            // layout.
            for (int id : SCREENS) {
                View view=findViewById(id);
                if(view!=null){
                    findViewById(id).setVisibility(View.GONE);
                }
            }

            quizView = new QuizView(MainActivity.this);
            // Sound setting is passed before the game starts, so the first round already uses it.
            quizView.SetSoundOn(soundOn);
            setContentView(quizView);
            // Marks the game as active, which the back button and the ad-close listener check.
            mCurScreen=gameScreenId;

            quizView.StartNewGame(words);
        }
    }

}
