/*
 * Shows recorded incoming calls in a vertical list, with a slide-up detail menu for one chosen
 * recording and bulk actions over selected rows. Most state sits in static fields filled by
 * onCreateView: the store, the adapter, the backing list callRecords, the menu panel and its
 * detail views. The static helpers called from elsewhere therefore work only after a view has been
 * created. Store reads and writes run in AsyncTask background steps, and the list is updated in
 * onPostExecute; reloadRecords is the shared refresh, called from onResume and after deletions.
 * showDetails fills the menu and records the chosen row in AppState.selectedRecording, which the
 * menu's click actions then act on.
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
import ph.eltaria.recording.adapter.IncomingListAdapter;
import ph.eltaria.recording.widget.MobTextView;

/**
 * Serves as its own search-text listener, back handler for MainActivity, and click listener for
 * the six buttons in the detail menu.
 */
public class IncomingLogsFragment extends Fragment implements SearchView.OnQueryTextListener, MainActivity.BackHandler, View.OnClickListener {
    /**
     * The full, unfiltered list; the adapter is built on this same instance, while search results
     * are separate lists handed to the adapter through setCalls.
     */
    static ArrayList<Recording> callRecords;
    static RecordingDatabase database;

    /**
     * Holds the row selection state; it is static so the static helpers and the delete dialog can
     * reach it without a fragment instance.
     */
    static IncomingListAdapter adapter;
    /**
     * The detail panel; its visibility (VISIBLE or GONE) is the only state toggleMenu, handleBack
     * and showDetails use to decide whether it is open.
     */
    static FrameLayout menuLayout;
    /**
     * Read by deleteRecords for the "recyclebin" key; assigned in onCreateView.
     */
    static SharedPreferences preferences;

    /**
     * Detail views filled by showDetails; assigned in onCreateView.
     */
    public static MobTextView contactNameView, phoneNumberView, dateView, durationView;
    public static ImageView callTypeView, starView;
    public static CardView cardView;
    public static CircleImageView selectView;
    private AdView adView;
    /**
     * The list field is initialised when the task object is built on the calling thread, so the
     * same snapshot of selected rows is written to the store and then starred in the adapter,
     * whatever happens to the selection in between.
     */
    public static void markSelectedImportant() {
        new AsyncTask<Void, Void, Void>() {
            ArrayList<Recording> list = adapter.getSelectedCalls();

            @Override
            protected Void doInBackground(Void... voids) {
                database.markImportant(list);
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                for (Recording item : list) {
                    // Stars each row by the position stored in the recording, so positions must
                    // still match the adapter's rows when the write finishes.
                    adapter.markFavorite(item.getPosition());
                }
                super.onPostExecute(unused);
            }
        }.execute();
    }

    /**
     * The selection is cleared in onPreExecute on the calling thread; the empty background step
     * only delays the redraw until onPostExecute.
     */
    public static void clearSelection() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                adapter.clearSelection();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                super.onPostExecute(unused);
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }

    /**
     * Same pattern as clearSelection: select every row first, redraw after an empty background
     * step.
     */
    public static void markAllSelected() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                adapter.selectAll();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                super.onPostExecute(unused);
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }

    /**
     * Starts the slide-up animation, then makes the panel visible.
     */
    static void showMenu() {
        menuLayout.startAnimation(AnimationUtils.loadAnimation(MainActivity.getAppContext(), R.anim.slid_up));
        menuLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Formats with day/month/year, then " , ", then 12-hour time with an AM/PM marker, in the
     * default locale and time zone; a new formatter is built on each call.
     */
    public static String formatDate(long millis) {
        Date date = new Date();
        date.setTime(millis);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy , hh:mm aa");

        return simpleDateFormat.format(date);
    }

    /**
     * Case-insensitive substring match on the recording name, keeping the input order and leaving
     * the input list untouched; an empty query matches every record because contains("") is true.
     */
    private List<Recording> filterRecords(List<Recording> records, String query) {
        query = query.toLowerCase();
        List<Recording> foundCallerList = new ArrayList<>();

        for (Recording record : records) {
            if (record.getRecordingName().toLowerCase().contains(query)) {
                foundCallerList.add(record);
            }
        }
        return foundCallerList;
    }

    /**
     * toggleMenu runs first, so calling this while the menu is open hides it, though the views are
     * still refilled and the recording still becomes the selected one.
     */
    public static void showDetails(Recording record) {
        toggleMenu();
        contactNameView.setText(record.getRecordingName());
        phoneNumberView.setText(record.getMobileNumber());
        int callTypeIcon;
        // Any call type other than exactly "INCOMING" gets the outgoing icon.
        if (record.getCallType().equals("INCOMING")) {
            callTypeIcon = R.drawable.incoming_ic;
        } else {
            callTypeIcon = R.drawable.outgoing_ic;
        }
        dateView.setText(formatDate(record.getTimeAdded()));
        long timeMillis = record.getLength();
        long minutes = TimeUnit.MILLISECONDS.toMinutes(timeMillis);
        // Example: 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, shown "02:05"; minutes are
        // not wrapped into hours, so 3725000 ms shows "62:05".
        long seconds = TimeUnit.MILLISECONDS.toSeconds(timeMillis) - TimeUnit.MINUTES.toSeconds(minutes);
        String duration = String.format("%02d:%02d", minutes, seconds);
        durationView.setText(duration);
        callTypeView.setImageResource(callTypeIcon);
        // Only an importance value of 1 shows the filled star; any other value shows the empty
        // one.
        starView.setImageResource(record.getImportant() == 1 ? R.drawable.fav_ic_fill : R.drawable.fav_ic);
        selectView.setImageResource(record.isSelected() ? R.drawable.dr_select : R.drawable.contact_placeholder);
        // The menu buttons in onClick act on this recording, so it must be set before any of them
        // is pressed.
        AppState.selectedRecording = record;
    }



    /**
     * Fragments made here carry a "position" argument, which onCreate reads with getArguments.
     */
    public static IncomingLogsFragment newInstance(int position) {
        IncomingLogsFragment fragment = new IncomingLogsFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
     */
    private void dialNumber(String selectedNumber) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", selectedNumber, null));
        startActivity(intent);
    }

    static void toggleMenu() {
        if (menuLayout.getVisibility() == View.VISIBLE) {
            hideMenu();
        } else {
            showMenu();
        }
    }

    /**
     * Yes deletes the currently selected rows in the background, then shows a toast, leaves
     * adapter selection mode and reloads; No only clears the selection and redraws, deleting
     * nothing.
     */
    private static void showDeleteConfirmation() {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(MainActivity.getAppContext(), R.style.MyAlertDialogStyle);

        } else {
            builder = new AlertDialog.Builder(MainActivity.getAppContext());
        }
        builder.setTitle("Delete Recordings?")
                .setMessage("Are you sure want to Delete selected recordings permanently?")
                .setPositiveButton("Yes,Delete It", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                // The selection is read here, when the background step runs, not
                                // when the dialog was opened.
                                database.deleteRecordings(adapter.getSelectedCalls());
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void unused) {
                                Toast.makeText(MainActivity.getAppContext(), "Selected Recording Deleted Permanently!", Toast.LENGTH_SHORT).show();
                                dialog.dismiss();
                                adapter.selectionMode = false;
                                reloadRecords();
                                super.onPostExecute(unused);
                            }
                        }.execute();
                    }
                })
                .setNegativeButton("No,Cancel It", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        adapter.clearSelection();
                        adapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                })
        ;

        builder.create().show();
    }

    /**
     * With the "recyclebin" preference true, the selected rows go to the recycle bin with no
     * prompt; when it is false or absent, the user is asked first and confirmed rows are deleted
     * permanently.
     */
    public static void deleteRecords() {
        if (preferences.getBoolean("recyclebin", false)) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {

                    database.moveAllToRecycleBin(adapter.getSelectedCalls());
                    return null;
                }

                @Override
                protected void onPostExecute(Void unused) {
                    super.onPostExecute(unused);
                    adapter.selectionMode = false;
                    reloadRecords();
                }
            }.execute();
        } else {
            showDeleteConfirmation();
        }
    }

    public static ArrayList<Recording> getSelectedRecords() {

        return adapter.getSelectedCalls();
    }


    /**
     * Plays the slide-down animation, then removes the panel from layout with GONE.
     */
    static void hideMenu() {
        menuLayout.startAnimation(AnimationUtils.loadAnimation(MainActivity.getAppContext(), R.anim.slid_down));
        menuLayout.setVisibility(View.GONE);
    }

    /**
     * Reads the store in the background, then refills callRecords and hands that list to the
     * adapter on the UI thread.
     */
    public static void reloadRecords() {
        new AsyncTask<Void, Void, ArrayList<Recording>>() {
            @Override
            protected ArrayList<Recording> doInBackground(Void... voids) {
                return database.getIncomingRecordings();
            }

            @Override
            protected void onPostExecute(ArrayList<Recording> rows) {
                // The clear runs here, on the UI thread right before the refill, so an overlapping
                // reload replaces the rows instead of adding them twice. The null check covers a
                // call made before the view has been created.
                if (callRecords != null) {
                    callRecords.clear();
                }
                callRecords.addAll(rows);
                // The adapter is handed callRecords itself, so a later collapse of the search view
                // shows this refreshed list.
                adapter.setCalls(callRecords);
                super.onPostExecute(rows);
            }
        }.execute();
    }

   

    /**
     * The ad view is destroyed before the fragment's own teardown runs.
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
        // Each call reassigns the static fields, so the static helpers act on the most recently
        // created view.
        View rootView = inflater.inflate(R.layout.fragment_logs, container, false);

        ((MainActivity) MainActivity.getAppContext()).setBackHandler(this);
        // Preferences and the store are set up before the adapter, which is constructed with the
        // store.
        preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.getAppContext());

        rootView.findViewById(R.id.lay_play).setOnClickListener(this);
        rootView.findViewById(R.id.lay_call).setOnClickListener(this);
        rootView.findViewById(R.id.lay_delete).setOnClickListener(this);
        rootView.findViewById(R.id.lay_ignorecontact).setOnClickListener(this);
        rootView.findViewById(R.id.lay_share).setOnClickListener(this);
        rootView.findViewById(R.id.lay_select).setOnClickListener(this);

        database = new RecordingDatabase(MainActivity.getAppContext());
        adView = rootView.findViewById(R.id.ad_view);

        menuLayout = rootView.findViewById(R.id.frm_laymenu);
        // Published to AppState so that handleBack can hide this same menu.
        AppState.menuLayout = menuLayout;
        // The same panel is also published under a second AppState name.
        AppState.incomingPanel = menuLayout;

        contactNameView = rootView.findViewById(R.id.contactName);
        phoneNumberView = rootView.findViewById(R.id.phone_number);
        dateView = rootView.findViewById(R.id.call_dated);
        durationView = rootView.findViewById(R.id.call_duration);
        callTypeView = rootView.findViewById(R.id.imgCalltype);
        starView = rootView.findViewById(R.id.star);
        cardView = rootView.findViewById(R.id.card_view);
        selectView = rootView.findViewById(R.id.selectimg);

        cardView.setBackgroundColor(MainActivity.getAppContext().getResources().getColor(R.color.menuitem));
        // Initialize RecyclerView
        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        // Reverse layout draws the first adapter item at the bottom, with later items stacked
        // above it.
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // A fresh list per view; it stays empty until reloadRecords fills it, normally from
        // onResume.
        callRecords = new ArrayList<>();
        // reloadRecords fills callRecords and the collapse handler restores it.
        adapter = new IncomingListAdapter(callRecords, R.layout.call_list_item, MainActivity.getAppContext(), database);
        recyclerView.setAdapter(adapter);

        // Needed so onCreateOptionsMenu is called and the search and settings items appear.
        setHasOptionsMenu(true);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);


        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_main, menu);
        MenuItem menuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
        searchView.setOnQueryTextListener(this);

        // Both callbacks return true so the search view may expand and collapse; collapsing hands
        // the full list back to the adapter after any filtering.
        MenuItemCompat.setOnActionExpandListener(menuItem, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                adapter.setCalls(callRecords);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Opens the settings screen; every other item falls through to the default handling.
            startActivity(new Intent(MainActivity.getAppContext(), SettingsActivity.class));
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the search view's default handling; filtering already
        // happens on each text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each change filters the full callRecords, not the previous result, so deleting
        // characters widens the results again, e.g. going from "ann" back to "an".
        List<Recording> filteredList = filterRecords(callRecords, newText);
        adapter.setCalls(filteredList);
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
        // Reloading on each resume refreshes the list whenever the fragment returns to the
        // foreground.
        super.onResume();
        reloadRecords();
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * AppState.selectionMode, tested here, is a separate flag from adapter.selectionMode, which
     * the delete paths reset; clearing one does not change the other.
     */
    @Override
    public void handleBack() {
        // The activity's back handler is cleared before anything else runs.
        MainActivity.clearBackHandler();

        // The selection is cleared only while AppState.selectionMode is set. The menu below is
        // hidden whenever it is showing.
        if (AppState.selectionMode) {
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
        // This hides the menu directly instead of toggling it, so handleBack never opens the menu.
        if (AppState.menuLayout.getVisibility() == View.VISIBLE) {
            AppState.menuLayout.startAnimation(AnimationUtils.loadAnimation(MainActivity.getAppContext(), R.anim.slid_down));
            AppState.menuLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {


        // Each action uses AppState.selectedRecording as set by showDetails; after any branch,
        // including an unknown id, toggleMenu runs, which closes the panel when it is open.
        switch (v.getId()) {
            case R.id.lay_call:
                dialNumber(AppState.selectedRecording.getMobileNumber());
                break;


            case R.id.lay_ignorecontact:
                // This store write runs on the UI thread, unlike the list updates that use
                // AsyncTask.
                database.addIgnoredContact(AppState.selectedRecording.getRecordingName(), AppState.selectedRecording.getMobileNumber());
                Toast.makeText(MainActivity.getAppContext(), "Contact Added To Ignore List", Toast.LENGTH_SHORT).show();
                break;

            case R.id.lay_play:
                // The intent carries no extras; nothing about the recording is passed through it.
                Intent playerIntent = new Intent(MainActivity.getAppContext(), PlayerActivity.class);
                MainActivity.getAppContext().startActivity(playerIntent);
                break;

            case R.id.lay_delete:
                // The database row is found by getId, while the adapter entry is removed using the
                // getPosition value, the row it was shown at.
                database.moveToRecycleBin(AppState.selectedRecording.getId());

                adapter.removeCall(AppState.selectedRecording.getPosition());
                // Also removed from the backing list, so a later search or collapse does not bring
                // the row back.
                callRecords.remove(AppState.selectedRecording);
                break;

            case R.id.lay_select:
                // Toggles the row at its stored position, then shows the activity's tools.
                adapter.toggleSelection(AppState.selectedRecording.getPosition());
                MainActivity.showTools();
                break;

            case R.id.lay_share:
                // Shares a content Uri for the stored path, with a generic audio MIME type so any
                // audio-capable app can be chosen.
                Uri uri = FileProvider.getUriForFile(MainActivity.getAppContext(), AppState.FILE_PROVIDER, new File(AppState.selectedRecording.getFilePath()));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("audio/*");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(intent, "Share Audio File"));
                break;

            default:
        }
        toggleMenu();
    }
}
