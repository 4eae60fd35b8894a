package com.telvevo.isimsehir;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

/**
 * Asks the player whether ads may be personalised and keeps the answer. Ad requests are built
 * from that answer; none is built while the player has not answered.
 */
public class ConsentUtils {

    /**
     * Kept apart from other preferences. Whether the key is present, not its value, marks an
     * answered dialog.
     */
    private static final String PREFS_NAME = "com.telvevo.isimsehir.consent";
    private static final String KEY_PERSONALIZED = "personalized_ads";

    /**
     * An activity rather than any context, since the dialog needs a window.
     */
    private Activity activity;

    public ConsentUtils(Activity activity) {
        this.activity = activity;
    }

    /**
     * Shows the consent dialog only when no choice is stored yet.
     */
    public void checkConsent() {
        // Uses contains and not getBoolean, because a stored false is an answer too.
        if (!getPreferences(activity).contains(KEY_PERSONALIZED)) {
            showConsentDialog();
        }
    }

    /**
     * Shows the consent dialog again, so a stored choice can be changed.
     */
    public void showRevokeDialog() {
        showConsentDialog();
    }

    /**
     * Null while no choice is stored. Otherwise a request that follows the choice: the
     * non-personalised one carries AdMob's npa=1 extra.
     */
    public static AdRequest getAdRequest(Context context) {
        SharedPreferences sp = getPreferences(context);
        // Callers get null until the dialog is answered.
        if (!sp.contains(KEY_PERSONALIZED)) {
            return null;
        }

        AdRequest.Builder builder = new AdRequest.Builder();
        // The default false never applies here, since the key was found above.
        if (!sp.getBoolean(KEY_PERSONALIZED, false)) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        return builder.build();
    }

    private void showConsentDialog() {
        // Not cancelable, so back or an outside tap cannot close it without a choice.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.consent_title)
                .setMessage(R.string.consent_message)
                .setCancelable(false)
                .setPositiveButton(R.string.consent_personalized, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        storeChoice(true);
                    }
                })
                .setNegativeButton(R.string.consent_non_personalized, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        storeChoice(false);
                    }
                })
                .show();
    }

    private void storeChoice(boolean personalized) {
        // apply writes to disk in the background, but getAdRequest sees the new value at once.
        getPreferences(activity).edit().putBoolean(KEY_PERSONALIZED, personalized).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
