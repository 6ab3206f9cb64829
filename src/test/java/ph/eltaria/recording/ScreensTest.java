package ph.eltaria.recording;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ph.eltaria.recording.activities.IgnoreContactActivity;
import ph.eltaria.recording.activities.MainActivity;
import ph.eltaria.recording.activities.PlayerActivity;
import ph.eltaria.recording.activities.RecycleBinList;
import ph.eltaria.recording.activities.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player, ignore list, recycle bin, settings and ad-free screens, driven through their views. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private final RecordingDatabase store = new RecordingDatabase(app);

    /** Phone data rows for the contact picker: id 1 has a name, id 2 has none. */
    public static class PhoneProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"data1", "display_name"});
            // Any id other than "1" gets the nameless row, so ".../phones/2" exercises the
            // UnknownNumber_ naming.
            if (uri.getLastPathSegment().equals("1")) c.addRow(new Object[]{"555 1234", "Alice"});
            else c.addRow(new Object[]{"777", null});
            return c;
        }
        /**
         * The picker only queries, so the other operations do nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        // Background work runs on the caller; onPostExecute still waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // These statics outlive a single test, so reset them here: every screen then starts in add
        // mode and outside multi-select.
        IgnoreContactActivity.ignoring = false;
        RecycleBinList.multiSelectMode = false;
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * Writes 16 zero bytes so the file exists. Playback never reads them, since the media shadow
     * answers from registered info. The absolute path returned must match the one handed to the
     * player.
     */
    private String file(String name) throws Exception {
        File f = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[16]);
        }
        return f.getAbsolutePath();
    }

    /**
     * The resource id the drawable was loaded from, for comparison with R.drawable ids.
     */
    private static int drawableOf(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Texts of view id in each row, in adapter order. */
    private static List<String> rows(Activity a, int id) {
        RecyclerView list = a.findViewById(R.id.recyclerView);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            out.add(text(list.findViewHolderForAdapterPosition(i).itemView, id));
        }
        return out;
    }

    private static View row(Activity a, int position) {
        return ((RecyclerView) a.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Depth first, root included.
     */
    private static <T extends View> List<T> find(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), type, out);
        }
        return out;
    }

    private MainActivity startMain() {
        // commit writes synchronously, so the flag is in place before setup() runs onCreate.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isAgree", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    private static Recording recording(String name, String path, int length) {
        Recording r = new Recording();
        r.setRecordingName(name);
        r.setFilePath(path);
        r.setLength(length);
        return r;
    }

    // Job 12: name, mm:ss length, play/pause, ticking progress.
    @Test
    public void playerPlaysAndPausesSelectedRecording() throws Exception {
        String path = file("rec.amr");
        // Robolectric's player shadow plays only sources registered here, keyed by the exact path
        // string. 125000 ms is 2 min 5 s, hence "02:05"; the 0 is the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(125000, 0));
        AppState.selectedRecording = recording("Alice", path, 125000);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        assertEquals("Alice", text(player.getWindow().getDecorView(), R.id.file_name_text_view));
        assertEquals("02:05", text(player.getWindow().getDecorView(), R.id.file_length_text_view));

        View fab = player.findViewById(R.id.fab_play);
        fab.performClick();
        idle();
        assertEquals(R.drawable.ic_media_pause, drawableOf(fab));
        MediaPlayer mp = ReflectionHelpers.getField(player, "mediaPlayer");
        assertTrue(mp.isPlaying());
        // Advances the main looper clock by one second so the progress updater runs; 1000 ms shows
        // as "00:01".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("00:01", text(player.getWindow().getDecorView(), R.id.current_progress_text_view));

        fab.performClick();
        assertEquals(R.drawable.ic_media_play, drawableOf(fab));
        assertFalse(mp.isPlaying());
    }

    // Job 12, error paths: a recording whose file is gone, or is there but can't be played (at once, or after a drag
    // of the seek bar).
    @Test
    public void playerClosesWithToastWhenFileMissingOrUnplayable() throws Exception {
        // The file is never created, so this takes the missing-file branch.
        AppState.selectedRecording = recording("Gone", new File(app.getFilesDir(), "none.amr").getPath(), 1000);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        player.findViewById(R.id.fab_play).performClick();
        assertEquals("This Recording May Removed From The File Directory Path!", ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());

        String path = file("bad.amr");
        // Makes the player fail on this path as if the file were unplayable, though the file
        // itself exists.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("unplayable"));
        AppState.selectedRecording = recording("Bad", path, 1000);
        for (boolean dragFirst : new boolean[]{false, true}) {
            player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
            SeekBar bar = player.findViewById(R.id.seekbar);
            // Simulates a user drag (fromUser true) to 500 before play, so the seek path also
            // reaches the same failure.
            if (dragFirst) shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
            player.findViewById(R.id.fab_play).performClick();
            assertEquals("This Recording Can't Be Played!", ShadowToast.getTextOfLatestToast());
            assertTrue(player.isFinishing());
        }
    }

    // Job 13: list, pick a contact (request 144), check a row, remove it.
    @Test
    public void ignoreListAddsPickedContactAndRemovesChecked() {
        // Registered under the contacts authority so the picked phone URI resolves to
        // PhoneProvider.
        Robolectric.setupContentProvider(PhoneProvider.class, "com.android.contacts");
        store.addIgnoredContact("Bob", "999");
        IgnoreContactActivity screen = Robolectric.buildActivity(IgnoreContactActivity.class).setup().get();
        idle();
        assertEquals(List.of("Bob"), rows(screen, R.id.txt_title));
        assertEquals(List.of("999"), rows(screen, R.id.txt_number));

        View fab = screen.findViewById(R.id.fab_add);
        fab.performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("vnd.android.cursor.dir/phone_v2", pick.intent.getType());
        assertEquals(144, pick.requestCode);
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/1")));
        idle();
        assertTrue(rows(screen, R.id.txt_title).contains("Alice"));
        // The provider returns "555 1234"; the screen keeps the number without the space.
        assertTrue(rows(screen, R.id.txt_number).contains("5551234"));

        // Row order is not assumed, so Bob is found by name.
        int bob = rows(screen, R.id.txt_title).indexOf("Bob");
        row(screen, bob).performClick();
        idle();
        assertEquals(R.drawable.removecontact, drawableOf(fab));
        fab.performClick();
        idle();
        assertFalse(store.isContactIgnored("999"));
        assertTrue(store.isContactIgnored("5551234"));

        // After the removal the button adds again.
        assertEquals(R.drawable.addcontact, drawableOf(fab));
        fab.performClick();
        assertEquals(144, shadowOf(screen).getNextStartedActivityForResult().requestCode);
    }

    // Job 13 rules: a nameless contact is stored as UnknownNumber_<number>; check-all then remove empties the list.
    @Test
    public void ignoreListNamesUnknownNumbersAndRemovesAllChecked() {
        Robolectric.setupContentProvider(PhoneProvider.class, "com.android.contacts");
        store.addIgnoredContact("Bob", "999");
        IgnoreContactActivity screen = Robolectric.buildActivity(IgnoreContactActivity.class).setup().get();
        idle();
        View fab = screen.findViewById(R.id.fab_add);
        fab.performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/2")));
        idle();
        assertTrue(rows(screen, R.id.txt_title).contains("UnknownNumber_777"));

        screen.findViewById(R.id.checkall).performClick();
        idle();
        assertEquals(R.drawable.removecontact, drawableOf(fab));
        fab.performClick();
        idle();
        assertTrue(store.getIgnoredContacts().isEmpty());
        assertEquals(0, rows(screen, R.id.txt_title).size());
        View checkAll = screen.findViewById(R.id.checkall);
        // With the list empty, the check-all button is back to unselected and still toggles.
        assertEquals(R.drawable.select, drawableOf(checkAll));
        checkAll.performClick();
        idle();
        assertEquals(R.drawable.selectp, drawableOf(checkAll));

        // A screen opened after one was left in remove mode starts in add mode.
        IgnoreContactActivity again = Robolectric.buildActivity(IgnoreContactActivity.class).setup().get();
        again.findViewById(R.id.fab_add).performClick();
        assertEquals(144, shadowOf(again).getNextStartedActivityForResult().requestCode);
    }

    // Job 14: from the drawer, long press selects, restore brings a row back to the main screen's lists,
    // select all + delete removes rows and files.
    @Test
    public void recycleBinRestoresAndDeletesPermanently() throws Exception {
        String pathA = file("a.amr"), pathB = file("b.amr");
        // insertRecording returns a long row id, while moveToRecycleBin takes an int.
        store.moveToRecycleBin((int) store.insertRecording("Ann", "1", "INCOMING", pathA, 1000));
        store.moveToRecycleBin((int) store.insertRecording("Ben", "2", "OUTGOING", pathB, 2000));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isAgree", true).commit();
        ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainScreen.get();
        idle();
        // Called directly instead of clicking the drawer; the intent it starts is then used to
        // build the bin screen.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.recyclebin));
        Intent open = shadowOf(main).getNextStartedActivity();
        // Sends the main screen to the background as leaving it would, so the restart().resume()
        // below shows whether it reloads its lists.
        mainScreen.pause().stop();
        RecycleBinList bin = Robolectric.buildActivity(RecycleBinList.class, open).setup().get();
        idle();
        List<String> names = rows(bin, R.id.contactName);
        assertEquals(2, names.size());
        View tools = bin.findViewById(R.id.lay_tools);

        // A plain tap outside selection mode opens nothing, on this screen or behind it.
        int ann = names.indexOf("Ann");
        row(bin, ann).findViewById(R.id.card_view).performClick();
        idle();
        // A static panel of the main screen; it staying hidden shows the tap opened nothing behind
        // the bin.
        assertEquals(View.GONE, AppState.allPanel.getVisibility());
        assertEquals(View.GONE, tools.getVisibility());

        row(bin, ann).findViewById(R.id.card_view).performLongClick();
        idle();
        assertEquals(View.VISIBLE, tools.getVisibility());
        bin.findViewById(R.id.restore).performClick();
        idle();
        assertEquals(List.of("Ben"), rows(bin, R.id.contactName));
        // Only Ann is active here, so index 0 is her.
        assertEquals("Ann", store.getActiveRecordings().get(0).getRecordingName());
        assertEquals(View.GONE, tools.getVisibility());

        row(bin, 0).findViewById(R.id.card_view).performLongClick();
        idle();
        bin.findViewById(R.id.selectall).performClick();
        bin.findViewById(R.id.delete).performClick();
        idle();
        assertTrue(store.getRecycledRecordings().isEmpty());
        assertEquals(1, store.getActiveRecordings().size());
        assertFalse(new File(pathB).exists());
        // Only rows still in the bin are deleted along with their files, so Ann's restored file
        // stays.
        assertTrue(new File(pathA).exists());
        assertEquals(0, rows(bin, R.id.contactName).size());

        bin.onBackPressed();
        mainScreen.restart().resume();
        idle();
        assertEquals(List.of("Ann"), rows(main, R.id.contactName));
    }

    // Job 14 rule: back first leaves the selection, then the screen.
    @Test
    public void recycleBinBackLeavesSelectionFirst() throws Exception {
        store.moveToRecycleBin((int) store.insertRecording("Ann", "1", "INCOMING", file("a.amr"), 1000));
        RecycleBinList bin = Robolectric.buildActivity(RecycleBinList.class).setup().get();
        idle();
        row(bin, 0).findViewById(R.id.card_view).performLongClick();
        idle();
        bin.onBackPressed();
        assertEquals(View.GONE, bin.findViewById(R.id.lay_tools).getVisibility());
        assertFalse(bin.isFinishing());
        bin.onBackPressed();
        assertTrue(bin.isFinishing());
    }

    private SettingsActivity openSettingsFromDrawer() {
        MainActivity main = startMain();
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.setting));
        Intent next = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
    }

    // Job 15: each control stores its preference with the type the readers use.
    @Test
    public void settingsStoreEveryPreference() {
        SettingsActivity s = openSettingsFromDrawer();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        s.findViewById(R.id.chk_recyclebin).performClick();
        s.findViewById(R.id.chk_notification).performClick();
        s.findViewById(R.id.chk_autospeacker).performClick();
        ((EditText) s.findViewById(R.id.edt_pin)).setText("1234");
        s.findViewById(R.id.chk_askpin).performClick();
        s.findViewById(R.id.rb_mp4).performClick();
        s.findViewById(R.id.rb_voice_communication).performClick();
        ((EditText) s.findViewById(R.id.edt_autoday)).setText("7");
        ((EditText) s.findViewById(R.id.edt_dir)).setText("/sdcard/Calls");
        s.findViewById(R.id.btn_save).performClick();

        assertTrue(prefs.getBoolean("recyclebin", false));
        // Each asserted value is the opposite of its getter's default, so a missing write fails
        // the check.
        assertFalse(prefs.getBoolean("notification", true));
        assertTrue(prefs.getBoolean("autospeacker", false));
        assertTrue(prefs.getBoolean("askpin", false));
        assertEquals("1234", prefs.getString("pin", null));
        // Format and source are stored as ints, not strings.
        assertEquals(4, prefs.getInt("audioformat", 0));
        assertEquals(3, prefs.getInt("audiosource", 0));
        assertEquals(7, prefs.getInt("autoday", 0));
        assertEquals("/sdcard/Calls", prefs.getString("dir", null));
    }

    // Job 15 rules: the PIN lock needs a PIN; days must be a number.
    @Test
    public void settingsRefuseLockWithoutPinAndNonNumericDays() {
        SettingsActivity s = openSettingsFromDrawer();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        s.findViewById(R.id.chk_askpin).performClick();
        assertEquals("Enter a PIN first", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("askpin", false));
        assertFalse(((android.widget.CheckBox) s.findViewById(R.id.chk_askpin)).isChecked());

        ((EditText) s.findViewById(R.id.edt_autoday)).setText("abc");
        s.findViewById(R.id.btn_save).performClick();
        assertEquals("Days must be a number", ShadowToast.getTextOfLatestToast());
        // A refused value writes nothing, not even a default.
        assertFalse(prefs.contains("autoday"));
    }

    // Job 17: the screens open with empty ad views and the interstitial never loads.
    @Test
    public void screensShowNoAds() {
        MainActivity main = startMain();
        List<AdView> banners = find(main.getWindow().getDecorView(), AdView.class, new ArrayList<>());
        // Keeps the loop below from passing on an empty list.
        assertFalse(banners.isEmpty());
        for (AdView banner : banners) assertEquals(0, banner.getChildCount());

        // The player is only opened, never played, so the missing file is never reached.
        AppState.selectedRecording = recording("Alice", "/none.amr", 1000);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        assertEquals(0, ((NativeExpressAdView) player.findViewById(R.id.adView)).getChildCount());

        IgnoreContactActivity ignore = Robolectric.buildActivity(IgnoreContactActivity.class).setup().get();
        idle();
        assertEquals(0, ((AdView) ignore.findViewById(R.id.ad_view)).getChildCount());
        assertEquals(View.GONE, ignore.findViewById(R.id.layad).getVisibility());
        assertFalse(((MyApplication) app).isAdLoaded());
    }
}
