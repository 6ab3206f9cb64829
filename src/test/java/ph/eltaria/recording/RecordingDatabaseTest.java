package ph.eltaria.recording;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The store rules the lists, the ignore list and the service rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingDatabaseTest {
    /**
     * Each test gets a new Robolectric application, so the store starts empty.
     */
    private final RecordingDatabase db = new RecordingDatabase(RuntimeEnvironment.getApplication());

    private static List<String> names(List<Recording> records) {
        List<String> names = new ArrayList<>();
        for (Recording r : records) names.add(r.getRecordingName());
        return names;
    }

    @Test
    public void listFiltersRecycleBinAndRestore() {
        db.insertRecording("In", "1", "INCOMING", "/r/in.amr", 1000);
        db.insertRecording("Out", "2", "OUTGOING", "/r/out.amr", 1000);
        db.insertRecording("Star", "3", "INCOMING", "/r/star.amr", 1000);
        db.insertRecording("BinIn", "4", "INCOMING", "/r/binin.amr", 1000);
        db.insertRecording("BinOut", "5", "OUTGOING", "/r/binout.amr", 1000);
        List<Recording> all = db.getActiveRecordings();
        // Star and BinIn are marked important.
        db.markImportant(new ArrayList<>(all.subList(2, 4)));
        // BinIn and BinOut go to the recycle bin. BinIn leaves the important list while it is
        // binned.
        db.moveAllToRecycleBin(new ArrayList<>(all.subList(3, 5)));

        assertEquals(Arrays.asList("In", "Out", "Star"), names(db.getActiveRecordings()));
        assertEquals(Arrays.asList("In", "Star"), names(db.getIncomingRecordings()));
        assertEquals(Arrays.asList("Out"), names(db.getOutgoingRecordings()));
        assertEquals(Arrays.asList("Star"), names(db.getImportantRecordings()));
        assertEquals(Arrays.asList("BinIn", "BinOut"), names(db.getRecycledRecordings()));

        // Restoring BinIn brings it back to incoming and important, with its star kept.
        db.restoreRecordings(new ArrayList<>(all.subList(3, 4)));
        assertEquals(Arrays.asList("In", "Star", "BinIn"), names(db.getIncomingRecordings()));
        assertEquals(Arrays.asList("Star", "BinIn"), names(db.getImportantRecordings()));
        assertEquals(Arrays.asList("BinOut"), names(db.getRecycledRecordings()));
    }

    @Test
    public void ignoredNumbersAreStoredWithoutSpaces() {
        // Spaces are stripped when the number is stored, but lookups compare exactly. Callers must
        // strip spaces first.
        db.addIgnoredContact("A", "555 123");
        assertEquals("555123", db.getIgnoredContacts().get(0).getMobileNumber());
        assertTrue(db.isContactIgnored("555123"));
        assertFalse(db.isContactIgnored("555 123"));
        assertFalse(db.isContactIgnored("555124"));
    }

    @Test
    public void deleteOldRecordingsRemovesRowsOfThatDayOrOlder() throws Exception {
        db.insertRecording("Fifteen", "1", "INCOMING", "/r/a.amr", 1000);
        db.insertRecording("Fourteen", "2", "INCOMING", "/r/b.amr", 1000);
        db.insertRecording("Today", "3", "INCOMING", "/r/c.amr", 1000);
        SQLiteDatabase file = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("saved_recordings.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        // strftime('%s','now') gives seconds since the epoch. Minus days * 86400, times 1000,
        // gives milliseconds.
        String daysAgo = "UPDATE saved_recordings SET time_added = (strftime('%s','now') - ? * 86400) * 1000"
                + " WHERE recording_name = ?";
        file.execSQL(daysAgo, new Object[]{15, "Fifteen"});
        file.execSQL(daysAgo, new Object[]{14, "Fourteen"});
        file.close();

        // Another call of the store closes the database before the delete's background step runs.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        // With 15 days, the row exactly 15 days old goes and the 14-day row stays.
        db.deleteOldRecordings(15);
        db.getActiveRecordings();
        held.forEach(Runnable::run);
        // This runs what the delete posted back to the main thread.
        RecordingListsTest.settle();
        assertEquals(Arrays.asList("Fourteen", "Today"), names(db.getActiveRecordings()));
    }
}
