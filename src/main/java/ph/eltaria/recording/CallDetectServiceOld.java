package ph.eltaria.recording;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import ph.eltaria.recording.activities.MainActivity;

public class CallDetectServiceOld extends Service {
    boolean recording;
    AudioManager audioManager;
    SharedPreferences prefs;
    CallStateReceiver callStateReceiver;
    private RecordingDatabase recordStore;
    Timer pollTimer;
    TimerTask pollTask;

    class NoOpTimerTask extends TimerTask {

        @Override
        @TargetApi(20)
        public void run() {

        }
    }

    /**
     * Values 0 to 9 get a leading zero so each field is two characters wide, e.g. 5 becomes "05"
     * and 12 stays "12".
     */
    private static String padTwoDigits(final long value) {
        final StringBuilder sb = new StringBuilder();
        if (value <= 9) {
            sb.append("0");
        }
        sb.append(value);
        return sb.toString();
    }

    public static String getContactName(Context context, String phoneNumber) {
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        Cursor cursor = cr.query(uri,
                new String[]{PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (cursor == null) {
            return null;
        }
        String contactName = null;
        if (cursor.moveToFirst()) {
            contactName = cursor.getString(cursor
                    .getColumnIndex(PhoneLookup.DISPLAY_NAME));
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return contactName;
    }

    /**
     * Produces "HH:MM:SS". For example, 3,725,000 ms splits into 1 h, 2 min and 5 s and gives
     * "01:02:05". Negative input throws; zero gives "00:00:00".
     */
    public static String formatDuration(long durationMillis) {
        if (durationMillis < 0) {
            throw new IllegalArgumentException(
                    "Duration must be greater than zero!");
        }

        // Whole days are taken off first and are not printed, so only the part below 24 hours
        // shows in the result.
        long days = TimeUnit.MILLISECONDS.toDays(durationMillis);
        durationMillis -= TimeUnit.DAYS.toMillis(days);
        long hours = TimeUnit.MILLISECONDS.toHours(durationMillis);
        durationMillis -= TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(durationMillis);
        durationMillis -= TimeUnit.MINUTES.toMillis(minutes);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(durationMillis);

        StringBuilder sb = new StringBuilder(64);

        sb.append(padTwoDigits(hours)).append(":");
        sb.append(padTwoDigits(minutes)).append(":");
        sb.append(padTwoDigits(seconds));

        return sb.toString();
    }

    static final private String TAG = CallDetectServiceOld.class
            .getSimpleName();
    private String fileName = null;
    private String filePath = null;
    private MediaRecorder recorder = null;

    private long recordStartTime = 0;
    private long recordDuration = 0;
    private long elapsedSeconds = 0;
    private RecordingTimeListener timeListener = null;
    private Timer notifyTimer = null;
    private TimerTask notifyTask = null;
    static final SimpleDateFormat dateFormat = new SimpleDateFormat("mm:ss",
            Locale.getDefault());

    /**
     * The pattern has no explicit locale, so month abbreviations follow the device default. The
     * same string names the dated subfolder both when it is created and when the file path is
     * built.
     */
    public String getDateString() {
        return new SimpleDateFormat("dd-MMM-yyyy").format(new Date());
    }

    /**
     * Sets fileName and filePath for startRecording. Any exception is only printed, and filePath
     * is null if it fails before the path is built, so no earlier recording is written over.
     */
    public void createOutputFile() {
        filePath = null;
        try {
            // create output directory if it doesn't exist
            String newPath = prefs.getString("dir", Environment
                    .getExternalStorageDirectory().getAbsolutePath()
                    + "/" + getResources().getString(R.string.app_name));

            File folder = new File(newPath);
            // mkdir creates only the last level, so the parent of the configured directory must
            // already exist.
            if (!folder.exists()) {
                folder.mkdir();
            }
            // create .nomedia file inside the newPath dir
            File nomedia = new File(newPath + "/.nomedia");
            if (!nomedia.exists()) {
                nomedia.createNewFile();
            }
            // create the dated subdirectory
            File contact = new File(newPath + "/" + getDateString());
            if (!contact.exists()) {
                contact.mkdir();
            }
            // The extension must match the output format chosen for the same "audioformat" value
            // in startRecording. Any value outside 1 to 4 keeps ".amr".
            int format = prefs.getInt("audioformat", 1);
            String extension = ".amr";
            switch (format) {
                case 1:
                    extension = ".amr";
                    break;
                case 2:
                    extension = ".3gp";
                    break;
                case 3:
                    extension = ".aac";
                    break;
                case 4:
                    extension = ".mp4";
                    break;
            }
            // The millisecond timestamp keeps names distinct for recordings made on the same day.
            this.fileName = getString(R.string.default_file_name) + "_"
                    + System.currentTimeMillis() + extension;
            this.filePath = newPath;
            this.filePath += "/" + getDateString() + "/" + this.fileName;

            File fout = new File(filePath);
            if (!fout.exists()) {
                fout.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startRecording() {
        // This is set before anything can fail, so CallLogObserver acts on the next call-log
        // change even if prepare or start throws below.
        recording = true;
        createOutputFile();

        recorder = new MediaRecorder();
        // MediaRecorder needs the audio source set before the output format, and the format set
        // before the encoder. Any "audiosource" value outside 1 to 3 sets no source at all.
        int source = prefs.getInt("audiosource", 1);
        switch (source) {
            case 1:
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                break;
            case 2:
                recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
                break;
            case 3:
                recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
                break;
        }
        // Formats 1, 2 and 4 all use the AMR_NB encoder; only 3 (ADTS) uses AAC.
        int format = prefs.getInt("audioformat", 1);
        switch (format) {
            case 1:
                recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                break;

            case 2:
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                break;

            case 3:
                recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                break;

            case 4:
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                break;
        }
        // The output file, sampling rate and bit rate must all be set before prepare().
        recorder.setOutputFile(filePath);

        recorder.setAudioSamplingRate(44100);
        recorder.setAudioEncodingBitRate(192000);

        try {
            recorder.prepare();
            recorder.start();

            if (prefs.getBoolean("autospeacker", false)) {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                audioManager.setSpeakerphoneOn(true);
            }
            // The start time is taken only after start() returns, and the duration stored later is
            // measured from it.
            recordStartTime = System.currentTimeMillis();
            // The notification ticker runs only when notifications are enabled, so elapsedSeconds
            // stays 0 otherwise.
            if (prefs.getBoolean("notification", true)) {
                startNotifyTimer();
            }

        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            Log.e("RecordingRuntimeError:", e.getMessage() + " ");
        } catch (IOException e) {
            Log.e("Recording Error:", e.getMessage() + " ");
        }
    }

    /**
     * The first tick comes after 1 s and then every 1 s, each adding one second. Notification id 1
     * is re-posted in place; it is cancelled when the recording is saved.
     */
    private void startNotifyTimer() {
        notifyTimer = new Timer();
        notifyTask = new TimerTask() {
            @Override
            public void run() {
                elapsedSeconds += 1;

                if (timeListener != null) {
                    // The callback receives the elapsed seconds truncated to int.
                    timeListener.onElapsedSeconds((int) elapsedSeconds);
                }
                NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNM.notify(1, buildRecordingNotification());
            }

        };
        notifyTimer.scheduleAtFixedRate(notifyTask, 1000, 1000);
    }

    /**
     * @return Returns the build notification
     */
    private Notification buildRecordingNotification() {
        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(
                getApplicationContext());
        mNotifyBuilder.setSmallIcon(R.drawable.noti);
        mNotifyBuilder.setContentTitle(getString(R.string.notification_recording));
        mNotifyBuilder.setContentText(formatDuration(elapsedSeconds * 1000));
        mNotifyBuilder.setAutoCancel(true);
        mNotifyBuilder.setOngoing(false);
        mNotifyBuilder.setOnlyAlertOnce(true);

        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        PendingIntent pi = PendingIntent
                .getActivities(getApplicationContext(), 0, new Intent[]{i}, 0);
        mNotifyBuilder.setContentIntent(pi);

        return mNotifyBuilder.build();
    }

    /**
     * Uses notification id 2, the same id as the "recorded" notice, so each replaces the other.
     */
    private Notification buildIgnoredNotification(String contactname) {
        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(
                getApplicationContext());
        mNotifyBuilder.setSmallIcon(R.drawable.noti);
        mNotifyBuilder.setContentTitle("Recording Ignored");
        mNotifyBuilder.setContentText(contactname);
        mNotifyBuilder.setAutoCancel(true);
        mNotifyBuilder.setOngoing(false);
        mNotifyBuilder.setOnlyAlertOnce(true);
        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        PendingIntent pi = PendingIntent
                .getActivities(getApplicationContext(), 0, new Intent[]{i}, 0);
        mNotifyBuilder.setContentIntent(pi);
        return mNotifyBuilder.build();
    }

    private Notification buildRecordedNotification(String contactname,
                                                   Long duration) {
        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(
                getApplicationContext());
        mNotifyBuilder.setSmallIcon(R.drawable.noti);
        mNotifyBuilder.setContentTitle("Call Recorded:" + contactname);
        mNotifyBuilder.setContentText(formatDuration(duration));
        mNotifyBuilder.setAutoCancel(true);
        mNotifyBuilder.setOngoing(false);
        mNotifyBuilder.setOnlyAlertOnce(true);
        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        PendingIntent pi = PendingIntent
                .getActivities(getApplicationContext(), 0, new Intent[]{i}, 0);
        mNotifyBuilder.setContentIntent(pi);
        Log.d("Noti", "is Generated");
        return mNotifyBuilder.build();
    }

    /**
     * Recording is not stopped here. It is stopped when the call log changes, which
     * CallLogObserver watches for, so the saved entry can take the number and type from the newest
     * log row. Each call to this method registers another observer, which unregisters itself once
     * it has saved the recording.
     */
    public void onCallEnded() {
        if (prefs.getBoolean("autospeacker", false)) {
            audioManager.setSpeakerphoneOn(false);
        }
        CallLogObserver observer = new CallLogObserver(new Handler(),
                getApplicationContext());
        ContentResolver contentResolver = getApplicationContext()
                .getContentResolver();
        contentResolver.registerContentObserver(CallLog.Calls.CONTENT_URI,
                true, observer);
    }

    public class CallStateReceiver extends BroadcastReceiver {
        private String phoneNumber;
        private int lastState = TelephonyManager.CALL_STATE_IDLE;
        private boolean inCall;

        public void onCallStateChanged(Context context, int state, String number) {

            // Broadcasts can repeat the same state. Only real transitions are handled.
            if (lastState == state) {
                // No change, debounce extras
                return;
            }
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    inCall = true;
                    phoneNumber = number;
                    break;
                // IDLE reached straight from RINGING means the call was missed or rejected, so
                // there is no recording to end. Both inner branches below act the same way.
                case TelephonyManager.CALL_STATE_IDLE:
                    phoneNumber = "";
                    if (lastState != TelephonyManager.CALL_STATE_RINGING) {

                        if (inCall) {
                            if (recorder != null) {
                                onCallEnded();
                            }
                        } else {
                            if (recorder != null) {
                                onCallEnded();
                            }
                        }
                    }
                    break;
                // OFFHOOK not coming from RINGING is treated as an outgoing call. OFFHOOK coming
                // from RINGING with inCall set is an answered incoming call. Numbers on the ignore
                // list are checked with their spaces removed, and the matching branch breaks out
                // before startRecording is reached.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                        inCall = false;
                        if (phoneNumber != null
                                && recordStore.isContactIgnored(phoneNumber
                                .replace(" ", ""))) {
                            if (prefs.getBoolean("notification", true)) {
                                String contactname;
                                try {
                                    contactname = getContactName(
                                            getApplicationContext(),
                                            phoneNumber);
                                    NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                    mNM.notify(
                                            2,
                                            buildIgnoredNotification((contactname == null ? ""
                                                    + phoneNumber
                                                    : contactname)));
                                } catch (Exception e) {
                                    Log.e(TAG, "exception", e);
                                }

                            }
                            break;
                        }
                    } else if (inCall) {
                        // Incoming call
                        if (phoneNumber != null
                                && recordStore.isContactIgnored(phoneNumber
                                .replace(" ", ""))) {
                            if (prefs.getBoolean("notification", true)) {
                                String contactname;
                                try {
                                    contactname = getContactName(
                                            getApplicationContext(),
                                            phoneNumber);
                                    NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                    mNM.notify(
                                            2,
                                            buildIgnoredNotification((contactname == null ? ""
                                                    + phoneNumber
                                                    : contactname)));
                                } catch (Exception e) {
                                    Log.e(TAG, "exception", e);
                                }

                            }
                            break;
                        }
                    } else {
                        break;
                    }

                    startRecording();
            }
            // This is also reached after the "break" statements above, so the state is recorded
            // even when recording is skipped.
            lastState = state;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // The outgoing-call broadcast only stores the dialled number. The PHONE_STATE
            // broadcast that follows does the state handling.
            if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
                phoneNumber = intent
                        .getStringExtra(Intent.EXTRA_PHONE_NUMBER);

            } else {
                Bundle bundle = intent.getExtras();
                String incomingNumber = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                String stateStr = bundle.getString(TelephonyManager.EXTRA_STATE);
                // Any state string that is not recognised is handled as idle.
                int state = TelephonyManager.CALL_STATE_IDLE;
                if (stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    state = TelephonyManager.CALL_STATE_IDLE;
                } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    state = TelephonyManager.CALL_STATE_OFFHOOK;
                } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    state = TelephonyManager.CALL_STATE_RINGING;
                    phoneNumber = intent
                            .getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                }
                onCallStateChanged(context, state, incomingNumber);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        callStateReceiver = new CallStateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // The receiver is registered at runtime and lives only as long as this service; onDestroy
        // unregisters it.
        registerReceiver(callStateReceiver, intentFilter);
        audioManager = (AudioManager) getApplicationContext().getSystemService(
                Context.AUDIO_SERVICE);

        recordStore = new RecordingDatabase(getApplicationContext());
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // This task does nothing; the timer just ticks every 500 ms until onDestroy cancels it.
        pollTask = new NoOpTimerTask();
        pollTimer = new Timer();
        pollTimer.schedule(pollTask, 500, 500);
        super.onCreate();
    }

    public class CallLogObserver extends ContentObserver {
        Context ctx;

        public CallLogObserver(Handler h, Context c) {
            super(h);
            ctx = c;
        }

        /**
         * Returning true means changes made by this app's own context also trigger onChange.
         */
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // Changes that arrive while no recording is running are ignored.
            if (recording) {
                handleCallLogChange();
            } else {
                return;
            }
        }

        private void handleCallLogChange() {
            // Without READ_CALL_LOG, the recorder is not stopped here.
            int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.READ_CALL_LOG);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            ContentResolver cr = ctx.getContentResolver();
            // The default sort order returns the newest call first, so moveToFirst reads the call
            // that just ended.
            Cursor cursor = cr.query(CallLog.Calls.CONTENT_URI, null, null,
                    null, CallLog.Calls.DEFAULT_SORT_ORDER);
            String phNumber = "";
            String callType = "";
            int phNumColIdx = cursor.getColumnIndex(CallLog.Calls.NUMBER);
            int callTypeColIdx = cursor.getColumnIndex(CallLog.Calls.TYPE);

            if (cursor.moveToFirst()) { // ignore all but newest entry
                phNumber = cursor.getString(phNumColIdx);
                int callTypeIdx = Integer
                        .parseInt(cursor.getString(callTypeColIdx));
                switch (callTypeIdx) {
                    case CallLog.Calls.OUTGOING_TYPE:
                        callType = "OUTGOING";
                        break;
                    case CallLog.Calls.INCOMING_TYPE:
                        callType = "INCOMING";
                        break;
                    // Every type other than outgoing or incoming is labelled "MISSED".
                    default:
                        callType = "MISSED";
                        break;
                }
                if (recorder != null) {
                    try {
                        recorder.stop();
                        // The duration is wall-clock time since start() in milliseconds, and it is
                        // what gets stored and shown.
                        recordDuration = System.currentTimeMillis()
                                - recordStartTime;
                        elapsedSeconds = 0;
                        recorder.reset();
                        if (notifyTask != null) {
                            notifyTask.cancel();
                            notifyTimer.cancel();
                            notifyTask = null;
                        }

                        // A failed lookup (contacts permission taken away) still saves the call
                        // under its number.
                        String contactname = null;
                        try {
                            contactname = getContactName(getApplicationContext(), phNumber);
                        } catch (RuntimeException e) {
                            Log.e(TAG, "exception", e);
                        }

                        // When the number has no contact, the name is stored as "UnknownNumber_"
                        // plus the number.
                        recordStore.insertRecording((contactname != null) ? contactname
                                : ("UnknownNumber_" + phNumber), phNumber,
                                callType, filePath, recordDuration);

                        if (prefs.getBoolean("notification", true)) {
                            NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            mNM.cancel(1);
                            mNM.notify(
                                    2,
                                    buildRecordedNotification(
                                            (contactname == null ? "" + phNumber
                                                    : contactname),
                                            recordDuration));
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    } finally {
                        recording = false;
                        recorder.release();
                        recorder = null;
                        ctx.getContentResolver().unregisterContentObserver(this);
                        recordStore.deleteOldRecordings(prefs.getInt("autoday", 15));
                    }
                }
            }
            cursor.close();
        }
    }

    @Override
    public void onDestroy() {
        try {
            pollTimer.cancel();
            pollTask.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The receiver lives only as long as this service. The rest is torn down only when
        // "startCallService" is off.
        unregisterReceiver(callStateReceiver);
        if (!prefs.getBoolean("startCallService", false)) {
            sendBroadcast(new Intent("ph.eltaria.service"));
            stopForeground(true);
            stopSelf();
        }
        super.onDestroy();
    }
}
