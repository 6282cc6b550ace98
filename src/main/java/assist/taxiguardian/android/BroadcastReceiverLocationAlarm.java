/*
 * Sets up a repeating wake-up alarm that fires this receiver, and each firing starts
 * TestLocationService as a wakeful service with Constants.STARTFOREGROUND_ACTION. SetAlarm and
 * CancelAlarm build matching PendingIntents (same component, request code 0, no extras), so the
 * cancel finds the alarm that was set.
 */
package assist.taxiguardian.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import assist.taxiguardian.android.utils.Constants;

public class BroadcastReceiverLocationAlarm extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context, TestLocationService.class);
        i.setAction(Constants.STARTFOREGROUND_ACTION);
        // Because this is a plain BroadcastReceiver, it calls the static helper, and the wake lock
        // taken there stays held until completeWakefulIntent is called for this intent.
        WakefulBroadcastReceiver.startWakefulService(context, i);
    }

    public void SetAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, BroadcastReceiverLocationAlarm.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
        // The first trigger is the current time, and the interval is 1 * 60 * 1000 = 60000 ms,
        // which is one minute.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 1 * 60 * 1000, pi); // Millisec * Second * Minute
    }

    public void CancelAlarm(Context context) {
        Intent intent = new Intent(context, BroadcastReceiverLocationAlarm.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }
}
