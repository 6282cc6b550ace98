/*
 * Passes each received broadcast to Alarms.getAplicacion().programarAlarmas with the receiving
 * context; the empty public constructor lets the system create the receiver.
 */
package assist.taxiguardian.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BroadcastReceiverOnBoot extends BroadcastReceiver {


    public BroadcastReceiverOnBoot() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Alarms.getAplicacion().programarAlarmas(context);
    }
}
