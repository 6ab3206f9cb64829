/*
 * Decides whether the user may go on to MainActivity based on runtime permissions. onCreate goes
 * straight on when the OS is older than Android 6.0, when the "isFirstTime" preference is already
 * false, or when contacts, storage and audio access are all held. Otherwise the grant button asks
 * for four permissions under request code 4. onRequestPermissionsResult then either moves on, asks
 * again through an explanation prompt, or shows permissionDialog, whose button opens the system
 * settings page under request code 168. Both success routes write "isFirstTime" as false, so later
 * launches skip the checks.
 */
package ph.eltaria.recording.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import ph.eltaria.recording.R;

public class PermissionRequestActivity extends AppCompatActivity {

    /**
     * Anchor for every snackbar on this screen; assigned in onCreate before any permission result
     * can arrive.
     */
    private View rootView;
    SharedPreferences prefs;
    /**
     * Shared by every preference write in this class; each write ends with commit(), which saves
     * synchronously before the next screen starts.
     */
    SharedPreferences.Editor prefsEditor;
    /**
     * Built in onCreate by showPermissionDialog but shown only after a denial that allows no
     * rationale; onActivityResult dismisses it on success.
     */
    Dialog permissionDialog;
    /**
     * OK runs okListener, while Cancel gets a null listener, so it only closes the prompt.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener okListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton("OK", okListener);
        builder.setNegativeButton("Cancel", null);
        builder.create().show();
    }

    /**
     * READ_CALL_LOG is requested here, but the checks in onCreate and onActivityResult look only
     * at the other three permissions.
     */
    private void requestRequiredPermissions() {
        String[] requiredPermissions = new String[] {
                Manifest.permission.READ_CALL_LOG,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO,
        };

        // The system answers asynchronously through onRequestPermissionsResult, which matches on
        // this request code 4.
        ActivityCompat.requestPermissions(PermissionRequestActivity.this,
                requiredPermissions, 4);
    }

    /**
     * Returns false at the first denied entry and true otherwise, including for an empty array;
     * for example {PERMISSION_GRANTED, PERMISSION_DENIED}, that is {0, -1}, gives false.
     */
    public boolean allGranted(int[] grants){
        for (int grant : grants)
            if (grant == PackageManager.PERMISSION_DENIED)
                return false;
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 168 is the request code used when the settings screen is opened from permissionDialog.
        // The check runs whatever that screen returns, as it always reports RESULT_CANCELED.
        if (requestCode == 168) {
            int contactsPermission = ContextCompat.checkSelfPermission(PermissionRequestActivity.this, Manifest.permission.READ_CONTACTS);
            int storagePermission = ContextCompat.checkSelfPermission(PermissionRequestActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int audioPermission = ContextCompat.checkSelfPermission(PermissionRequestActivity.this, Manifest.permission.RECORD_AUDIO);
            if (contactsPermission == PackageManager.PERMISSION_GRANTED && storagePermission == PackageManager.PERMISSION_GRANTED && audioPermission == PackageManager.PERMISSION_GRANTED) {
                // The dialog cannot be cancelled by the user, so it is closed explicitly before
                // leaving.
                permissionDialog.dismiss();
                // Clears the first-run flag so the next onCreate goes straight to MainActivity.
                prefsEditor.putBoolean("isFirstTime", false).commit();
                startActivity(new Intent(PermissionRequestActivity.this, MainActivity.class));
                finish();
            } else {
                // On failure the dialog stays up, so the user can open the settings page again
                // from its button.
                Toast.makeText(this, "Permissions not granted.", Toast.LENGTH_LONG).show();
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_permission_request);

        rootView = findViewById(R.id.main);


        prefs = PreferenceManager.getDefaultSharedPreferences(PermissionRequestActivity.this);
        prefsEditor = prefs.edit();


        // Runtime permissions start at Android 6.0 (API 23); on older releases install-time grants
        // apply and the screen is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Defaults to true, so a fresh install runs the check; only a successful grant writes
            // false.
            if (prefs.getBoolean("isFirstTime", true)) {
                int contactsPermission = ContextCompat.checkSelfPermission(PermissionRequestActivity.this, Manifest.permission.READ_CONTACTS);
                int storagePermission = ContextCompat.checkSelfPermission(PermissionRequestActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                int audioPermission = ContextCompat.checkSelfPermission(PermissionRequestActivity.this, Manifest.permission.RECORD_AUDIO);
                // When all three are already held, the flag is left as it is; it is cleared only
                // on the grant routes.
                if (contactsPermission == PackageManager.PERMISSION_GRANTED && storagePermission == PackageManager.PERMISSION_GRANTED && audioPermission == PackageManager.PERMISSION_GRANTED) {
                    startActivity(new Intent(PermissionRequestActivity.this, MainActivity.class));
                    finish();
                }
            } else {
                startActivity(new Intent(PermissionRequestActivity.this, MainActivity.class));
                finish();
            }
        } else {
            startActivity(new Intent(PermissionRequestActivity.this, MainActivity.class));
            finish();
        }
        // finish() does not return from onCreate, so the dialog is built and the button wired on
        // every path, including those that have just started MainActivity.
        showPermissionDialog();
        findViewById(R.id.grant).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestRequiredPermissions();
            }
        });

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 4 is handled; an empty grantResults, which the platform delivers when
        // a request is interrupted, does nothing.
        if (requestCode == 4) {
            if (grantResults.length > 0) {
                if(allGranted(grantResults)){
                    Snackbar.make(rootView, "Permission Granted, Now you can use call recording!", Snackbar.LENGTH_LONG)
                            .show();

                    // Same completion steps as the settings route in onActivityResult: clear the
                    // flag, open MainActivity, close this screen.
                    prefsEditor.putBoolean("isFirstTime", false).commit();
                    startActivity(new Intent(PermissionRequestActivity.this, MainActivity.class));
                    finish();

                } else {
                    // Permission request was denied.
                    Snackbar.make(rootView, "Permission Denied, You cannot use call recording without permission!", Snackbar.LENGTH_LONG)
                            .show();
                    // shouldShowRequestPermissionRationale exists only from API 23, hence this
                    // guard.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // The explanation dialog is offered only when each of the three permissions
                        // is held or still allows a rationale (a held one reports none). If any one
                        // was denied with "don't ask again", the only route left is the settings screen.
                        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED || shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS))
                                && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                                && (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED || shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)))
                        {
                            showMessageDialog("You need to Allow Contact/Read Call Log & Storage permission to continue this app!", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        // This reuses request code 4 so the answer comes back
                                        // through this same method.
                                        requestRequiredPermissions();
                                    }
                                }});
                        } else {
                            // Records that the user was sent down the settings route.
                            prefsEditor.putBoolean("isPermissionCheck", true);
                            prefsEditor.commit();
                            Snackbar.make(rootView, "Permission Denied, You cannot use call recording without permission!", Snackbar.LENGTH_LONG)
                                    .show();

                            // Reuses the dialog built in onCreate; its only button opens the
                            // settings page.
                            permissionDialog.show();
                        }
                    }
                }
            }
        }
    }

    // Builds the dialog that sends the user to the app's settings screen.
    void showPermissionDialog(){
        permissionDialog = new Dialog(PermissionRequestActivity.this);
        // Back presses and outside taps cannot close it, so it stays until onActivityResult
        // dismisses it after a successful grant.
        permissionDialog.setCancelable(false);
        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the layout's own background give the dialog its
        // shape.
        permissionDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        permissionDialog.setContentView(R.layout.permission_take_dialog);

        Button btnOkClose = (Button) permissionDialog.findViewById(R.id.btnOkClose);
        btnOkClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the system details page for this package, where the user can switch
                // permissions on by hand.
                Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                // Request code 168 is what onActivityResult matches when the user comes back.
                startActivityForResult(i, 168);
            }
        });
    }
}
