package start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zzp;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's part that Robolectric lacks, for the start commands and the tests: the content
 * provider a phone starts from the manifest, networks with their type names, the Google account a
 * player signed in with before, and a media player that plays any video.
 */
public final class Phone {

    private Phone() {
    }

    public static void setUp() {
        // Registered before anything else, so the app's image loading has its provider.
        Robolectric.setupContentProvider(PicassoProvider.class);
        setOnline(true);
        // Every data source reports a 5000 ms duration and prepares after 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 100));
    }

    /**
     * Online: a connected WIFI network is the active one. Offline: no network is connected.
     */
    public static void setOnline(boolean online) {
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager)
                context().getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, "WIFI", online);
        // Cleared first, so networks from an earlier call do not linger.
        connectivity.clearAllNetworks();
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // A mobile network always exists but never connects, so WIFI is the only connection.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
        // Offline, there is no active network at all, not a disconnected one.
        connectivity.setActiveNetworkInfo(online ? wifi : null);
    }

    /**
     * A phone where the player signed in to Google before, or where nobody is signed in. Goes
     * through the auth library's own account storage.
     */
    public static void setSignedIn(boolean signedIn) {
        if (signedIn) {
            // Written to the library's own storage, so the app reads the account back the way it
            // does on a phone.
            zzp.zzd(context()).zzc(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN, GoogleSignInAccount.createDefault());
        } else {
            zzp.zzd(context()).clear();
        }
    }

    private static NetworkInfo network(int type, String typeName, boolean connected) {
        // Subtype 0, and always reported as available.
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // A phone's networks are named by their type; Robolectric's have no name.
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        return info;
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
