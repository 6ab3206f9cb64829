package ph.eltaria.recording;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.FrameLayout;

/**
 * State shared between the activities, the four tabs and the adapters, held in static fields.
 */
public class AppState {

    /**
     * The recording last shown in a tab's details panel; the panel's buttons and the player act on it.
     */
    public static Recording selectedRecording;

    /**
     * The details panel of the tab whose view was created last.
     */
    public static FrameLayout menuLayout;

    /**
     * Each tab's own details panel, so that MainActivity can close the one of the current page.
     */
    public static View allPanel, incomingPanel, outgoingPanel, importantPanel;

    /**
     * True while the rows of a list are being selected.
     */
    public static boolean selectionMode;

    /**
     * Authority of the manifest's FileProvider, through which recordings are shared.
     */
    public static final String FILE_PROVIDER = "ph.eltaria.recording.fileprovider";

    /**
     * Ads are shown only while the device has a connected network, since no ad can load without one.
     */
    public static boolean isAdsEnabled(Context context) {
        // getActiveNetworkInfo returns null when no network is active, so the null check must come
        // first. A network that exists but is still connecting counts as none, and no ads are
        // shown for it.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
