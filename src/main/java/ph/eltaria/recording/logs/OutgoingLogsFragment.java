/*
 * Lists outgoing-call recordings, with a slide-up action panel for one tapped row and bulk actions
 * on selected rows. The adapter, store, full list, preferences and panel views sit in static
 * fields, so the static helpers that other classes call act on whichever view was created last.
 * onCreateView must therefore run before any of them. On each resume, reloadRecords reads the
 * store off the main thread and refreshes the shared list and the adapter. showRecord toggles and
 * fills the panel and stores the row in AppState.selectedRecording, which onClick then acts on;
 * search shows a filtered copy of the full list until the search view collapses.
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
import android.view.animation.Animation;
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
import ph.eltaria.recording.adapter.OutgoingListAdapter;
import ph.eltaria.recording.widget.MobTextView;

public class OutgoingLogsFragment extends Fragment implements SearchView.OnQueryTextListener, MainActivity.BackHandler, View.OnClickListener {
    /**
     * Used by every static helper below and replaced each time onCreateView runs.
     */
    static OutgoingListAdapter adapter;
    static RecordingDatabase store;
    /**
     * The full, unfiltered list; the adapter may be showing a filtered copy from onQueryTextChange
     * instead.
     */
    static ArrayList<Recording> recordings;
    private AdView adView;
    static SharedPreferences preferences;
    /**
     * Row-action panel, also published as AppState.menuLayout and AppState.outgoingPanel.
     */
    static FrameLayout menuLayout;
    /**
     * Panel widgets that showRecord fills for the tapped row.
     */
    public static MobTextView contactName,phoneNumber,callDate,callDuration;
    public static ImageView callTypeIcon,starIcon;
    public static CardView cardView;
    public static CircleImageView selectImage;

    @Override
    public void onClick(View view) {
        // Every action reads AppState.selectedRecording, which showRecord sets; after any click,
        // including ids not listed here, the panel is toggled.
        switch (view.getId()){
            case R.id.lay_ignorecontact:
                store.addIgnoredContact(AppState.selectedRecording.getRecordingName(),AppState.selectedRecording.getMobileNumber());
                Toast.makeText(MainActivity.getAppContext(),"Contact Added To Ignore List",Toast.LENGTH_SHORT).show();
                break;
            case R.id.lay_select:
                // Toggles selection of the row at the recording's stored position, then asks
                // MainActivity to show its selection tools.
                adapter.toggleSelection(AppState.selectedRecording.getPosition());
                MainActivity.showTools();
                break;
            case R.id.lay_play:
                MainActivity.getAppContext().startActivity(new Intent(MainActivity.getAppContext(),PlayerActivity.class));
                break;
            case R.id.lay_call:
                dialNumber(AppState.selectedRecording.getMobileNumber());
                break;
            case R.id.lay_delete:
                // The row is moved to the recycle bin in the store by id and removed from the
                // adapter by its stored position and from the full list.
                store.moveToRecycleBin(AppState.selectedRecording.getId());
                adapter.removeCall(AppState.selectedRecording.getPosition());
                recordings.remove(AppState.selectedRecording);
                break;
            case R.id.lay_share:
                // The file goes out as a content URI from the FileProvider authority, not as a raw
                // path; getUriForFile throws IllegalArgumentException if the path is outside the
                // directories that provider exposes.
                Uri uri = FileProvider.getUriForFile(MainActivity.getAppContext(), AppState.FILE_PROVIDER, new File(AppState.selectedRecording.getFilePath()));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("audio/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM,uri);
                startActivity(Intent.createChooser(shareIntent, "Share Audio File"));
                break;
        }
        toggleMenu();
    }

    /**
     * The selection is cleared only when AppState.selectionMode is set, but an open action menu is
     * always slid down.
     */
    @Override
    public void handleBack() {
        MainActivity.clearBackHandler();
        if (AppState.selectionMode) {
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
        // Checks the panel last published to AppState, not this class's menuLayout field directly.
        if(AppState.menuLayout.getVisibility()== View.VISIBLE){
            Animation slideDown = AnimationUtils.loadAnimation(MainActivity.getAppContext(), R.anim.slid_down);
            AppState.menuLayout.startAnimation(slideDown);
            AppState.menuLayout.setVisibility(View.GONE);
        }
    }

    private void dialNumber(String number) {
        // ACTION_DIAL only opens the dialer with the number filled in; no call is placed.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
    }

    /**
     * This fragment registers itself as MainActivity's back handler and publishes its menu
     * layout through AppState, so other screens can close the menu.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_logs, container, false);
        ((MainActivity)MainActivity.getAppContext()).setBackHandler(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.getAppContext());
        view.findViewById(R.id.lay_play).setOnClickListener(this);
        view.findViewById(R.id.lay_call).setOnClickListener(this);
        view.findViewById(R.id.lay_delete).setOnClickListener(this);
        view.findViewById(R.id.lay_ignorecontact).setOnClickListener(this);
        view.findViewById(R.id.lay_share).setOnClickListener(this);
        view.findViewById(R.id.lay_select).setOnClickListener(this);
        setHasOptionsMenu(true);
        store = new RecordingDatabase(MainActivity.getAppContext());
        adView = view.findViewById(R.id.ad_view);
        menuLayout = view.findViewById(R.id.frm_laymenu);
        AppState.menuLayout = menuLayout;
        AppState.outgoingPanel = menuLayout;
        contactName = view.findViewById(R.id.contactName);
        phoneNumber = view.findViewById(R.id.phone_number);
        callDate = view.findViewById(R.id.call_dated);
        callDuration = view.findViewById(R.id.call_duration);
        callTypeIcon = view.findViewById(R.id.imgCalltype);
        starIcon = view.findViewById(R.id.star);
        cardView = view.findViewById(R.id.card_view);
        selectImage = view.findViewById(R.id.selectimg);
        cardView.setBackgroundColor(MainActivity.getAppContext().getResources().getColor(R.color.menuitem));
        RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Reverse layout draws position 0 at the bottom, and stack-from-end makes the list start
        // at its bottom edge.
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // A fresh list is given to the adapter. reloadRecords fills this same list and hands it on.
        recordings = new ArrayList<>();
        adapter = new OutgoingListAdapter(recordings, R.layout.call_list_item, MainActivity.getAppContext(), store);
        recyclerView.setAdapter(adapter);
        setHasOptionsMenu(true);
        // The banner is requested each time the view is built; onPause, onResume and onDestroy
        // pause, resume and destroy it with the fragment.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // The search widget is the action view of the search item from menu_main, and its query
        // callbacks come back to this fragment.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Returning true lets the search item expand.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Puts the full list back in the adapter, because onQueryTextChange replaced it
                // with a filtered copy.
                adapter.setCalls(recordings);
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_settings){
            startActivity(new Intent(MainActivity.getAppContext(), SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each change filters the full list, not the last result, so deleting characters widens
        // the match again.
        List<Recording> filteredList = filterRecords(recordings, newText);
        adapter.setCalls(filteredList);
        return true;
    }

    /**
     * Case-insensitive substring match on the recording name only; for example, the query "Ann"
     * keeps both "Joanna" and "ANNE". An empty query keeps every row, since every string contains
     * the empty string.
     */
    private List<Recording> filterRecords(List<Recording> records, String query) {
        query = query.toLowerCase();
        final List<Recording> filteredList = new ArrayList<>();
        for (Recording recording : records) {
            if (recording.getRecordingName().toLowerCase().contains(query)) {
                filteredList.add(recording);
            }
        }
        return filteredList;
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public boolean onQueryTextSubmit(String newText) {
        // Returning false leaves submit to the SearchView's default handling; filtering already
        // happens as the text changes.
        return false;
    }

    /**
     * Marks each selected row as important in the store and then as favourite in the adapter, on
     * the UI thread, like the other tabs' makeimportant action. The same selected list is used for
     * both steps.
     */
    public static void markSelectedImportant(){
        new AsyncTask<Void, Void, Void>() {
         // Reads the selection when the task object is built, on the calling thread before
         // execute, so selection changes made later do not affect this run.
         ArrayList<Recording> selectedRecords =  adapter.getSelectedCalls();

            @Override
            protected Void doInBackground(Void... voids) {
                store.markImportant(selectedRecords);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                for (Recording recording : selectedRecords) {
                    adapter.markFavorite(recording.getPosition());
                }
                super.onPostExecute(aVoid);
            }
        }.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so rows changed while another screen was in front show up.
        reloadRecords();
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Called with the tapped row; toggles the panel, so it opens if hidden, then fills the widgets
     * and saves the row for onClick.
     */
    public static void showRecord(Recording recording) {
        toggleMenu();
        contactName.setText(recording.getRecordingName());
        phoneNumber.setText(recording.getMobileNumber());
        // Any call type other than exactly "INCOMING" gets the outgoing icon.
        int resource = recording.getCallType().equals("INCOMING") ? R.drawable.incoming_ic : R.drawable.outgoing_ic;
        callDate.setText(formatDate(recording.getTimeAdded()));
        // Length is in milliseconds; for example, 125000 ms gives 2 minutes and 125 - 120 = 5
        // seconds, shown as 02:05. Minutes are not folded into hours, so 3725000 ms shows as
        // 62:05.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(recording.getLength());
        long seconds = TimeUnit.MILLISECONDS.toSeconds(recording.getLength()) -
                        TimeUnit.MINUTES.toSeconds(minutes);
        callDuration.setText(String.format("%02d:%02d", minutes, seconds));
        callTypeIcon.setImageResource(resource);
        // Only the value 1 shows the filled star.
        starIcon.setImageResource(recording.getImportant()==1?R.drawable.fav_ic_fill:R.drawable.fav_ic);
        selectImage.setImageResource(recording.isSelected()?R.drawable.dr_select:R.drawable.contact_placeholder);
        AppState.selectedRecording = recording;
    }

    /**
     * A new formatter is built on each call; the pattern gives day/month/year, then 12-hour time
     * with an AM/PM marker, in the default time zone and locale.
     */
    public static String formatDate(long datemil) {
        Date date = new Date();
        date.setTime(datemil);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy , hh:mm aa");
        return simpleDateFormat.format(date);
    }

    /**
     * With the recyclebin preference on (default off), selected rows go to the recycle bin without
     * asking; otherwise the user must confirm a permanent delete.
     */
    public static void deleteSelected(){
       if(preferences.getBoolean("recyclebin",false)){
         new AsyncTask<Void, Void, Void>() {
             @Override
             protected Void doInBackground(Void... voids) {
                 store.moveAllToRecycleBin(adapter.getSelectedCalls());
                 return null;
             }

             @Override
             protected void onPostExecute(Void aVoid) {
                 super.onPostExecute(aVoid);
                 // Turns off the adapter's selectionMode flag, then reloads from the store so the
                 // moved rows drop out of the list.
                 adapter.selectionMode = false;
                 reloadRecords();
             }
         }.execute();
        }
       else {
           confirmDelete();
       }
    }
    /**
     * Gives other classes the adapter's current selection.
     */
    public static ArrayList<Recording> getSelectedRecords(){
        return adapter.getSelectedCalls();
    }
    private static void confirmDelete(){
        AlertDialog.Builder builder;
        // The styled builder is used on Lollipop and later, the plain builder below that; both
        // take MainActivity's context, because this method is static.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(MainActivity.getAppContext(), R.style.MyAlertDialogStyle);
        }else {
            builder = new AlertDialog.Builder(MainActivity.getAppContext());
        }
        builder.setTitle("Delete Recordings?");
        builder.setMessage("Are you sure want to Delete selected recordings permanently?");
        builder.setPositiveButton("Yes,Delete It", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        // The selection is read inside the background task, after the user
                        // confirms.
                        store.deleteRecordings(adapter.getSelectedCalls());
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        Toast.makeText(MainActivity.getAppContext(),"Selected Recording Deleted Permanently!",Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                        // Same finish as the recycle-bin path: leave selectionMode, then reload
                        // from the store.
                        adapter.selectionMode = false;
                        reloadRecords();
                        super.onPostExecute(aVoid);
                    }
                }.execute();
            }
        });
        builder.setNegativeButton("No,Cancel It", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling clears the whole selection, not only the dialog.
                adapter.clearSelection();
                adapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
    static void slideMenuDown() {

        // Works on this class's menuLayout field; handleBack closes the panel through AppState
        // instead.
        Animation slideDown = AnimationUtils.loadAnimation(MainActivity.getAppContext(), R.anim.slid_down);
        menuLayout.startAnimation(slideDown);
        menuLayout.setVisibility(View.GONE);
    }
     static void slideMenuUp() {

        Animation slideUp = AnimationUtils.loadAnimation(MainActivity.getAppContext(), R.anim.slid_up);
        menuLayout.startAnimation(slideUp);
        menuLayout.setVisibility(View.VISIBLE);

    }
    static void toggleMenu() {
        // Only VISIBLE counts as open, so a panel that is GONE or INVISIBLE slides up.
        if (menuLayout.getVisibility() == View.VISIBLE) {
            slideMenuDown();
        } else {
            slideMenuUp();
        }
    }
    public static void deselectAll(){
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                // The selection changes in onPreExecute on the calling thread; the background step
                // does nothing and onPostExecute then redraws every row.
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
    public static void selectAll(){
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                // Same pattern as deselectAll, but marks every row selected before the redraw.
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
     * The store is read in the background. The same list instance is then cleared and refilled on
     * the main thread, and handed to the adapter.
     */
    static void reloadRecords(){
        new AsyncTask<Void, Void, ArrayList<Recording>>() {
            @Override
            protected ArrayList<Recording> doInBackground(Void... voids) {
                return store.getOutgoingRecordings();
            }

            @Override
            protected void onPostExecute(ArrayList<Recording> rows) {
                if (recordings != null) {
                    recordings.clear();
                }
                recordings.addAll(rows);
                // Giving the adapter the full list also drops any search filter in use.
                adapter.setCalls(recordings);
                super.onPostExecute(rows);
            }
        }.execute();
    }

    /**
     * Puts the tab position in the arguments bundle, which onCreate reads back.
     */
    public static OutgoingLogsFragment newInstance(int i) {
        OutgoingLogsFragment fragment = new OutgoingLogsFragment();
        Bundle args = new Bundle();
        args.putInt("position", i);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int anInt = getArguments().getInt("position");
    }
}
