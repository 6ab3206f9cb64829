package ph.eltaria.recording;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import ph.eltaria.recording.activities.MainActivity;
import ph.eltaria.recording.activities.PinActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10 (rate prompt from MainActivity) and 11 (PIN lock). */
@RunWith(RobolectricTestRunner.class)
public class LockAndRateTest {

    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // isAgree records the user's agreement, so MainActivity opens normally.
        prefs.edit().putBoolean("isAgree", true).commit();
    }

    static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Leaves rate_prompt as a user's earlier starts would: first started days ago, launched so often. */
    void earlierStarts(int daysAgo, int launches) {
        app.getSharedPreferences("rate_prompt", Context.MODE_PRIVATE).edit()
                .putLong("first_start", System.currentTimeMillis() - Duration.ofDays(daysAgo).plusMinutes(1).toMillis())
                .putInt("launches", launches).commit();
    }

    @Test
    public void ratePromptAfterADayAndTwoLaunchesUntilDeclined() {
        // One earlier launch plus this start makes two launches after one day, which is enough for
        // the prompt.
        earlierStarts(1, 1);
        startMain();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate this app", shadowOf(rate).getTitle().toString());
        assertTrue(rate.isShowing());

        // The negative button declines, and no later start shows the prompt again.
        rate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        startMain();
        // The latest dialog is still the old one, so no new prompt was made.
        assertSame(rate, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void ratePromptWaitsForBothTheDayAndTheLaunches() {
        // Two launches on the first day: too early.
        startMain();
        startMain();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // First started two days ago but launched once only (this start): too few.
        earlierStarts(2, 0);
        startMain();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        startMain();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    PinActivity lockedStart() {
        // With askpin on, MainActivity sends the user to PinActivity first.
        prefs.edit().putBoolean("askpin", true).putString("pin", "1234").commit();
        MainActivity main = startMain();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PinActivity.class.getName(), next.getComponent().getClassName());
        // MainActivity finishes after handing over to PinActivity.
        assertTrue(main.isFinishing());
        // PinActivity is started with the same intent MainActivity sent.
        return Robolectric.buildActivity(PinActivity.class, next).setup().get();
    }

    static void tap(PinActivity pin, int... buttons) {
        for (int button : buttons) pin.findViewById(button).performClick();
    }

    static void assertOpensMain(PinActivity pin) {
        Intent next = shadowOf(pin).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // MainActivity is opened with isOpen true once the right PIN is entered.
        assertTrue(next.getBooleanExtra("isOpen", false));
        assertTrue(pin.isFinishing());
    }

    @Test
    public void rightPinOpensMain() {
        PinActivity pin = lockedStart();
        tap(pin, R.id.btn_one, R.id.btn_two, R.id.btn_three, R.id.btn_four);
        assertEquals("1234", ((EditText) pin.findViewById(R.id.password)).getText().toString());
        tap(pin, R.id.btn_ok);
        assertOpensMain(pin);
    }

    @Test
    public void wrongPinShakesAndClearsAndClearEmpties() {
        PinActivity pin = lockedStart();
        EditText password = pin.findViewById(R.id.password);

        tap(pin, R.id.btn_one, R.id.btn_two, R.id.btn_nine, R.id.btn_ok);
        // A wrong PIN empties the field, shakes the lock icon and keeps the screen open.
        assertEquals("", password.getText().toString());
        assertNotNull(pin.findViewById(R.id.lock).getAnimation());
        assertNull(shadowOf(pin).getNextStartedActivity());
        assertFalse(pin.isFinishing());

        tap(pin, R.id.btn_five, R.id.btn_clear);
        assertEquals("", password.getText().toString());

        // Both emptied the PIN itself, not just the field: the right PIN now opens.
        tap(pin, R.id.btn_one, R.id.btn_two, R.id.btn_three, R.id.btn_four);
        assertEquals("1234", password.getText().toString());
        tap(pin, R.id.btn_ok);
        assertOpensMain(pin);
    }
}
