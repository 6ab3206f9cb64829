/*
 * Shows the recordings flagged as important in a list, with a slide-up details panel for one
 * recording, search by name, and bulk actions on a selection. Shared state sits in static fields
 * (the list, adapter, store, panel views and preferences) that onCreateView assigns, so the static
 * helpers other classes call only work once the view exists. Store reads and bulk edits run in
 * AsyncTask background steps, and the adapter is updated in onPostExecute on the UI thread.
 * showDetails fills the panel and sets AppState.selectedRecording, which every panel button
 * handled by onClick then acts on.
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
import ph.eltaria.recording.adapter.ImportantListAdapter;
import ph.eltaria.recording.widget.MobTextView;

/**
 * Registers itself as the activity's back handler and as the click listener for all six panel
 * actions, so back presses and panel taps both land in this class.
 */
public class ImportantLogsFragment extends Fragment implements SearchView.OnQueryTextListener,
        MainActivity.BackHandler, View.OnClickListener {

    /**
     * The full list loaded from the store. During a search the adapter shows a filtered copy, but
     * this list keeps every row and is what a search filters and what collapsing the search view
     * restores.
     */
    static ArrayList<Recording> records;
    static RecordingDatabase recordStore;
    static ImportantListAdapter adapter;
    static FrameLayout menuLayout;
    /**
     * Read by deleteSelected for the "recyclebin" flag; assigned in onCreateView.
     */
    static SharedPreferences preferences;
    /**
     * Details-panel views, found in onCreateView and written by showDetails.
     */
    public static MobTextView contactName, phoneNumber, callDate, callDuration;
    public static ImageView callTypeIcon, starIcon;
    public static CardView cardView;
    public static CircleImageView selectImage;
    private AdView mAdView;
    /**
     * The selection is read when the task object is built, on the caller's thread, so later
     * selection changes don't change which rows get marked. The store is updated in the
     * background, then each row is marked in the adapter by its stored position.
     */
    public static void markSelectedImportant() {

        new AsyncTask<Void, Void, Void>() {
            ArrayList<Recording> calls = adapter.getSelectedCalls();

            @Override
            protected Void doInBackground(Void... voids) {

                recordStore.markImportant(calls);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                for (Recording call : calls) {
                    adapter.markFavorite(call.getPosition());
                }
                super.onPostExecute(aVoid);
            }
        }.execute();
    }

    public static void deselectAll() {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                // The selection is changed here and the adapter is notified in onPostExecute, both
                // on the UI thread.
                adapter.clearSelection();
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
    }

    /**
     * Same pattern as deselectAll: the adapter selects every row in onPreExecute and redraws in
     * onPostExecute, with an empty background step in between.
     */
    public static void selectAll() {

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
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }

    /**
     * The slide-up animation starts before the panel becomes visible, so it animates into view.
     */
    static void showMenu() {

        menuLayout.startAnimation(AnimationUtils.loadAnimation(MainActivity.getAppContext(), R.anim.slid_up));
        menuLayout.setVisibility(View.VISIBLE);
    }

    /**
     * t is milliseconds since the epoch; the output is day/month/year followed by a 12-hour time
     * with an AM/PM marker, in the default time zone and locale.
     */
    public static String formatDate(long t) {
        Date date = new Date();
        date.setTime(t);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy , hh:mm aa");
        return dateFormat.format(date);
    }

    /**
     * Case-insensitive substring match on the recording name that keeps the input order and
     * returns a new list, leaving the input untouched. An empty query matches every row, since any
     * string contains "".
     */
    private List<Recording> filterRecords(List<Recording> models, String query) {
        query = query.toLowerCase();
        final List<Recording> filteredModelList = new ArrayList<>();
        for (Recording model : models) {
            final String text = model.getRecordingName().toLowerCase();
            if (text.contains(query)) {
                filteredModelList.add(model);
            }
        }
        return filteredModelList;
    }
    /**
     * Calls toggleMenu first, so calling this while the panel is open hides it, though the fields
     * are still refilled. Any call type other than exactly "INCOMING" gets the outgoing icon, and
     * only an important value of 1 shows the filled star.
     */
    public static void showDetails(Recording recording) {
        toggleMenu();
        contactName.setText(recording.getRecordingName());
        phoneNumber.setText(recording.getMobileNumber());
        int callDrawable = R.drawable.incoming_ic;
        if (recording.getCallType().equals("INCOMING")) {
            callDrawable = R.drawable.incoming_ic;
        } else {
            callDrawable = R.drawable.outgoing_ic;
        }
        callDate.setText(formatDate(recording.getTimeAdded()));
        long duration = recording.getLength();
        // The length is in milliseconds, for example 125000 gives 2 minutes and 125 - 120 = 5
        // seconds, shown as "02:05". Minutes are not capped at 59, so 3725000 shows as "62:05".
        long minutes = TimeUnit.MILLISECONDS.toMinutes(duration);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(minutes);
        callDuration.setText(String.format("%02d:%02d", minutes, seconds));

        callTypeIcon.setImageResource(callDrawable);
        starIcon.setImageResource(recording.getImportant() == 1 ? R.drawable.fav_ic_fill : R.drawable.fav_ic);
        selectImage.setImageResource(recording.isSelected() ? R.drawable.dr_select : R.drawable.contact_placeholder);
        AppState.selectedRecording = recording;
    }


    /**
     * Stores the position in the arguments bundle that onCreate reads back.
     */
    public static ImportantLogsFragment newInstance(int position) {
        ImportantLogsFragment fragment = new ImportantLogsFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in; it doesn't place the call.
     */
    private void dialNumber(String number) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
        startActivity(intent);
    }
    /**
     * Opens the details panel if it is hidden and closes it if it is visible.
     */
    static void toggleMenu(){
        if (menuLayout.getVisibility() == View.VISIBLE) {
            hideMenu();
        } else {
            showMenu();
        }
    }

    /**
     * Uses the themed dialog style from API 21 up. On confirm, the selection is deleted in the
     * background, then the list leaves selection mode and reloads; on cancel, the selection is
     * cleared and nothing is deleted.
     */
    private static void showDeleteDialog() {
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
                    protected Void doInBackground(Void... voids) {
                        // The selection is read here, when the background step runs, not when the
                        // dialog was shown.
                        recordStore.deleteRecordings(adapter.getSelectedCalls());
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {

                        Toast.makeText(MainActivity.getAppContext(), "Selected Recording Deleted Permanently!", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                        // Turns the adapter's selection mode off before the reload refills the
                        // list.
                        adapter.selectionMode = false;
                        reloadRecords();
                        super.onPostExecute(aVoid);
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
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * When the "recyclebin" preference is true (the default is false), the selected rows move to
     * the recycle bin without a prompt; otherwise the dialog asks before deleting them
     * permanently.
     */
    public static void deleteSelected() {

        if (preferences.getBoolean("recyclebin", false)) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    recordStore.moveAllToRecycleBin(adapter.getSelectedCalls());

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    adapter.selectionMode=false;
                    reloadRecords();
                }
            }.execute();
        } else {
            showDeleteDialog();
        }

    }

    public static ArrayList<Recording> getSelectedRecords() {

        return adapter.getSelectedCalls();
    }
    /**
     * Mirror of showMenu: the slide-down animation starts and the panel is set to GONE.
     */
    static void hideMenu() {
        menuLayout.startAnimation(AnimationUtils.loadAnimation(MainActivity.getAppContext(), R.anim.slid_down));
        menuLayout.setVisibility(View.GONE);
    }
    /**
     * The background step only reads the store. onPostExecute clears and refills records on the UI
     * thread, so overlapping reloads don't add rows twice, and hands the list to the adapter.
     */
    public static void reloadRecords() {
        new AsyncTask<Void, Void, ArrayList<Recording>>() {
            @Override
            protected ArrayList<Recording> doInBackground(Void... voids) {
                return recordStore.getImportantRecordings();
            }

            @Override
            protected void onPostExecute(ArrayList<Recording> rows) {
                // records is null until the fragment's view has been created. The clear is skipped
                // then, but the refill would still dereference it.
                if (records != null) {

                    records.clear();
                }
                records.addAll(rows);
                adapter.setCalls(records);
                super.onPostExecute(rows);
            }
        }.execute();
    }

    /**
     * The ad is paused before the fragment's own pause.
     */
    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the fragment resumes, so changes made to the store while it was in the
        // background show up; this runs after onCreateView has created records and adapter.
        reloadRecords();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }



    /**
     * Needs the arguments set by newInstance; with the bare constructor, getArguments() returns
     * null and this call throws.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments().getInt("position");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_logs, container, false);


        ((MainActivity) MainActivity.getAppContext()).setBackHandler(this);

        // Must be set before deleteSelected runs, since it reads the "recyclebin" flag from here.
        preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.getAppContext());

        // All six panel actions route to onClick, which switches on the view id.
        v.findViewById(R.id.lay_play).setOnClickListener(this);
        v.findViewById(R.id.lay_call).setOnClickListener(this);
        v.findViewById(R.id.lay_delete).setOnClickListener(this);
        v.findViewById(R.id.lay_ignorecontact).setOnClickListener(this);
        v.findViewById(R.id.lay_share).setOnClickListener(this);
        v.findViewById(R.id.lay_select).setOnClickListener(this);

        setHasOptionsMenu(true);

        // A new store is built each time the view is created, replacing the static one the helpers
        // use.
        recordStore = new RecordingDatabase(MainActivity.getAppContext());

        mAdView=v.findViewById(R.id.ad_view);
        menuLayout=v.findViewById(R.id.frm_laymenu);
        // The panel is published to AppState so handleBack can reach it, as can any other class
        // that reads those fields.
        AppState.menuLayout=menuLayout;
        AppState.importantPanel=menuLayout;

        contactName=v.findViewById(R.id.contactName);
        phoneNumber=v.findViewById(R.id.phone_number);
        callDate=v.findViewById(R.id.call_dated);
        callDuration=v.findViewById(R.id.call_duration);
        callTypeIcon=v.findViewById(R.id.imgCalltype);
        starIcon=v.findViewById(R.id.star);
        cardView=v.findViewById(R.id.card_view);
        selectImage=v.findViewById(R.id.selectimg);
        cardView.setBackgroundColor(MainActivity.getAppContext().getResources().getColor(R.color.menuitem));


        RecyclerView listView = v.findViewById(R.id.recyclerView);
        listView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // With reverse layout, the adapter's first item sits at the bottom of the list and its
        // last item at the top.
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        listView.setLayoutManager(layoutManager);
        listView.setItemAnimator(new DefaultItemAnimator());

        // Starts empty; reloadRecords fills it from onResume.
        records = new ArrayList<>();
        adapter = new ImportantListAdapter(records, R.layout.call_list_item, MainActivity.getAppContext(), recordStore);
        listView.setAdapter(adapter);

        setHasOptionsMenu(true);
        AdRequest adRequest = new AdRequest.Builder().build();

        // Start loading the ad in the background.
        mAdView.loadAd(adRequest);

        return v;
    }

    /**
     * Clears the registered back handler first. The selection is cleared only while
     * AppState.selectionMode is set, which is a separate flag from the adapter's own selectionMode
     * used by the delete paths.
     */
    @Override
    public void handleBack() {
        MainActivity.clearBackHandler();
        if (AppState.selectionMode) {

            // The selection is cleared only while selection mode is on.
            adapter.clearSelection();
            adapter.notifyDataSetChanged();

        }
        // handleBack always leaves the details menu hidden.
        if (AppState.menuLayout.getVisibility() == View.VISIBLE) {

            AppState.menuLayout.startAnimation(AnimationUtils.loadAnimation(MainActivity.getAppContext(), R.anim.slid_down));
            AppState.menuLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The search field comes from the action_search item of menu_main, and this fragment receives
     * its text changes.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);

        SearchView searchView =
                (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Returning true lets the search view expand.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Restore the full list when the search view closes
                adapter.setCalls(records);
                return true;  // Return true to collapse action view
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent settingIntent = new Intent(MainActivity.getAppContext(), SettingsActivity.class);
            startActivity(settingIntent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }



    /**
     * Returning false leaves submission to the SearchView's default handling; the filtering
     * already happens on each text change.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filters the full records list, not what the adapter currently shows, so deleting
        // characters widens the results again.
        List<Recording> filteredModelList = filterRecords(records, newText);
        adapter.setCalls(filteredModelList);
        return true;
    }

    /**
     * Every action uses AppState.selectedRecording, which showDetails sets when it opens the
     * panel. The toggleMenu call at the end closes the panel after any action.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.lay_call:
                dialNumber(AppState.selectedRecording.getMobileNumber());
                break;
            // The player is started with no extras.
            case R.id.lay_play:
                Intent playerIntent = new Intent(MainActivity.getAppContext(), PlayerActivity.class);
                MainActivity.getAppContext().startActivity(playerIntent);
                break;
            case R.id.lay_share:
                // FileProvider turns the file into a content URI under the AppState.FILE_PROVIDER
                // authority, which must match a provider declared for the app; the share chooser
                // receives it as an audio stream.
                Uri path = FileProvider.getUriForFile(MainActivity.getAppContext(), AppState.FILE_PROVIDER, new File(AppState.selectedRecording.getFilePath()));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("audio/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, path);
                startActivity(Intent.createChooser(shareIntent, "Share Audio File"));
                break;
            case R.id.lay_delete:
                // A single delete always moves the recording to the recycle bin, whatever the
                // preference, and the store call runs on the UI thread. The row is removed from
                // the adapter by position and from records by object.
                recordStore.moveToRecycleBin(AppState.selectedRecording.getId());
                adapter.removeCall(AppState.selectedRecording.getPosition());
                records.remove(AppState.selectedRecording);
                break;
            case R.id.lay_ignorecontact:
                recordStore.addIgnoredContact(AppState.selectedRecording.getRecordingName(), AppState.selectedRecording.getMobileNumber());
                Toast.makeText(MainActivity.getAppContext(), "Contact Added To Ignore List", Toast.LENGTH_SHORT).show();
                break;
            case R.id.lay_select:
                // Toggles this row's selection in the adapter and shows the activity's tools.
                adapter.toggleSelection(AppState.selectedRecording.getPosition());
                MainActivity.showTools();
                break;

        }
        toggleMenu();
    }
}
