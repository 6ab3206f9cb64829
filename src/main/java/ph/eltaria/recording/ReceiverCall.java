package ph.eltaria.recording;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

public class ReceiverCall extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The stored preference decides whether each received broadcast starts
        // CallDetectServiceOld or stops it. When the preference is missing, the service is
        // stopped.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("startCallService", false)) {
            context.startService(new Intent(context, CallDetectServiceOld.class));
        } else {
            context.stopService(new Intent(context, CallDetectServiceOld.class));
        }
    }
}
