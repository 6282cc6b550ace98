/*
 * Builds the two kinds of notification the app posts: a message alert that opens MainActivity with
 * the message ID, and an ongoing service notice that opens Login. Both use the older Notification
 * constructor with setLatestEventInfo to set the icon, ticker text, time and tap target.
 */
package assist.taxiguardian.statusbarnotification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import assist.taxiguardian.android.Login;
import assist.taxiguardian.android.MainActivity;
import assist.taxiguardian.android.R;

public class StatusNotificationIntent {

  public static Notification buildNotification(Context context, CharSequence contentTitle, CharSequence contentText, int count, int messageID) {
    int icon = R.drawable.ic_launcher;
    long when = System.currentTimeMillis();
    
    Notification noti = new Notification(icon, contentTitle, when);
    // Adds the default vibration and sound, and auto-cancel removes the alert once the user taps
    // it.
    noti.defaults |= Notification.DEFAULT_VIBRATE;
    noti.defaults |= Notification.DEFAULT_SOUND;
    noti.flags |= Notification.FLAG_AUTO_CANCEL;
    
    Intent notificationIntent = new Intent(context, MainActivity.class);
    notificationIntent.putExtra("MessageID", messageID);
    // If MainActivity is already in the task, the activities above it are closed so that it comes
    // to the front.
    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // set intent so it does not start a new activity
    PendingIntent contentIntent = PendingIntent.getActivity(context, messageID, notificationIntent, 0);
    noti.setLatestEventInfo(context, contentTitle, contentText, contentIntent);	    
    return noti;   
  }

  public static Notification buildNotificationService(Context context) {
    int icon = R.drawable.ic_launcher;
    // A when of 0 sets the notification time to the epoch and not to the current time.
    long when = 0;

    Notification noti = new Notification(icon, "TaxiGuardian", when);
    // The ongoing flag keeps the notice from being swiped away by the user; it goes only through
    // clearNotificationService or cancelAll.
    noti.flags |= Notification.FLAG_ONGOING_EVENT;

    Intent notificationIntent = new Intent(context, Login.class);
    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // set intent so it does not start a new activity
    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
    noti.setLatestEventInfo(context, "TaxiGuardian", "Activado", contentIntent);

    return noti;
  }	  
}
