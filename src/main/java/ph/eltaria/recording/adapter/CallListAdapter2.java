package ph.eltaria.recording.adapter;

import android.content.Context;

import java.util.List;

import ph.eltaria.recording.Recording;
import ph.eltaria.recording.RecordingDatabase;
import ph.eltaria.recording.logs.CallLogFragment;

/**
 * The recording list of the OUTGOING tab: CallListAdapter's rows, with a tap opening that tab's
 * details panel.
 */
public class CallListAdapter2 extends CallListAdapter {

    public CallListAdapter2(List<Recording> calls, int flagSearch, Context context, RecordingDatabase actionclick) {
        super(calls, flagSearch, context, actionclick);
    }

    @Override
    protected void showDetails(Recording recording) {
        CallLogFragment.showRecord(recording);
    }
}
