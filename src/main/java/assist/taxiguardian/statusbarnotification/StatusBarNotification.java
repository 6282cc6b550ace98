/*
 * Shows and removes the app's status bar notifications by ID through the system
 * NotificationManager, leaving their construction to StatusNotificationIntent. Message
 * notifications use the caller's messageID as their ID, so posting the same ID again replaces the
 * earlier one and clearNotification with that ID removes it. The persistent service notification
 * uses a fixed ID of its own.
 */
package assist.taxiguardian.statusbarnotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class StatusBarNotification {
  private NotificationManager mNotificationManager;
  /**
   * Incremented before each message notification, so the first one gets 1; the count belongs to
   * the instance and a new instance starts again at 0.
   */
  private int count = 0;
  /**
   * The same fixed ID is used to show and to clear the service notification; a message whose ID is
   * also -404 would replace or clear it.
   */
  private final int NotificationServiceID = -404;

  public StatusBarNotification() {
  }

  /**
   * Each method fetches the manager again from the context it is given, so none depends on another
   * having run first.
   */
  public void showNotification(Context context, CharSequence contentTitle, CharSequence contentText, int messageID) {
	// we get a handle to the system's NotificationManager
    mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification noti = StatusNotificationIntent.buildNotification(context, contentTitle, contentText, ++count, messageID);
    mNotificationManager.notify(messageID, noti);
  }

  public void showNotificationService(Context context) {
    mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification noti = StatusNotificationIntent.buildNotificationService(context);
    mNotificationManager.notify(NotificationServiceID, noti);
  }

  public void clearNotification(Context context, int messageID) {
    //we get a handle to the system's NotificationManager
    mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    mNotificationManager.cancel(messageID);
  }

  public void clearAllNotification(Context context) {
    //we get a handle to the system's NotificationManager
    mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    // cancelAll removes every notification this app has posted, the service one included.
    mNotificationManager.cancelAll();
  }

  public void clearNotificationService(Context context) {
    //we get a handle to the system's NotificationManager
    mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    mNotificationManager.cancel(NotificationServiceID);
  }
}
