package com.telvevo.isimsehir;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ShareActionUtils {

    /**
     * Opens the URL with whatever app handles it, usually the browser or the store.
     */
    public static void goToUrl(Context context, String url) {
        // startActivity throws ActivityNotFoundException when no installed app can handle this
        // URL.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
