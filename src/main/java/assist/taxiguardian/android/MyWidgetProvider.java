/*
 * Sets up the panic widget. On each update it builds the widget layout, attaches the pending
 * intent from MyWidgetIntentReceiver to its button, and pushes that one RemoteViews to every
 * instance of this provider.
 */
package assist.taxiguardian.android;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

/**
 * The panic widget: one button whose click is broadcast to MyWidgetIntentReceiver.
 */
public class MyWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		pushWidgetUpdate(context, new RemoteViews(context.getPackageName(), R.layout.widget_panic));
	}

	public static void pushWidgetUpdate(Context context, RemoteViews views) {
		// every placed panic widget shows the same button, and each update keeps its click
		views.setOnClickPendingIntent(R.id.widget_panic_button, MyWidgetIntentReceiver.buildButtonPendingIntent(context));
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		// The ids are looked up here rather than taken from onUpdate, so the static method can be
		// called with only a Context from anywhere.
		manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, MyWidgetProvider.class)), views);
	}
}
