/*
 * Lists the ignored-contact entries kept in RecordingDatabase and lets the user add one through
 * the system phone picker or remove the checked ones. onCreate wires the views and calls
 * loadContacts, which reads the entries on a background thread and installs a new adapter. The
 * floating button has two modes, chosen by the static ignoring flag: it opens the picker, or it
 * removes the checked entries. The check-all icon and setIgnoring also change that flag. The
 * screen also shows a banner ad and, if one is already loaded, an interstitial.
 */
package ph.eltaria.recording.activities;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;

import ph.eltaria.recording.IgnoredContact;
import ph.eltaria.recording.MyApplication;
import ph.eltaria.recording.R;
import ph.eltaria.recording.RecordingDatabase;
import ph.eltaria.recording.adapter.IgnoreListAdapter;

public class IgnoreContactActivity extends AppCompatActivity
        implements View.OnClickListener {

    /**
     * Held statically so that the static setIgnoring can reach it. onDestroy sets it to null, so
     * setIgnoring must only be called while an instance is alive.
     */
    public static FloatingActionButton addButton;
    /**
     * True means the floating button deletes the checked entries; false means it opens the contact
     * picker. It is reset in onCreate because the static value outlives earlier instances.
     */
    public static boolean ignoring = false;
    MyApplication app;
    RecyclerView contactList;
    RecordingDatabase ignoreList;
    ArrayList<IgnoredContact> contacts;
    IgnoreListAdapter adapter;
    ImageView checkAll;
    /**
     * Remembers whether the check-all icon last selected every row, so the next tap clears the
     * selection instead.
     */
    boolean allChecked = false;

    /**
     * Changes the icon and the flag together, so the button's look always matches what the next
     * tap will do.
     */
    public static void setIgnoring(boolean ignore) {
        addButton.setImageResource(ignore ? R.drawable.removecontact : R.drawable.addcontact);
        ignoring =  ignore;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 144 is the same request code that the fab_add branch passes to startActivityForResult.
        if (requestCode == 144) {
            if (resultCode == RESULT_OK) {
                Uri result = data.getData();
                String phonenumb = ContactsContract.CommonDataKinds.Phone.NUMBER;
                String names = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
                String[] projection = {phonenumb, names};
                // The returned Uri points at a single phone row, so only its number and display
                // name columns are requested.
                Cursor phones = getContentResolver()
                        .query(result, projection, null, null, null);
                if (phones != null && phones.moveToFirst()) {
                    int numberColumn = phones.getColumnIndex(phonenumb);
                    int nameColumn = phones.getColumnIndex(names);
                    String number = phones.getString(numberColumn);
                    String name = phones.getString(nameColumn);
                    // With no display name, a label is built from the number. For example, number
                    // 5551234 is stored under the name UnknownNumber_5551234.
                    if (name != null)
                        ignoreList.addIgnoredContact(name, number);
                    else
                        ignoreList.addIgnoredContact("UnknownNumber_" + number, number);
                    loadContacts();
                }
                // Closes the cursor whether or not it held a row.
                if (phones != null)
                    phones.close();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.checkall:
                // The icons are picked from allChecked before onPreExecute flips it. So a tap from
                // the unchecked state shows selectp and the remove icon.
                checkAll.setImageResource(allChecked ? R.drawable.select : R.drawable.selectp);
                addButton.setImageResource(allChecked ? R.drawable.addcontact : R.drawable.removecontact);
                // execute runs onPreExecute synchronously on this UI thread, so the selection and
                // flag change at once. doInBackground does nothing, and onPostExecute then redraws
                // the rows.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        if (!allChecked) {
                            allChecked = true;
                            adapter.selectAll();
                            ignoring = true;
                        } else {
                            allChecked = false;
                            adapter.clearSelection();
                            ignoring = false;
                        }
                    }

                    @Override
                    protected Void doInBackground(Void... voids) {
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        adapter.notifyDataSetChanged();
                    }
                }.execute();
                break;
            case R.id.fab_add:
                if (ignoring) {
                    // After removing the checked entries, the flags and icons go back to the add
                    // state and the list is reloaded from the database.
                    ignoreList.removeIgnoredContacts(adapter.getCheckedContacts());
                    setIgnoring(false);
                    checkAll.setImageResource(R.drawable.select);
                    allChecked = false;
                    loadContacts();
                } else {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    // Picking from the phone content type makes the result Uri a phone row that
                    // has the NUMBER column read in onActivityResult.
                    intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                    startActivityForResult(intent, 144);
                }
                break;
        }
    }

    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ignore_contact);
        adView = (AdView) findViewById(R.id.ad_view);
        app = (MyApplication) getApplication();
        // Asks the application to load an interstitial, but shows one only if it reports an ad
        // already loaded.
        app.loadAd();
        if(app.isAdLoaded()){
            app.showInterstitial();
        }
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The ad container stays hidden until a banner has actually loaded.
                findViewById(R.id.layad).setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }

        });
       AdRequest adRequest = new AdRequest.Builder()
               .build();
        adView.loadAd(adRequest);

        ignoreList = new RecordingDatabase(this);
        contactList = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        manager.setReverseLayout(true);
        manager.setStackFromEnd(true);
        contactList.setLayoutManager(manager);
        addButton = (FloatingActionButton) findViewById(R.id.fab_add);
        // Starts every new instance in add mode, whatever a previous instance left in the static
        // flag.
        ignoring = false;
        checkAll = (ImageView) findViewById(R.id.checkall);
        checkAll.setOnClickListener(this);
        addButton.setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        contacts = new ArrayList<>();
        adapter = new IgnoreListAdapter(contacts, this);
        contactList.setAdapter(adapter);
        loadContacts();
    }

    @Override
    public void onDestroy() {
        if (adView != null) adView.destroy();
        // Clears the static reference so it does not keep this destroyed activity's view.
        addButton = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) adView.resume();
    }

    /**
     * Clears the visible list on the UI thread, then fetches from the database in the background.
     * doInBackground replaces contacts with a new list, so onPostExecute builds a fresh adapter
     * around it. The old adapter still points at the cleared list.
     */
    public void loadContacts() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (contacts != null)
                    contacts.clear();
                adapter.notifyDataSetChanged();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                contacts = ignoreList.getIgnoredContacts();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                adapter = new IgnoreListAdapter(contacts, IgnoreContactActivity.this);
                contactList.setAdapter(adapter);
            }

        }.execute();
    }
}
