package ph.eltaria.recording.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import ph.eltaria.recording.R;

/**
 * Shows and writes the preferences that the service, the tabs and MainActivity read. Check boxes
 * and radio groups are stored as they change; the three text fields are stored by the save button.
 */
public class SettingsActivity extends AppCompatActivity
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        RadioGroup.OnCheckedChangeListener {

    /**
     * Radio button ids in the order of the stored values, so audioformat n is formatButtons[n - 1]
     * and audiosource n is sourceButtons[n - 1].
     */
    static final int[] formatButtons = {R.id.rb_amr, R.id.rb_3gp, R.id.rb_aac, R.id.rb_mp4};
    static final int[] sourceButtons = {R.id.rb_mic, R.id.rb_voice_call, R.id.rb_voice_communication};

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    CheckBox recycleBinBox, notificationBox, speakerBox, askPinBox;
    RadioGroup formatGroup, sourceGroup;
    EditText pinField, daysField, dirField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // One editor is kept and reused, and every commit writes whatever has been put on it so
        // far.
        prefsEditor = prefs.edit();

        recycleBinBox = (CheckBox) findViewById(R.id.chk_recyclebin);
        notificationBox = (CheckBox) findViewById(R.id.chk_notification);
        speakerBox = (CheckBox) findViewById(R.id.chk_autospeacker);
        askPinBox = (CheckBox) findViewById(R.id.chk_askpin);
        formatGroup = (RadioGroup) findViewById(R.id.rg_audioformat);
        sourceGroup = (RadioGroup) findViewById(R.id.rg_audiosource);
        pinField = (EditText) findViewById(R.id.edt_pin);
        daysField = (EditText) findViewById(R.id.edt_autoday);
        dirField = (EditText) findViewById(R.id.edt_dir);

        // The stored values are shown before the listeners are set, so showing them writes nothing.
        recycleBinBox.setChecked(prefs.getBoolean("recyclebin", false));
        notificationBox.setChecked(prefs.getBoolean("notification", true));
        speakerBox.setChecked(prefs.getBoolean("autospeacker", false));
        askPinBox.setChecked(prefs.getBoolean("askpin", false));
        // The stored value must be 1 to 4 here and 1 to 3 on the next line, or the array lookup
        // throws. The default 1 selects the first button.
        formatGroup.check(formatButtons[prefs.getInt("audioformat", 1) - 1]);
        sourceGroup.check(sourceButtons[prefs.getInt("audiosource", 1) - 1]);
        pinField.setText(prefs.getString("pin", ""));
        // autoday is stored as an int, default 15, and is shown as text. The save button parses it
        // back.
        daysField.setText(String.valueOf(prefs.getInt("autoday", 15)));
        // The default folder is the app name under external storage. It reaches the preferences
        // only when the save button is pressed.
        dirField.setText(prefs.getString("dir", Environment
                .getExternalStorageDirectory().getAbsolutePath()
                + "/" + getString(R.string.app_name)));

        recycleBinBox.setOnCheckedChangeListener(this);
        notificationBox.setOnCheckedChangeListener(this);
        speakerBox.setOnCheckedChangeListener(this);
        askPinBox.setOnCheckedChangeListener(this);
        formatGroup.setOnCheckedChangeListener(this);
        sourceGroup.setOnCheckedChangeListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        switch (button.getId()) {
            case R.id.chk_recyclebin:
                prefsEditor.putBoolean("recyclebin", checked).commit();
                break;
            case R.id.chk_notification:
                prefsEditor.putBoolean("notification", checked).commit();
                break;
            case R.id.chk_autospeacker:
                prefsEditor.putBoolean("autospeacker", checked).commit();
                break;
            case R.id.chk_askpin:
                // PinActivity could never open with no PIN stored, so the lock needs one first.
                // The entered PIN is stored together with the lock.
                if (checked && pinField.getText().toString().length() == 0) {
                    Toast.makeText(this, "Enter a PIN first", Toast.LENGTH_SHORT).show();
                    // This change of state calls the listener again with checked false, and that
                    // call stores askpin as false.
                    askPinBox.setChecked(false);
                } else if (checked) {
                    prefsEditor.putString("pin", pinField.getText().toString())
                            .putBoolean("askpin", true).commit();
                } else {
                    prefsEditor.putBoolean("askpin", false).commit();
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any group other than the format group is treated as the source group.
        int[] buttons = group.getId() == R.id.rg_audioformat ? formatButtons : sourceButtons;
        String key = group.getId() == R.id.rg_audioformat ? "audioformat" : "audiosource";
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i] == checkedId) {
                // The stored value is the index plus one, matching the lookup in onCreate. An id
                // that is not in the array stores nothing.
                prefsEditor.putInt(key, i + 1).commit();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.btn_save:
                int days;
                try {
                    // An empty or non-numeric field ends the whole save, so the PIN and the folder
                    // are not stored either. A negative number is accepted.
                    days = Integer.parseInt(daysField.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(this, "Days must be a number", Toast.LENGTH_SHORT).show();
                    break;
                }
                prefsEditor.putInt("autoday", days)
                        .putString("pin", pinField.getText().toString())
                        .putString("dir", dirField.getText().toString())
                        .commit();
                Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
