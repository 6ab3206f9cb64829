/*
 * Keeps MainActivity behind a numeric PIN typed on an on-screen keypad. Each digit button appends
 * to enteredPin and copies the whole buffer into passwordField, so the field mirrors the buffer.
 * OK compares the field's text with the "pin" string in the default shared preferences. A match
 * opens MainActivity with the "isOpen" extra set to true and closes this screen. A mismatch plays
 * an animation on the lock icon and empties both the buffer and the field.
 */
package ph.eltaria.recording.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import ph.eltaria.recording.R;

public class PinActivity extends AppCompatActivity implements View.OnClickListener, TextWatcher {

    /**
     * Digits pressed so far, with no length limit; on clear or a wrong PIN it is replaced with a
     * new builder rather than emptied.
     */
    StringBuilder enteredPin;
    ImageView lockIcon;
    EditText passwordField;
    SharedPreferences prefs;

    /**
     * All twelve keypad buttons share this activity's onClick, which tells them apart by view id.
     */
    private void initViews() {
        lockIcon = findViewById(R.id.lock);
        passwordField = findViewById(R.id.password);
        findViewById(R.id.btn_one).setOnClickListener(this);
        findViewById(R.id.btn_two).setOnClickListener(this);
        findViewById(R.id.btn_three).setOnClickListener(this);
        findViewById(R.id.btn_four).setOnClickListener(this);
        findViewById(R.id.btn_five).setOnClickListener(this);
        findViewById(R.id.btn_six).setOnClickListener(this);
        findViewById(R.id.btn_seven).setOnClickListener(this);
        findViewById(R.id.btn_eight).setOnClickListener(this);
        findViewById(R.id.btn_nine).setOnClickListener(this);
        findViewById(R.id.btn_clear).setOnClickListener(this);
        findViewById(R.id.btn_zero).setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        passwordField.addTextChangedListener(this);
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onClick(View v) {
        // Each digit case appends and then rewrites the field from the buffer, so any text put
        // into the field another way is overwritten on the next digit.
        switch (v.getId()) {
            case R.id.btn_one:
                enteredPin.append("1");
                passwordField.setText(enteredPin.toString());
                break;
            case R.id.btn_two:
                enteredPin.append("2");
                passwordField.setText(enteredPin.toString());
                break;
            case R.id.btn_three:
                enteredPin.append("3");
                passwordField.setText(enteredPin.toString());
                break;
            case R.id.btn_four:
                enteredPin.append("4");
                passwordField.setText(enteredPin.toString());
                break;
            case R.id.btn_five:
                enteredPin.append("5");
                passwordField.setText(enteredPin.toString());
                break;
            case R.id.btn_six:
                enteredPin.append("6");
                passwordField.setText(enteredPin.toString());
                break;
            case R.id.btn_seven:
                enteredPin.append("7");
                passwordField.setText(enteredPin.toString());
                break;
            case R.id.btn_eight:
                enteredPin.append("8");
                passwordField.setText(enteredPin.toString());
                break;
            case R.id.btn_nine:
                enteredPin.append("9");
                passwordField.setText(enteredPin.toString());
                break;
            case R.id.btn_zero:
                enteredPin.append("0");
                passwordField.setText(enteredPin.toString());
                break;
            case R.id.btn_ok:
                // Compares the field, not enteredPin. With no stored pin the default "abc" is
                // used, which the digit buttons alone can never produce, so no keypad entry
                // matches until a pin is saved.
                if(prefs.getString("pin", "abc").equals(passwordField.getText().toString())) {
                    startActivity(new Intent(PinActivity.this, MainActivity.class).putExtra("isOpen", true));
                    // Finishing drops this screen from the back stack, so Back from MainActivity
                    // does not return to the keypad.
                    finish();
                } else {
                    lockIcon.startAnimation(AnimationUtils.loadAnimation(PinActivity.this, R.anim.empty_view_animation));
                    // A fresh buffer and an empty field make the next attempt start from nothing.
                    enteredPin = new StringBuilder();
                    passwordField.setText("");
                }
                break;
            case R.id.btn_clear:
                enteredPin = new StringBuilder();
                passwordField.setText("");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pin);

        // Grow and shrink animations are used for the transition into this screen.
        overridePendingTransition(R.anim.grow_from_middle,
                R.anim.shrink_to_middle);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Created before initViews wires the buttons, so the buffer exists before any press can
        // reach onClick.
        enteredPin = new StringBuilder();
        initViews();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
