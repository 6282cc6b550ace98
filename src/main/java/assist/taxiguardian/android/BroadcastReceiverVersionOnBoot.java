/*
 * Passes each received broadcast to Alarms.getAplicacion().programarVersionAlarmas, along with the
 * context that received it.
 */
package assist.taxiguardian.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BroadcastReceiverVersionOnBoot extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Alarms.getAplicacion().programarVersionAlarmas(context);
    }
}
