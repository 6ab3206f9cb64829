package ph.eltaria.recording;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.FutureTask;

import ph.eltaria.recording.activities.MainActivity;
import ph.eltaria.recording.activities.PlayerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 3 to 7: the four recording tabs of MainActivity, their details panels, stars, selection tools and search,
 * over rows put in the store before the activity starts.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingListsTest {
    private Context ctx;
    private RecordingDatabase db;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        db = new RecordingDatabase(ctx);
        // selectionMode is static, so it would carry over from an earlier test without this reset.
        AppState.selectionMode = false;
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("isAgree", true).commit();
    }

    /** Lets the app's AsyncTasks finish (they run one after another) and runs what they post, three rounds deep. */
    static void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            // The serial executor runs tasks in order. Once the marker has run, every task queued
            // before it has finished.
            FutureTask<Void> marker = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(marker);
            marker.get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A recording with a real file. */
    private File add(String name, String number, String type, long length) throws Exception {
        // A real file gives share, delete and the player something on disk.
        File file = new File(ctx.getFilesDir(), name + ".amr");
        file.createNewFile();
        db.insertRecording(name, number, type, file.getPath(), length);
        return file;
    }

    private Recording stored(String name) {
        for (Recording r : db.getActiveRecordings()) if (r.getRecordingName().equals(name)) return r;
        return null;
    }

    private void start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        settle();
    }

    private void showTab(int tab) throws Exception {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(tab, false);
        settle();
    }

    private View page(int tab) {
        // This is FragmentPagerAdapter's tag: "android:switcher:" + pager id + ":" + position.
        // Only pages kept beside the current one have a view.
        return main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab).getView();
    }

    /** The tab's rows as laid out, top first. */
    private List<View> rows(int tab) {
        RecyclerView list = page(tab).findViewById(R.id.recyclerView);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        // RecyclerView children are not kept in screen order, so they are sorted by top.
        rows.sort((a, b) -> a.getTop() - b.getTop());
        return rows;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int icon(View v, int id) {
        // The resource id the drawable was made from tells which icon is shown.
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private List<String> names(int tab) {
        List<String> names = new ArrayList<>();
        for (View row : rows(tab)) names.add(text(row, R.id.contactName));
        return names;
    }

    private View row(int tab, String name) {
        for (View row : rows(tab)) if (text(row, R.id.contactName).equals(name)) return row;
        throw new AssertionError(name + " not in tab " + tab);
    }

    /** Everything a row shows: name, number, date, duration, call type, star. */
    private List<String> shown(int tab) {
        List<String> out = new ArrayList<>();
        for (View row : rows(tab)) {
            out.add(text(row, R.id.contactName) + " " + text(row, R.id.phone_number) + " " + text(row, R.id.call_dated)
                    + " " + text(row, R.id.call_duration)
                    + (icon(row, R.id.imgCalltype) == R.drawable.incoming_ic ? " in" : "")
                    + (icon(row, R.id.imgCalltype) == R.drawable.outgoing_ic ? " out" : "")
                    + (icon(row, R.id.star) == R.drawable.fav_ic_fill ? " *" : "")
                    + (icon(row, R.id.star) == R.drawable.fav_ic ? " -" : ""));
        }
        return out;
    }

    private String date(String name) {
        // This is the same pattern the rows use for call_dated.
        return new SimpleDateFormat("dd/MM/yyyy , hh:mm aa").format(new Date(stored(name).getTimeAdded()));
    }

    /** Rows saved while the app is in the background show when it comes back. */
    @Test
    public void tabsShowTheirRowsNewestFirstAndReloadOnReturn() throws Exception {
        start();
        // The activity is stopped before rows are added, so they can appear only through the
        // reload on return.
        controller.pause().stop();
        add("Ann", "111", "INCOMING", 125000);
        add("Ben", "222", "OUTGOING", 3700000);
        add("Cid", "333", "INCOMING", 5000);
        add("Dan", "444", "OUTGOING", 1000);
        db.toggleImportant(stored("Ann"));
        db.moveToRecycleBin(stored("Dan").getId());
        // Durations print as minutes:seconds: 125000 ms is 02:05 and 3700000 ms is 61:40, with no
        // hours field.
        String ann = "Ann 111 " + date("Ann") + " 02:05 in *";
        String ben = "Ben 222 " + date("Ben") + " 61:40 out -";
        String cid = "Cid 333 " + date("Cid") + " 00:05 in -";
        controller.restart().resume();
        settle();
        // Dan is in the bin, so it is not listed. Rows are newest first: Cid, Ben, Ann.
        assertEquals(Arrays.asList(cid, ben, ann), shown(0));
        assertEquals(Arrays.asList(cid, ann), shown(1));
        // Showing tab 3 keeps tab 2 beside it, so both pages have views.
        showTab(3);
        assertEquals(Arrays.asList(ben), shown(2));
        assertEquals(Arrays.asList(ann), shown(3));

        controller.pause().stop();
        add("Eve", "555", "OUTGOING", 1000);
        db.toggleImportant(stored("Eve"));
        String eve = "Eve 555 " + date("Eve") + " 00:01 out *";
        controller.restart().resume();
        settle();
        assertEquals(Arrays.asList(eve, ben), shown(2));
        assertEquals(Arrays.asList(eve, ann), shown(3));
    }

    /** A shared stream is a content URI (a file URI leaving the app crashes it on Android 7+) that serves the file. */
    private void assertShared(File file, Uri stream) {
        assertEquals("content", stream.getScheme());
        try (Cursor served = ctx.getContentResolver().query(stream, null, null, null, null)) {
            served.moveToFirst();
            assertEquals(file.getName(), served.getString(served.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        }
    }

    /** The screen resumed twice before either reload has read the store: every tab still shows each row once. */
    @Test
    public void overlappingReloadsShowEachRowOnce() throws Exception {
        add("Ann", "111", "INCOMING", 1000);
        add("Ben", "222", "OUTGOING", 1000);
        db.markImportant(db.getActiveRecordings());
        start();
        // These are the expected names for tabs 0 to 3. Both rows are important.
        String[][] shown = {{"Ben", "Ann"}, {"Ann"}, {"Ben"}, {"Ben", "Ann"}};
        for (int tab : new int[]{0, 2}) { // the tabs kept beside it reload too
            showTab(tab);
            List<Runnable> held = new ArrayList<>();
            // Holding the tasks lets both resumes start a reload before either one reads the
            // store.
            ShadowPausedAsyncTask.overrideExecutor(held::add);
            controller.pause().resume().pause().resume();
            // The real executor is restored before the held reloads run, so what they queue runs
            // normally.
            ShadowPausedAsyncTask.overrideExecutor(AsyncTask.SERIAL_EXECUTOR);
            held.forEach(Runnable::run);
            settle();
            // Only the current tab and its neighbours have views.
            for (int t = Math.max(0, tab - 1); t <= tab + 1; t++) assertEquals(Arrays.asList(shown[t]), names(t));
        }
    }

    /** Taps the row and checks the tab's panel opens with it, then taps one of the panel's buttons. */
    private void openAndPress(int tab, String name, int button) throws Exception {
        row(tab, name).findViewById(R.id.card_view).performClick();
        View panel = page(tab).findViewById(R.id.frm_laymenu);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(name, text(panel, R.id.contactName));
        assertEquals(stored(name).getMobileNumber(), text(panel, R.id.phone_number));
        panel.findViewById(button).performClick();
        settle();
    }

    private void detailsPanelActions(int tab) throws Exception {
        add("Ada", "444", "INCOMING", 1000);
        add("Bob", "666", "OUTGOING", 1000);
        // A number with a space checks that the ignore list stores it without spaces.
        add("Ann", "111 22", "INCOMING", 1000);
        add("Amy", "333", "INCOMING", 1000);
        add("Ben", "555", "OUTGOING", 1000);
        File file = add("Bea", "777", "OUTGOING", 1000);
        // Marking all rows important lets the important tab list all six.
        db.markImportant(db.getActiveRecordings());
        start();
        showTab(tab);
        // x and y are the tab's two top rows, whichever rows that tab lists.
        String x = names(tab).get(0), y = names(tab).get(1);
        // The file is re-pointed at x so the share check matches x's file.
        file = new File(stored(x).getFilePath());

        openAndPress(tab, x, R.id.lay_call);
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.fromParts("tel", stored(x).getMobileNumber(), null), dial.getData());

        openAndPress(tab, x, R.id.lay_play);
        assertEquals(PlayerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        openAndPress(tab, x, R.id.lay_share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        assertShared(file, send.getParcelableExtra(Intent.EXTRA_STREAM));

        String number = stored(x).getMobileNumber();
        openAndPress(tab, x, R.id.lay_ignorecontact);
        assertEquals("Contact Added To Ignore List", ShadowToast.getTextOfLatestToast());
        assertEquals(number.replace(" ", ""), db.getIgnoredContacts().get(0).getMobileNumber());

        openAndPress(tab, x, R.id.lay_delete);
        // A delete from the panel always goes to the recycle bin.
        assertEquals(x, db.getRecycledRecordings().get(0).getRecordingName());
        assertFalse(names(tab).contains(x));

        openAndPress(tab, y, R.id.lay_select);
        // "Select" starts selection mode with y selected and shows the tools.
        assertEquals(R.drawable.dr_select, icon(row(tab, y), R.id.selectimg));
        assertEquals(View.VISIBLE, main.findViewById(R.id.lay_tools).getVisibility());

        // After a permanent delete of the selection, a tap opens a row's panel again.
        main.findViewById(R.id.deleteselected).performClick();
        // Without the recyclebin preference, the selection delete asks first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(names(tab).contains(y));
        openAndPress(tab, names(tab).get(0), R.id.lay_call);
    }

    @Test
    public void allTabDetailsPanel() throws Exception {
        detailsPanelActions(0);
    }

    @Test
    public void incomingTabDetailsPanel() throws Exception {
        detailsPanelActions(1);
    }

    @Test
    public void outgoingTabDetailsPanel() throws Exception {
        detailsPanelActions(2);
    }

    @Test
    public void importantTabDetailsPanel() throws Exception {
        detailsPanelActions(3);
    }

    @Test
    public void starFlipsImportantAndTheTabBesideShowsIt() throws Exception {
        add("Ann", "111", "INCOMING", 1000);
        start();
        row(0, "Ann").findViewById(R.id.star).performClick();
        settle();
        assertEquals(1, stored("Ann").getImportant());
        assertEquals(R.drawable.fav_ic_fill, icon(row(0, "Ann"), R.id.star));
        showTab(1);
        assertEquals(R.drawable.fav_ic_fill, icon(row(1, "Ann"), R.id.star));
        row(1, "Ann").findViewById(R.id.star).performClick();
        settle();
        assertEquals(0, stored("Ann").getImportant());
        assertEquals(R.drawable.fav_ic, icon(row(1, "Ann"), R.id.star));
        showTab(0);
        assertEquals(R.drawable.fav_ic, icon(row(0, "Ann"), R.id.star));
    }

    @Test
    public void selectionToolsOnAllTab() throws Exception {
        File ann = add("Ann", "111", "INCOMING", 1000);
        File ben = add("Ben", "222", "OUTGOING", 1000);
        // With the recyclebin preference on, deleteselected moves rows to the bin without a
        // dialog.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("recyclebin", true).commit();
        start();
        View tools = main.findViewById(R.id.lay_tools);
        assertEquals(View.GONE, tools.getVisibility());
        // A long click starts selection mode with only that row selected.
        row(0, "Ann").findViewById(R.id.card_view).performLongClick();
        settle();
        assertEquals(View.VISIBLE, tools.getVisibility());
        assertEquals(R.drawable.dr_select, icon(row(0, "Ann"), R.id.selectimg));
        assertEquals(R.drawable.contact_placeholder, icon(row(0, "Ben"), R.id.selectimg));

        main.findViewById(R.id.selectall).performClick();
        settle();
        assertEquals(R.drawable.dr_select, icon(row(0, "Ben"), R.id.selectimg));

        main.findViewById(R.id.makeimportant).performClick();
        settle();
        assertEquals(2, db.getImportantRecordings().size());
        assertEquals(R.drawable.fav_ic_fill, icon(row(0, "Ann"), R.id.star));
        assertEquals(R.drawable.fav_ic_fill, icon(row(0, "Ben"), R.id.star));

        main.findViewById(R.id.share_all).performClick();
        // The chooser wraps a SEND_MULTIPLE with one stream per selected row, in list order.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        assertShared(ann, streams.get(0));
        assertShared(ben, streams.get(1));

        main.findViewById(R.id.deleteselected).performClick();
        settle();
        assertEquals(2, db.getRecycledRecordings().size());
        assertEquals(0, names(0).size());
        // Emptying the selection by deleting it hides the tools.
        assertEquals(View.GONE, tools.getVisibility());
    }

    @Test
    public void deleteWithoutRecycleBinAsksThenDeletesForGood() throws Exception {
        File ann = add("Ann", "111", "INCOMING", 1000);
        add("Ben", "222", "OUTGOING", 1000);
        start();
        row(0, "Ann").findViewById(R.id.card_view).performLongClick();
        main.findViewById(R.id.deleteselected).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete Recordings?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(Arrays.asList("Ben"), names(0));
        assertEquals(1, db.getActiveRecordings().size());
        assertEquals(0, db.getRecycledRecordings().size());
        // A permanent delete also removes the file from disk.
        assertFalse(ann.exists());
    }

    @Test
    public void incomingAndOutgoingTabsMarkAllImportantAndPageChangeClearsSelection() throws Exception {
        add("Ann", "111", "INCOMING", 1000);
        add("Amy", "222", "INCOMING", 1000);
        add("Ada", "333", "INCOMING", 1000);
        add("Ben", "444", "OUTGOING", 1000);
        add("Bea", "555", "OUTGOING", 1000);
        add("Bob", "666", "OUTGOING", 1000);
        start();
        View tools = main.findViewById(R.id.lay_tools);
        for (int tab = 1; tab <= 2; tab++) {
            showTab(tab);
            // The long click is on the second row, so selectall has to add the rest.
            rows(tab).get(1).findViewById(R.id.card_view).performLongClick();
            main.findViewById(R.id.selectall).performClick();
            settle();
            main.findViewById(R.id.makeimportant).performClick();
            settle();
            for (View row : rows(tab)) assertEquals(R.drawable.fav_ic_fill, icon(row, R.id.star));
            // The tools stay up after makeimportant, because the selection is kept.
            assertEquals(View.VISIBLE, tools.getVisibility());
        }
        assertEquals(Arrays.asList("Ada", "Amy", "Ann", "Bea", "Ben", "Bob"), namesOf(db.getImportantRecordings()));

        ViewPager pager = main.findViewById(R.id.pager);
        pager.beginFakeDrag();
        // A left drag of half the page width moves from tab 2 to tab 3.
        pager.fakeDragBy(-pager.getWidth() / 2f);
        pager.endFakeDrag();
        settle();
        assertEquals(3, pager.getCurrentItem());
        assertEquals(View.GONE, tools.getVisibility());
        // Changing page ends selection mode and clears the row marks.
        assertEquals(R.drawable.contact_placeholder, icon(row(2, "Ben"), R.id.selectimg));
    }

    private static List<String> namesOf(List<Recording> records) {
        List<String> names = new ArrayList<>();
        for (Recording r : records) names.add(r.getRecordingName());
        names.sort(null);
        return names;
    }

    @Test
    @Config(qualifiers = "h1600dp") // all eight rows laid out at once
    public void searchFiltersByNameAndClosingRestoresWhatIsLeftOnEveryTab() throws Exception {
        for (String name : new String[]{"Ben", "Ann", "Amy", "Ada"}) add(name, "111", "INCOMING", 1000);
        for (String name : new String[]{"Bob", "Cal", "Dan", "Eva"}) add(name, "222", "OUTGOING", 1000);
        db.markImportant(db.getActiveRecordings());
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("recyclebin", true).commit();
        start();
        assertEquals(8, names(0).size());
        for (int tab = 0; tab < 4; tab++) {
            showTab(tab);
            List<String> left = names(tab);
            MenuItem search = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
            search.expandActionView();
            SearchView view = (SearchView) search.getActionView();
            // Matching ignores case, so "AD" finds Ada.
            view.setQuery("AD", false);
            settle();
            List<String> found = new ArrayList<>(left);
            // The expected list keeps the tab's order and drops names that do not contain the
            // query.
            found.removeIf(name -> !name.toLowerCase().contains("ad"));
            assertEquals(found, names(tab));
            view.setQuery("a", false);
            settle();
            found = new ArrayList<>(left);
            found.removeIf(name -> !name.toLowerCase().contains("a"));
            assertEquals(found, names(tab));

            // A row deleted from its panel while the list is filtered stays gone once the search closes.
            openAndPress(tab, found.get(0), R.id.lay_delete);
            left.remove(found.get(0));
            search.collapseActionView();
            settle();
            assertEquals(left, names(tab));

            // Deleting the selection after the search takes the rows off the screen.
            row(tab, left.get(0)).findViewById(R.id.card_view).performLongClick();
            main.findViewById(R.id.deleteselected).performClick();
            settle();
            left.remove(0);
            assertEquals(left, names(tab));
        }
    }

    @Test
    public void selectionModeRules() throws Exception {
        add("Ann", "111", "INCOMING", 1000);
        add("Ben", "222", "OUTGOING", 1000);
        start();
        View tools = main.findViewById(R.id.lay_tools);
        View panel = page(0).findViewById(R.id.frm_laymenu);
        row(0, "Ann").findViewById(R.id.card_view).performLongClick();
        // In selection mode, a tap toggles the row's selection and the panel stays closed.
        row(0, "Ben").findViewById(R.id.card_view).performClick();
        settle();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(R.drawable.dr_select, icon(row(0, "Ben"), R.id.selectimg));

        // A long click here ends selection mode, so the tools hide.
        row(0, "Ben").findViewById(R.id.card_view).performLongClick();
        assertEquals(View.GONE, tools.getVisibility());
        row(0, "Ann").findViewById(R.id.card_view).performClick();
        // Once selection mode is over, a tap opens the panel again, showing no selection mark.
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(R.drawable.contact_placeholder, icon(panel, R.id.selectimg));
    }
}
