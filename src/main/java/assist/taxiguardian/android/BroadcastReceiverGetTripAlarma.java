/*
 * Starts TripStateService through startWakefulService on each alarm broadcast, which keeps the
 * device awake until that service completes the wakeful intent.
 */
package assist.taxiguardian.android;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class BroadcastReceiverGetTripAlarma extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context, TripStateService.class);
        startWakefulService(context, i);
    }
}
