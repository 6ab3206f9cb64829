package ph.eltaria.recording;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ph.eltaria.recording.activities.IgnoreContactActivity;
import ph.eltaria.recording.activities.MainActivity;
import ph.eltaria.recording.activities.RecycleBinList;
import ph.eltaria.recording.activities.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: the drawer's items and its header switch, on MainActivity after the user agreed. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    private Application app;
    private MainActivity activity;
    private NavigationView nav;
    private DrawerLayout drawer;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // isAgree records the user's agreement, which these tests take as given.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isAgree", true).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        nav = activity.findViewById(R.id.nav_view);
        drawer = activity.findViewById(R.id.drawer_layout);
    }

    /** Opens the drawer, picks the item, checks the drawer closed, returns the started activity. */
    private Intent pick(int itemId) {
        // Passing false opens the drawer with no animation, so it is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(activity.onNavigationItemSelected(nav.getMenu().findItem(itemId)));
        // No frames are drawn here, so the close animation is stepped as a frame would step it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // This steps the drawer's drag helper the way a drawn frame would.
        drawer.computeScroll();
        ShadowLooper.idleMainLooper();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // This is null when the item started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        Intent chooser = pick(R.id.share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(activity.getString(R.string.app_name)));

        assertEquals(SettingsActivity.class.getName(), pick(R.id.setting).getComponent().getClassName());
        Intent store = pick(R.id.feedback);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // checkActivities is off here, so the store intent counts as started even with no store
        // app.
        assertEquals("market://details?id=ph.eltaria.recording", store.getDataString());
        assertEquals(RecycleBinList.class.getName(), pick(R.id.recyclebin).getComponent().getClassName());
        assertEquals(IgnoreContactActivity.class.getName(), pick(R.id.ignorelist).getComponent().getClassName());
    }

    @Test
    public void withoutAStoreAppMoreAppsToastsAndFeedbackOpensTheWebPage() {
        // With checkActivities on, an intent nothing resolves fails to start. Only the web URL
        // below has a handler.
        shadowOf(app).checkActivities(true);
        String web = "https://play.google.com/store/apps/details?id=ph.eltaria.recording&hl=en";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);

        // "more" starts nothing without a store app and shows a toast instead.
        assertNull(pick(R.id.more));
        assertEquals("You don't have Google Play installed", ShadowToast.getTextOfLatestToast());
        // Feedback falls back from the market URI to the store web page.
        assertEquals(web, pick(R.id.feedback).getDataString());
    }

    @Test
    public void headerSwitchStartsAndStopsTheRecordingService() {
        TextView state = nav.getHeaderView(0).findViewById(R.id.txtState);
        // A Switch is a TextView, so the cast only needs performClick.
        TextView serviceSwitch = nav.getHeaderView(0).findViewById(R.id.sw_startstop);
        Intent service = new Intent(app, CallDetectServiceOld.class);

        serviceSwitch.performClick();
        ShadowLooper.idleMainLooper();
        // The first click turns the service on: the preference is set, the header reads "Enabled"
        // and the service is started.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("startCallService", false));
        assertEquals("Enabled", state.getText().toString());
        assertEquals(service.getComponent(), shadowOf(app).getNextStartedService().getComponent());

        serviceSwitch.performClick();
        ShadowLooper.idleMainLooper();
        // The default is true here, so false proves the second click wrote it.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("startCallService", true));
        assertEquals("Disabled", state.getText().toString());
        assertEquals(service.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
    }
}
