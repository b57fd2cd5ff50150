/*
 * Sets up the home-screen widget and starts its content refresh. onUpdate gives each of the four
 * tappable views its own service intent, whose Type extra says which UpdateWidgetService command
 * to run, then starts that service with the Update command. All of the widget's work happens in
 * that service. onDeleted resets the shared "Page" preference that the service uses to track which
 * pair of articles is showing. onEnabled reports a widget event to the analytics tracker.
 */
package com.solrevik.carz.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.solrevik.carbuzz.R;

public class CarBuzzWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
		
		Intent intent = new Intent(context.getApplicationContext(), UpdateWidgetService.class);
		intent.putExtra("appWidgetIds", appWidgetIds);
		intent.putExtra(UpdateWidgetService.Type, UpdateWidgetService.MoveNext);
		// The request code is the view id, so the four PendingIntents stay separate. Their intents
		// differ only in extras, and extras alone would make the system treat them as one.
		// FLAG_UPDATE_CURRENT replaces the stored extras with the current widget ids.
		PendingIntent pendingIntent = PendingIntent.getService(context.getApplicationContext(), R.id.next_button, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.next_button, pendingIntent);
		
		intent = new Intent(context.getApplicationContext(), UpdateWidgetService.class);
		intent.putExtra("appWidgetIds", appWidgetIds);
		intent.putExtra(UpdateWidgetService.Type, UpdateWidgetService.MovePrev);
		pendingIntent = PendingIntent.getService(context.getApplicationContext(), R.id.prev_button, intent, PendingIntent.FLAG_UPDATE_CURRENT); 
		views.setOnClickPendingIntent(R.id.prev_button, pendingIntent);
		
		intent = new Intent(context.getApplicationContext(), UpdateWidgetService.class);
		intent.putExtra("appWidgetIds", appWidgetIds);
		intent.putExtra(UpdateWidgetService.Type, UpdateWidgetService.OpenArticleLeft);
		pendingIntent = PendingIntent.getService(context.getApplicationContext(), R.id.left_article, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.left_article, pendingIntent);
		
		intent = new Intent(context.getApplicationContext(), UpdateWidgetService.class);
		intent.putExtra("appWidgetIds", appWidgetIds);
		intent.putExtra(UpdateWidgetService.Type, UpdateWidgetService.OpenArticleRight);
		pendingIntent = PendingIntent.getService(context.getApplicationContext(), R.id.right_article, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.right_article, pendingIntent);
		
		intent = new Intent(context.getApplicationContext(), UpdateWidgetService.class);
		intent.putExtra("appWidgetIds", appWidgetIds);
		intent.putExtra(UpdateWidgetService.Type, UpdateWidgetService.Update);
		// The click handlers are pushed before the service runs. The service later sends views
		// that carry only images, text and dots.
		appWidgetManager.updateAppWidget(appWidgetIds, views);
		// Type Update sends the service into runUpdate: it refreshes the database, downloads the
		// images and shows the first pair of articles.
		context.startService(intent);
	}
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// Page goes back to 0, so later move and open commands start from the first pair again.
		SharedPreferences.Editor editor = context.getSharedPreferences("CarBuzz", 0).edit();
		editor.putInt("Page", 0);
		editor.commit();
	}
	
	@Override
	public void onEnabled(Context context){
		super.onEnabled(context);
		// Any failure from the tracker is swallowed, so enabling the widget never fails because of
		// it.
		try{
			GoogleAnalyticsTracker.getInstance().trackEvent("Widget","Widget",null,-1);
		}
		catch(Exception e){}
	}
	
}
