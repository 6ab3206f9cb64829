package ph.eltaria.recording;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: CallDetectServiceOld driven by the phone's call broadcasts, the call log and contacts. */
@RunWith(RobolectricTestRunner.class)
public class CallRecordingServiceTest {

    /** The device's call log (authority call_log): rows of number, type, duration, date, newest first. */
    public static class CallLogProvider extends ContentProvider {
        /**
         * Robolectric creates the provider instances itself, so tests reach the rows through this
         * static list. setUp clears it before each test.
         */
        static final List<Object[]> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Projection, selection and order are ignored. Rows come back in list order, so index
            // 0 is the latest call.
            MatrixCursor cursor = new MatrixCursor(new String[]{CallLog.Calls.NUMBER, CallLog.Calls.TYPE,
                    CallLog.Calls.DURATION, CallLog.Calls.DATE});
            for (Object[] row : rows) cursor.addRow(row);
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The device's contacts (authority com.android.contacts): PhoneLookup by number. */
    public static class ContactsProvider extends CallLogProvider {
        static final Map<String, String> names = new HashMap<>();
        static boolean denied;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // This stands for READ_CONTACTS being revoked while the service runs.
            if (denied) throw new SecurityException("READ_CONTACTS taken away");
            MatrixCursor cursor = new MatrixCursor(new String[]{PhoneLookup.DISPLAY_NAME});
            // PhoneLookup puts the number in the last path segment. The match is exact, so "555
            // 1234" only finds a name stored with the space.
            String name = names.get(uri.getLastPathSegment());
            if (name != null) cursor.addRow(new Object[]{name});
            return cursor;
        }
    }

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Application app;
    private RecordingDatabase store;
    private ShadowNotificationManager notifications;
    private ServiceController<CallDetectServiceOld> controller;
    private CallDetectServiceOld service;
    private File dayDir;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // These statics outlive each test, so they are reset here.
        CallLogProvider.rows.clear();
        ContactsProvider.names.clear();
        ContactsProvider.denied = false;
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        // Only READ_CALL_LOG is granted. ContactsProvider checks no permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        // deleteOldRecordings runs its AsyncTask on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The "dir" preference makes recordings land under the temporary folder.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("dir", folder.getRoot().getAbsolutePath()).commit();
        // The service files each recording under a folder named for today's date, for example
        // 05-Mar-2024.
        dayDir = new File(folder.getRoot(), new SimpleDateFormat("dd-MMM-yyyy").format(new Date()));
        store = new RecordingDatabase(app);
        notifications = shadowOf((NotificationManager) app.getSystemService(app.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        // This runs the service's onDestroy after every test that started it.
        if (controller != null) controller.destroy();
    }

    private void startService() {
        controller = Robolectric.buildService(CallDetectServiceOld.class).create();
        service = controller.get();
    }

    private void dial(String number) {
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        // Receivers run on the main looper, so the broadcast takes effect only after idling.
        ShadowLooper.idleMainLooper();
    }

    private void phoneState(String state, String incomingNumber) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, incomingNumber));
        ShadowLooper.idleMainLooper();
    }

    /** The call ends and the phone writes its log row (number, type), which the service watches for. */
    private void callLogged(String number, int type) {
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // The row goes in at index 0 so it reads as the newest. Type and duration are strings, and
        // the date is now.
        CallLogProvider.rows.add(0, new Object[]{number, String.valueOf(type), "30", System.currentTimeMillis()});
        // The service watches the call log URI, so this change notice is what makes it save the
        // call.
        app.getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
        ShadowLooper.idleMainLooper();
    }

    private MediaRecorder recorder() {
        // This reads the service's private recorder, which is null before recording starts and
        // after the call is saved.
        return ReflectionHelpers.getField(service, "recorder");
    }

    private static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void outgoingCallIsRecordedAndSaved() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("audioformat", 3).putInt("audiosource", 2).putInt("autoday", 10).commit();
        ContactsProvider.names.put("5551234", "Alice");
        // This is an older log row at the end of the list, which the service must not pick.
        CallLogProvider.rows.add(new Object[]{"999", "1", "5", 1L});
        store.insertRecording("Old", "111", "INCOMING", "/old.amr", 1000);
        // The row is backdated 12 days: 12 * 24 * 3600 * 1000 = 1,036,800,000 ms. The 12L keeps
        // the product in long.
        store.getWritableDatabase().execSQL("UPDATE saved_recordings SET time_added=?",
                new Object[]{System.currentTimeMillis() - 12L * 24 * 3600 * 1000});
        // The store is closed so the service opens the database on its own.
        store.close();
        startService();

        dial("5551234");
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        ShadowMediaRecorder shadowRecorder = shadowOf(recorder());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowRecorder.getState());
        assertEquals(MediaRecorder.AudioSource.VOICE_CALL, shadowRecorder.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.AAC_ADTS, shadowRecorder.getOutputFormat());
        String path = shadowRecorder.getOutputPath();
        assertTrue(path, path.matches(dayDir.getAbsolutePath() + "/CallRecord_\\d+\\.aac"));
        assertTrue(new File(path).exists());

        // The ticking notification comes from a real Timer thread after one second.
        long end = System.currentTimeMillis() + 3000;
        while (notifications.getNotification(1) == null && System.currentTimeMillis() < end) Thread.sleep(20);
        Notification ticking = notifications.getNotification(1);
        assertEquals("Recording call", title(ticking));
        assertEquals("00:00:01", ticking.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        callLogged("5551234", CallLog.Calls.OUTGOING_TYPE);
        // A second idle runs what the observer's work posted back to the main thread.
        ShadowLooper.idleMainLooper();
        List<Recording> saved = store.getActiveRecordings(); // the 12-day-old row is gone
        assertEquals(1, saved.size());
        Recording row = saved.get(0);
        assertEquals("Alice", row.getRecordingName());
        assertEquals("5551234", row.getMobileNumber());
        assertEquals("OUTGOING", row.getCallType());
        assertEquals(path, row.getFilePath());
        // At least one second passed while waiting for the ticking notice, so the length is at
        // least 1000 ms.
        assertTrue(row.getLength() >= 1000);
        assertNull(recorder());
        // Id 1 is the ticking notice while recording and id 2 is the notice once the call is saved
        // or ignored.
        assertEquals("Call Recorded:Alice", title(notifications.getNotification(2)));
    }

    @Test
    public void ignoredNumberIsNotRecorded() {
        store.addIgnoredContact("Bob", "5551234");
        // The dialed number carries a space, while the ignore list holds "5551234". The match
        // works only after the space is stripped.
        ContactsProvider.names.put("555 1234", "Bob");
        startService();

        dial("555 1234");
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);

        assertNull(recorder());
        // An ignored call creates no file, not even today's folder.
        assertFalse(dayDir.exists());
        Notification notice = notifications.getNotification(2);
        assertEquals("Recording Ignored", title(notice));
        assertEquals("Bob", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void incomingCallsAreRecordedOnlyWhenAnswered() {
        // With "notification" off, no saved-call notice (id 2) is posted.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notification", false).commit();
        ContactsProvider.names.put("777", "Carol");
        startService();

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "777");
        // Ringing then idle is an unanswered call, so nothing is recorded.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertNull(recorder());

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "777");
        // Only OFFHOOK after RINGING, when the call is answered, starts the recorder.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertNotNull(recorder());
        callLogged("777", CallLog.Calls.INCOMING_TYPE);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "888");
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        ContactsProvider.denied = true; // the lookup fails: the call is still saved, under its number
        // A REJECTED_TYPE log row is saved with call type "MISSED".
        callLogged("888", CallLog.Calls.REJECTED_TYPE);

        List<Recording> saved = store.getActiveRecordings();
        assertEquals(2, saved.size());
        // The store returns rows in insertion order, so the first call comes first.
        assertEquals("Carol", saved.get(0).getRecordingName());
        assertEquals("INCOMING", saved.get(0).getCallType());
        assertEquals("UnknownNumber_888", saved.get(1).getRecordingName());
        assertEquals("MISSED", saved.get(1).getCallType());
        assertNull(notifications.getNotification(2));
    }

    @Test
    public void fileExtensionFollowsAudioFormat() {
        startService();
        // Formats 0, 1 and 5 give ".amr", 2 gives ".3gp", 3 gives ".aac" and 4 gives ".mp4".
        String[] extensions = {".amr", ".amr", ".3gp", ".aac", ".mp4", ".amr"};
        for (int format = 0; format <= 5; format++) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("audioformat", format).commit();
            // Each call makes a new empty file with the current format's extension.
            service.createOutputFile();
            String path = ReflectionHelpers.getField(service, "filePath");
            assertTrue(path, path.endsWith(extensions[format]));
            assertTrue(new File(path).exists());
        }
    }

    @Test
    public void formatDurationPrintsHoursMinutesSeconds() {
        assertEquals("00:00:00", CallDetectServiceOld.formatDuration(0));
        // 3725000 ms = 3600 s + 120 s + 5 s, which prints as 01:02:05.
        assertEquals("01:02:05", CallDetectServiceOld.formatDuration(3725000));
        // Milliseconds are cut off, not rounded: 86399999 ms prints as 23:59:59.
        assertEquals("23:59:59", CallDetectServiceOld.formatDuration(86399999));
        // 86405000 ms is one day plus 5 s. The day is dropped and the hours wrap at 24.
        assertEquals("00:00:05", CallDetectServiceOld.formatDuration(86405000));
        try {
            // A negative length throws IllegalArgumentException.
            CallDetectServiceOld.formatDuration(-1);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
