package ph.eltaria.recording.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ph.eltaria.recording.R;
import ph.eltaria.recording.Recording;
import ph.eltaria.recording.RecordingDatabase;
import ph.eltaria.recording.adapter.RecycleBinAdapter;

/**
 * Lists the recordings in the recycle bin. A long press (RecycleBinAdapter) enters selection mode
 * and shows the tools bar, whose buttons select all, restore or permanently delete the selection.
 */
public class RecycleBinList extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set together with the adapter's own selectionMode by RecycleBinAdapter.
     */
    public static boolean multiSelectMode = false;
    /**
     * Static so that the static showTools and hideTools can reach it. Each onCreate replaces it,
     * so they act on the latest instance.
     */
    static LinearLayout toolsLayout;
    RecyclerView recordList;
    RecordingDatabase store;
    ArrayList<Recording> records;
    RecycleBinAdapter adapter;

    public static void showTools() {
        toolsLayout.setVisibility(View.VISIBLE);
    }

    public static void hideTools() {
        toolsLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycle_bin);
        // Reset on each creation, so the static flag does not carry over a selection state from an
        // earlier instance.
        multiSelectMode = false;
        store = new RecordingDatabase(this);
        toolsLayout = (LinearLayout) findViewById(R.id.lay_tools);
        recordList = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        // Reverse layout with stack from end draws the last entry of records at the top of the
        // screen.
        manager.setReverseLayout(true);
        manager.setStackFromEnd(true);
        recordList.setLayoutManager(manager);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.selectall).setOnClickListener(this);
        findViewById(R.id.restore).setOnClickListener(this);
        findViewById(R.id.delete).setOnClickListener(this);
        loadRecordings();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.selectall:
                adapter.selectAll();
                adapter.notifyDataSetChanged();
                break;
            case R.id.restore:
                // The selection is read from the current adapter before loadRecordings replaces
                // that adapter with one built from fresh database rows.
                store.restoreRecordings(adapter.getSelectedRecords());
                multiSelectMode = false;
                hideTools();
                loadRecordings();
                break;
            case R.id.delete:
                store.deleteRecordings(adapter.getSelectedRecords());
                multiSelectMode = false;
                hideTools();
                loadRecordings();
                break;
        }
    }

    /**
     * Back first leaves selection mode; only a back press outside it leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (multiSelectMode) {
            adapter.deselectAll();
            adapter.notifyDataSetChanged();
            multiSelectMode = false;
            hideTools();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Each call builds a new adapter, so any selection in the old one is dropped. records is
     * written on the background thread and read in onPostExecute on the main thread.
     */
    public void loadRecordings() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                records = store.getRecycledRecordings();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                adapter = new RecycleBinAdapter(records, R.layout.call_list_item, RecycleBinList.this, store);
                recordList.setAdapter(adapter);
            }
        }.execute();
    }
}
