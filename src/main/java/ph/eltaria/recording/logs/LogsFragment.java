/*
 * Shows the active recordings in a RecyclerView through a CallListAdapter and filters them by name
 * from the action bar search. It also offers a slide-up panel of actions (play, dial, share, move
 * to recycle bin, ignore contact, select) for the record last opened with showDetails.
 * onCreateView fills static fields with the store, the backing list, the adapter, the panel and
 * its detail views, so the static methods need a created view first, and a later onCreateView
 * replaces what an earlier one set. Database work runs in AsyncTask.doInBackground, while the list
 * and adapter are touched in onPreExecute or onPostExecute on the UI thread. onResume reloads the
 * list each time, and AppState.selectedRecording carries the opened record from showDetails to
 * onClick.
 */
package ph.eltaria.recording.logs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ph.eltaria.recording.AppState;
import ph.eltaria.recording.R;
import ph.eltaria.recording.Recording;
import ph.eltaria.recording.RecordingDatabase;
import ph.eltaria.recording.activities.MainActivity;
import ph.eltaria.recording.activities.PlayerActivity;
import ph.eltaria.recording.activities.SettingsActivity;
import ph.eltaria.recording.adapter.CallListAdapter;
import ph.eltaria.recording.widget.MobTextView;

public class LogsFragment extends Fragment implements SearchView.OnQueryTextListener, MainActivity.BackHandler, View.OnClickListener {

    /**
     * Shared by every instance and by static callers; each is assigned in onCreateView, so they
     * point at the objects of the most recent view.
     */
    static RecordingDatabase store;
    /**
     * The full, unfiltered list; a search hands the adapter a separate filtered list while this
     * one stays whole.
     */
    static ArrayList<Recording> records;
    static CallListAdapter adapter;
    static FrameLayout menuLayout;
    /**
     * Read by deleteSelected to choose between the recycle bin and permanent deletion.
     */
    static SharedPreferences preferences;
    /**detail layout**/
    public static MobTextView nameView;
    public static MobTextView numberView;
    public static MobTextView dateView;
    public static MobTextView durationView;
    public static ImageView typeIcon;
    public static ImageView favIcon;
    public static CardView cardView;
    public static CircleImageView contactImage;
    /**
     * Banner ad that is paused, resumed and destroyed alongside the fragment's own lifecycle
     * callbacks.
     */
    private AdView adView;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them; arguments
     * go in through newInstance.
     */
    public LogsFragment() {

    }

    /**
     * Marks each selected call as favourite in the store in the background, then through the
     * adapter on the UI thread.
     */
    public static void markSelectedImportant() {
        new AsyncTask<Void, Void, Void>() {
            // This initializer runs when the task object is created on the calling thread, so the
            // selection is captured before execute() and the background write works on that
            // snapshot.
            ArrayList<Recording> selectedCalls = adapter.getSelectedCalls();

            @Override
            protected Void doInBackground(Void... params) {
                store.markImportant(selectedCalls);

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                for (Recording c : selectedCalls) {
                    // Each row is refreshed by the position stored in the record via setPosition
                    // rather than looked up again.
                    adapter.markFavorite(c.getPosition());
                }
                super.onPostExecute(result);
            }
        }.execute();

    }

    /**
     * Selection changes run in onPreExecute and the list is redrawn in onPostExecute, both on the
     * UI thread.
     */
    public static void clearSelection() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                adapter.clearSelection();
            }

            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }

    /**
     * Same shape as clearSelection, with the adapter's selectAll in onPreExecute; the empty
     * background step only places the redraw after it.
     */
    public static void selectAll() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                adapter.selectAll();
            }

            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }

    /**
     * The slide-up animation is started on the panel as it is made visible, with
     * MainActivity.getAppContext() supplying the context to load it.
     */
    static void showMenu() {
        menuLayout.startAnimation(
                AnimationUtils.loadAnimation(
                        MainActivity.getAppContext(), R.anim.slid_up
                )
        );
        menuLayout.setVisibility(View.VISIBLE);
    }

    public static String formatDate(long timestamp) {
        Date finaldate = new Date();
        finaldate.setTime(timestamp);
        return new SimpleDateFormat("dd/MM/yyyy , hh:mm aa").format(finaldate);
    }

    /**
     * Case-insensitive substring match on the recording name, lowercasing both sides in the
     * default locale and keeping the input order. Example: the query "Ban" becomes "ban" and
     * matches a recording named "Banner Call". An empty query matches every record, since every
     * string contains "".
     */
    private List<Recording> filterRecords(List<Recording> records, String query) {
        query = query.toLowerCase();

        final List<Recording> filteredRecordings = new ArrayList<>();
        for (Recording model : records) {
            final String text = model.getRecordingName().toLowerCase();
            if (text.contains(query)) {
                filteredRecordings.add(model);
            }
        }
        return filteredRecordings;
    }

    /**
     * Flips the panel with toggleMenu before filling it, so calling this while the panel is open
     * hides it even though the fields are refreshed. The record is then kept in
     * AppState.selectedRecording for the panel actions in onClick.
     */
    public static void showDetails(Recording selectedRecording) {

        toggleMenu();
        nameView.setText(selectedRecording.getRecordingName());
        numberView.setText(selectedRecording.getMobileNumber());
        int resourceID = 0;
        // Only the exact string INCOMING selects the incoming icon.
        if (selectedRecording.getCallType().equals("INCOMING")) {
            resourceID = R.drawable.incoming_ic;
        } else {
            resourceID = R.drawable.outgoing_ic;
        }
        dateView.setText(formatDate(selectedRecording.getTimeAdded()));
        long length = selectedRecording.getLength();
        // Example: 61000 ms gives 1 minute and 61 - 60 = 1 second, shown as 01:01.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(length);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(length) - TimeUnit.MINUTES.toSeconds(minutes);
        durationView.setText(String.format("%02d:%02d", minutes, seconds));
        typeIcon.setImageResource(resourceID);
        favIcon.setImageResource(selectedRecording.getImportant() == 1 ? R.drawable.fav_ic_fill : R.drawable.fav_ic);
        contactImage.setImageResource(selectedRecording.isSelected() ? R.drawable.dr_select : R.drawable.contact_placeholder);
        AppState.selectedRecording = selectedRecording;
    }

    /**
     * Stores the list position under the key "position". onCreate calls getInt on getArguments(),
     * so it needs an instance built here, where the Bundle is set.
     */
    public static LogsFragment newInstance(int listposition) {
        LogsFragment f = new LogsFragment();
        Bundle args = new Bundle();
        args.putInt("position", listposition);
        f.setArguments(args);
        return f;
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in; the user still places the call.
     */
    private void dialNumber(String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_DIAL,
                Uri.fromParts("tel", phoneNumber, null));
        startActivity(intent);
    }

    /**
     * Chooses by the panel's current visibility, so two calls in a row return it to where it
     * started.
     */
    static void toggleMenu() {
        if (menuLayout.getVisibility() == View.VISIBLE) {
            hideMenu();
        } else {
            showMenu();
        }
    }

    /**
     * The dialog is built on MainActivity.getAppContext(), which must be an activity context for
     * show() to work; on Lollipop and later it uses MyAlertDialogStyle.
     */
    private static void showDeleteConfirm() {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(MainActivity.getAppContext(), R.style.MyAlertDialogStyle);
        } else {
            builder = new AlertDialog.Builder(MainActivity.getAppContext());
        }
        builder.setTitle("Delete Recordings?");
        builder.setMessage("Are you sure want to Delete selected recordings permanently?");
        builder.setPositiveButton("Yes,Delete It", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // The selection is read here on the background thread when the task runs,
                        // unlike markSelectedImportant, which captures it when the task is
                        // created.
                        store.deleteRecordings(adapter.getSelectedCalls());
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        Toast.makeText(MainActivity.getAppContext(), "Selected Recording Deleted Permanently!", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                        // Only the adapter's flag is reset here; reloadRecords then replaces the
                        // rows from the store, so the deleted ones disappear.
                        adapter.selectionMode = false;
                        reloadRecords();
                        super.onPostExecute(result);
                    }
                }.execute();
            }
        });
        builder.setNegativeButton("No,Cancel It", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling drops the whole selection as well as closing the dialog.
                adapter.clearSelection();
                adapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });

        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void deleteSelected() {
        // With the key unset, the default false applies, so deletion asks for confirmation and is
        // permanent. Only when the key is true are the selected rows moved to the recycle bin,
        // without asking.
        if (preferences.getBoolean("recyclebin", false)) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    store.moveAllToRecycleBin(adapter.getSelectedCalls());

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    adapter.selectionMode = false;
                    reloadRecords();
                }
            }.execute();
        } else {
            showDeleteConfirm();
        }
    }

    public static ArrayList<Recording> getSelectedRecords() {
        return adapter.getSelectedCalls();
    }

    /**
     * GONE takes the panel out of layout, unlike INVISIBLE; the slide-down animation is started
     * just before.
     */
    static void hideMenu() {
        menuLayout.startAnimation(
                AnimationUtils.loadAnimation(
                        MainActivity.getAppContext(), R.anim.slid_down
                )
        );
        menuLayout.setVisibility(View.GONE);
    }

    /**
     * The store is read in the background. The list is refilled and handed to the adapter on the UI
     * thread, so an overlapping reload replaces the rows instead of adding them twice.
     */
    public static void reloadRecords() {
        new AsyncTask<Void, Void, ArrayList<Recording>>() {
            @Override
            protected ArrayList<Recording> doInBackground(Void... params) {
                return store.getActiveRecordings();
            }

            @Override
            protected void onPostExecute(ArrayList<Recording> tmp) {
                if (LogsFragment.records != null)
                    LogsFragment.records.clear();
                records.addAll(tmp);
                // Hands the adapter the same list object held in records, which the search filter
                // and the collapse handler also use.
                adapter.setCalls(records);
                super.onPostExecute(tmp);
            }

        }.execute();
    }

    /**
     * The banner is destroyed before super.onDestroy() runs.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_logs, container, false);
        ((MainActivity) MainActivity.getAppContext()).setBackHandler(this);
        LogsFragment.preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.getAppContext());
        rootView.findViewById(R.id.lay_play).setOnClickListener(this);
        rootView.findViewById(R.id.lay_call).setOnClickListener(this);
        rootView.findViewById(R.id.lay_delete).setOnClickListener(this);
        rootView.findViewById(R.id.lay_ignorecontact).setOnClickListener(this);
        rootView.findViewById(R.id.lay_share).setOnClickListener(this);
        rootView.findViewById(R.id.lay_select).setOnClickListener(this);
        // A new store is made on every view creation and replaces the static one that the static
        // helpers use.
        LogsFragment.store = new RecordingDatabase(MainActivity.getAppContext());

        adView = (AdView) rootView.findViewById(R.id.ad_view);

        menuLayout = (FrameLayout) rootView.findViewById(R.id.frm_laymenu);
        // Both AppState fields point at this same panel; handleBack hides it through
        // AppState.menuLayout.
        AppState.menuLayout = menuLayout;
        AppState.allPanel = menuLayout;

        //detail layout
        nameView = (MobTextView) rootView.findViewById(R.id.contactName);
        numberView = (MobTextView) rootView.findViewById(R.id.phone_number);
        dateView = (MobTextView) rootView.findViewById(R.id.call_dated);
        durationView = (MobTextView) rootView.findViewById(R.id.call_duration);
        typeIcon = (ImageView) rootView.findViewById(R.id.imgCalltype);
        favIcon = (ImageView) rootView.findViewById(R.id.star);
        cardView = (CardView) rootView.findViewById(R.id.card_view);
        contactImage = (CircleImageView) rootView.findViewById(R.id.selectimg);
        cardView.setBackgroundColor(MainActivity.getAppContext().getResources().getColor(R.color.menuitem));

        final RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Reverse layout draws index 0 at the bottom, with later indices above it.
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // reloadRecords fills this list and hands it to the adapter.
        LogsFragment.records = new ArrayList<>();
        // The adapter starts with this empty list; rows appear once reloadRecords runs, which
        // onResume does after the view is created.
        LogsFragment.adapter = new CallListAdapter(LogsFragment.records, R.layout.call_list_item, MainActivity.getAppContext(), store);
        recyclerView.setAdapter(adapter);

        setHasOptionsMenu(true);

        // A plain request for the banner, with no test devices added.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_main, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);
        // Collapsing the search gives the adapter the full records list back, undoing any filter.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Remove filter
                adapter.setCalls(records);
                return true; // Return true to collapse action view
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(MainActivity.getAppContext(), SettingsActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each change filters the full records list, not the previous result, so deleting
        // characters widens the match again. Example: typing "a" then "ab" runs two separate
        // filters over all records.
        final List<Recording> filteredModelList = filterRecords(records, newText);
        adapter.setCalls(filteredModelList);
        return true;
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        int position = args.getInt("position");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads from the store each time the fragment resumes, so changes made elsewhere show up
        // on return.
        reloadRecords();
        if (adView != null) {
            adView.resume();
        }
    }


    @Override
    public void handleBack() {

        // The handler is cleared first, so this fragment handles one back press per registration;
        // onCreateView registers it again. The flag checked below is AppState.selectionMode,
        // separate from the adapter's own selectionMode.
        MainActivity.clearBackHandler();
        // Clears and redraws the selection only while selection mode is on. The menu is hidden
        // whenever it is showing.
        if (AppState.selectionMode) {
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }



        if (AppState.menuLayout.getVisibility() == View.VISIBLE) {
            AppState.menuLayout.startAnimation(
                    AnimationUtils.loadAnimation(
                            MainActivity.getAppContext(),
                            R.anim.slid_down
                    )
            );
            AppState.menuLayout.setVisibility(View.GONE);
        }
    }
    @Override
    public void onClick(View v) {
        // Every branch, and any id not listed, goes on to toggleMenu after the switch.
        Intent intent;
        switch (v.getId()) {
            case R.id.lay_play:
                 // PlayerActivity is started from MainActivity.getAppContext() with no extras.
                 intent = new Intent(MainActivity.getAppContext(), PlayerActivity.class);
                MainActivity.getAppContext().startActivity(intent);

                break;
            case R.id.lay_call:
                // These actions work on AppState.selectedRecording, set by showDetails, which must
                // be non-null before any of them is clicked.
                dialNumber(AppState.selectedRecording.getMobileNumber());
                break;
            case R.id.lay_select:
                // The row position stored via setPosition is used as the adapter index. It can be
                // stale if the list changed after the record was opened.
                adapter.toggleSelection(AppState.selectedRecording.getPosition());
                MainActivity.showTools();
                break;
            case R.id.lay_share:
                File shareFile = new File(AppState.selectedRecording.getFilePath());
                Uri uri = FileProvider.getUriForFile(MainActivity.getAppContext(), AppState.FILE_PROVIDER, shareFile);
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("audio/*");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                Intent chooser = Intent.createChooser(intent, "Share Audio File");
                startActivity(chooser);
                break;

            case R.id.lay_delete:
                // The row is moved to the recycle bin in the store by id and removed from the
                // adapter by its stored position and from the full list.
                store.moveToRecycleBin(AppState.selectedRecording.getId());
                // The adapter row is removed by the stored position, which indexes whatever list
                // the adapter holds, filtered or not. records.remove then finds the record by
                // equals in the full list.
                adapter.removeCall(AppState.selectedRecording.getPosition());
                records.remove(AppState.selectedRecording);
                break;
            case R.id.lay_ignorecontact:
                // The contact is stored by the recording name and mobile number.
                store.addIgnoredContact(AppState.selectedRecording.getRecordingName(), AppState.selectedRecording.getMobileNumber());
                Toast.makeText(MainActivity.getAppContext(), "Contact Added To Ignore List", Toast.LENGTH_SHORT).show();
                break;
        }
        toggleMenu();



    }
}
