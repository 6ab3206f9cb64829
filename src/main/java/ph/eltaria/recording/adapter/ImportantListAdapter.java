package ph.eltaria.recording.adapter;

import android.content.Context;

import java.util.List;

import ph.eltaria.recording.Recording;
import ph.eltaria.recording.RecordingDatabase;
import ph.eltaria.recording.logs.ImportantLogsFragment;

/**
 * The recording list of the IMPORTANT tab: CallListAdapter's rows, with a tap opening that tab's
 * details panel.
 */
public class ImportantListAdapter extends CallListAdapter {

    public ImportantListAdapter(List<Recording> calls, int flagSearch, Context context, RecordingDatabase database) {
        super(calls, flagSearch, context, database);
    }

    /**
     * Only the target of a tap differs from CallListAdapter.
     */
    @Override
    protected void showDetails(Recording recording) {
        ImportantLogsFragment.showDetails(recording);
    }
}
