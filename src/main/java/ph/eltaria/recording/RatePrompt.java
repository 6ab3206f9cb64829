package ph.eltaria.recording;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * The rate-the-app prompt. onStart counts the launches; showIfNeeded shows the prompt once the app
 * was first started at least config.days days ago and launched at least config.launches times,
 * until stopShowing is called.
 */
public class RatePrompt {

    /**
     * All prompt state lives in its own preferences file, apart from the default preferences that
     * SettingsActivity writes.
     */
    private static final String PREFS_NAME = "rate_prompt";
    private static final String KEY_FIRST_START = "first_start";
    private static final String KEY_LAUNCHES = "launches";
    private static final String KEY_STOPPED = "stopped";

    /**
     * Both stay null until init and setListener are called. showIfNeeded reads config at once, and
     * any button press calls the listener, so both must be set before the prompt can show.
     */
    private static Config config;
    private static Listener listener;

    public static class Config {
        int days;
        int launches;

        public Config(int days, int launches) {
            this.days = days;
            this.launches = launches;
        }
    }

    public interface Listener {
        void onPositive();

        void onNegative();

        void onCancel();
    }

    public static void init(Config promptConfig) {
        config = promptConfig;
    }

    public static void setListener(Listener promptListener) {
        listener = promptListener;
    }

    /**
     * Stores the first start time on the first call only, and counts every call as a launch.
     */
    public static void onStart(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains(KEY_FIRST_START)) {
            editor.putLong(KEY_FIRST_START, System.currentTimeMillis());
        }
        editor.putInt(KEY_LAUNCHES, prefs.getInt(KEY_LAUNCHES, 0) + 1);
        // commit writes synchronously, so a showIfNeeded call that follows reads the new count.
        editor.commit();
    }

    public static void showIfNeeded(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The 24L makes the product a long. Example: 30 days gives 2592000000 ms, which is above
        // Integer.MAX_VALUE and would overflow as an int.
        long daysMillis = config.days * 24L * 60 * 60 * 1000;
        // With no stored first start, the current time is used, so the elapsed time is 0 and the
        // prompt waits. With config.days of 0 and enough launches, it still shows.
        if (prefs.getBoolean(KEY_STOPPED, false)
                || System.currentTimeMillis() - prefs.getLong(KEY_FIRST_START, System.currentTimeMillis()) < daysMillis
                || prefs.getInt(KEY_LAUNCHES, 0) < config.launches) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy using this app, please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        openStorePage(context);
                        // The store page opens before the listener runs. No button here calls
                        // stopShowing, so the prompt keeps its conditions unless the listener
                        // does.
                        listener.onPositive();
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        listener.onNegative();
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        listener.onCancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // A back press or a touch outside the dialog is reported the same way as
                    // Later.
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        listener.onCancel();
                    }
                })
                .create()
                .show();
    }

    public static void stopShowing(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_STOPPED, true).commit();
    }

    private static void openStorePage(Context context) {
        String packageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
