package ph.eltaria.recording;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;

import ph.eltaria.recording.activities.MainActivity;
import ph.eltaria.recording.activities.PermissionRequestActivity;
import ph.eltaria.recording.logs.LogsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 (start and permissions), 2 (agreement) and 9 (back in MainActivity). */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    /**
     * The order matters: the request is compared against this list in order, and the answer arrays
     * follow it index by index.
     */
    static final String[] ASKED = {Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};

    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // This static field outlives a single test, so it is reset to keep one test's selection
        // out of the next.
        AppState.selectionMode = false;
    }

    /** The manifest's launcher activity, started as the launcher starts it. */
    PermissionRequestActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class is fixed here, but the intent is the manifest's launch intent.
        // setup() runs create, start and resume.
        return Robolectric.buildActivity(PermissionRequestActivity.class, intent).setup().get();
    }

    static void assertOpensMain(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(new ComponentName(from, MainActivity.class), next.getComponent());
        // Handing over must also finish the screen, so that back does not return to it.
        assertTrue(from.isFinishing());
    }

    static int[] answers(int answer) {
        int[] result = new int[ASKED.length];
        Arrays.fill(result, answer);
        return result;
    }

    /** True when a shown TextView in the activity's window has this text (a snackbar's text too). */
    static boolean shows(Activity activity, String text) {
        // Run posted work first. A snackbar, for example, is shown from the main looper.
        ShadowLooper.idleMainLooper();
        return shows(activity.getWindow().getDecorView(), text);
    }

    static boolean shows(View view, String text) {
        // A hidden match does not end the search: it returns false, and the loop goes on through
        // the siblings.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view.isShown();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void grantingAllFromTheLauncherOpensMain() {
        PermissionRequestActivity screen = launch();
        screen.findViewById(R.id.grant).performClick();

        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(4, asked.requestCode);
        assertEquals(Arrays.asList(ASKED), Arrays.asList(asked.requestedPermissions));
        // The shadow's grant must come before the answer, since the activity may check what is
        // held rather than trust the array.
        shadowOf(app).grantPermissions(ASKED);
        screen.onRequestPermissionsResult(4, ASKED, answers(PackageManager.PERMISSION_GRANTED));

        assertTrue(shows(screen, "Permission Granted, Now you can use call recording!"));
        // A full grant clears the first-time flag, so later starts skip the permission screen.
        assertFalse(prefs.getBoolean("isFirstTime", true));
        assertOpensMain(screen);
    }

    @Test
    public void emptyAndDeniedAnswersLeadToRationaleOrSettings() {
        PermissionRequestActivity screen = launch();
        // An interrupted request (no answers) changes nothing.
        screen.onRequestPermissionsResult(4, ASKED, new int[0]);
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(screen.isFinishing());

        // Denied while all three may still explain themselves: the rationale dialog, whose OK asks again for all four.
        for (String permission : ASKED) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        screen.onRequestPermissionsResult(4, ASKED, answers(PackageManager.PERMISSION_DENIED));
        androidx.appcompat.app.AlertDialog rationale = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rationale.isShowing());
        // Showing the rationale does not ask again until OK is pressed.
        assertNull(shadowOf(screen).getLastRequestedPermission());
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Let the dialog's click handling finish before the repeated request is read.
        ShadowLooper.idleMainLooper();
        assertEquals(4, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertEquals(Arrays.asList(ASKED), Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));

        // Two held (which report no rationale) and one denied once: the rationale dialog again.
        for (String permission : ASKED) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, false);
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        // The answers follow ASKED: call log denied, contacts and storage granted, audio denied.
        int d = PackageManager.PERMISSION_DENIED, g = PackageManager.PERMISSION_GRANTED;
        screen.onRequestPermissionsResult(4, ASKED, new int[]{d, g, g, d});
        Dialog reasked = ShadowDialog.getLatestDialog();
        // A fresh dialog is built for each answer, so it must differ from the first.
        assertTrue(reasked instanceof androidx.appcompat.app.AlertDialog && reasked != rationale && reasked.isShowing());

        // Denied for good (one without rationale): the settings dialog, which cannot be cancelled.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
        screen.onRequestPermissionsResult(4, ASKED, answers(PackageManager.PERMISSION_DENIED));
        Dialog settings = ShadowDialog.getLatestDialog();
        assertNotSame(rationale, settings);
        assertTrue(settings.isShowing());
        assertFalse(shadowOf(settings).isCancelable());
        shadowOf(screen).getNextStartedActivity(); // the system's permission screen, asked for again above
        assertNull(shadowOf(screen).getNextStartedActivity());

        settings.findViewById(R.id.btnOkClose).performClick();
        ShadowActivity.IntentForResult open = shadowOf(screen).getNextStartedActivityForResult();
        // The settings screen must be opened with this request code, because the result is matched
        // on it.
        assertEquals(168, open.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, open.intent.getAction());
        // The data is a package URI built from the app's package name.
        assertEquals("package:ph.eltaria.recording", open.intent.getDataString());

        // Back from settings (which always answers RESULT_CANCELED) with the permissions now held: MainActivity,
        // and no first-time checks again.
        shadowOf(app).grantPermissions(ASKED);
        // The result code carries nothing, so the activity must decide by checking what is now
        // held.
        shadowOf(screen).receiveResult(open.intent, Activity.RESULT_CANCELED, null);
        assertFalse(settings.isShowing());
        assertFalse(prefs.getBoolean("isFirstTime", true));
        assertOpensMain(screen);
    }

    @Test
    public void laterStartsGoStraightToMain() {
        // commit() writes synchronously, so the launch that follows reads the new value.
        prefs.edit().putBoolean("isFirstTime", false).commit();
        assertOpensMain(launch());

        // With the flag absent it defaults to a first start, but the held permissions alone must
        // still lead to MainActivity.
        prefs.edit().remove("isFirstTime").commit();
        shadowOf(app).grantPermissions(ASKED);
        assertOpensMain(launch());
    }

    @Test
    public void agreeingIsStored() {
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog agree = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are You Agree?", shadowOf(agree).getTitle().toString());

        agree.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.getBoolean("isAgree", false));
        assertFalse(agree.isShowing());
    }

    @Test
    public void disagreeingClosesTheAppAndAgreedSkipsTheDialog() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog agree = ShadowAlertDialog.getLatestAlertDialog();
        agree.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.getBoolean("isAgree", true));
        assertTrue(main.isFinishing());

        prefs.edit().putBoolean("isAgree", true).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // An unchanged latest dialog shows that no new agreement dialog was built once isAgree is
        // stored.
        assertSame(agree, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Draws the view for a second of frames, so the drawer's slide runs to its end. */
    static void frames(View view) {
        // The bitmap size is irrelevant. Drawing only drives the drawer's animation.
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        // 20 frames of 50 ms make one second.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            view.draw(canvas);
        }
    }


    MainActivity startMain() throws Exception {
        // Agreeing in advance keeps the agreement dialog out of the way.
        prefs.edit().putBoolean("isAgree", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecordingListsTest.settle();
        return main;
    }

    @Test
    public void backClosesDrawerThenPanelThenSelection() throws Exception {
        // One stored recording gives the list a row at index 0. Without it, getChildAt(0) is null.
        new RecordingDatabase(app).insertRecording("Ann", "5550101", "INCOMING", "/sdcard/a.amr", 5000);
        MainActivity main = startMain();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        View panel = main.findViewById(R.id.pager).findViewById(R.id.frm_laymenu);
        View row = ((RecyclerView) main.findViewById(R.id.pager).findViewById(R.id.recyclerView))
                .getChildAt(0).findViewById(R.id.card_view);
        View tools = main.findViewById(R.id.lay_tools);

        // The drawer opens without animation, but back closes it with one, hence the frames below.
        drawer.openDrawer(GravityCompat.START, false);
        main.onBackPressed();
        frames(main.getWindow().getDecorView());
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        row.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        main.onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());

        row.performLongClick();
        assertEquals(View.VISIBLE, tools.getVisibility());
        main.onBackPressed();
        RecordingListsTest.settle();
        assertEquals(View.GONE, tools.getVisibility());
        assertTrue(LogsFragment.getSelectedRecords().isEmpty());
        assertFalse(main.isFinishing());
    }

    @Test
    public void backTwiceWithinOneAndAHalfSecondsLeaves() throws Exception {
        MainActivity main = startMain();
        main.onBackPressed();
        assertTrue(shows(main, "BACK twice to exit"));
        assertFalse(main.isFinishing());

        // After 1.5 s the first press is forgotten: this press only warns again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        main.onBackPressed();
        assertFalse(main.isFinishing());

        // Now only 1000 ms have passed since the warning, inside the 1.5 s window, so this press
        // leaves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
