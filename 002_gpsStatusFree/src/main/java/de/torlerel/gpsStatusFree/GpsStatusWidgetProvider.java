/*
 * Keeps the home-screen widget's icon in line with whether the GPS provider is enabled, and makes
 * a tap on the widget open LocationAnzeigeActivity. onUpdate builds one RemoteViews per widget
 * from a bitmap chosen by getChosedLauncherBitmap. onReceive reacts to location provider changes
 * by scheduling a PostUpdate, which runs onUpdate again half a second later for all of this
 * provider's widgets.
 */
package de.torlerel.gpsStatusFree;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.os.Handler;
import android.util.Log;
import android.widget.RemoteViews;

public class GpsStatusWidgetProvider extends AppWidgetProvider {
	private String TAG  = "GpsStatusWidgetProvider";
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
	{
		Log.d(TAG, "onUpdate");
		// Icon ... Bitmap
		Bitmap bitmap = getChosedLauncherBitmap(context);
		
		// References to UI elements
		ComponentName thisWidget = new ComponentName(context, GpsStatusWidgetProvider.class);
		// The appWidgetIds argument is not used. The ids are looked up again for this provider, so
		// every placed instance of the widget is refreshed.
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		for (int WidgetId : allWidgetIds) 
		{
			// Klick auf das Widget startet die App
			Intent intent = new Intent(context, LocationAnzeigeActivity.class);

			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

			// A fresh RemoteViews is built for each widget, but all of them share the one bitmap
			// decoded above.
			RemoteViews remoteViews = setLaunchBitmap(context, bitmap);
			remoteViews.setOnClickPendingIntent(R.id.icAppWidget, pendingIntent);

			// Instruct the widget manager to update the widget
			appWidgetManager.updateAppWidget(WidgetId, remoteViews);
		}

	} // end of onUpdate

	protected RemoteViews setLaunchBitmap(Context context, Bitmap bitmap)
	{
		Log.d(TAG, "setLaunchBitmap");
		
		// Opens a remote layout
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.appwidget);  
		// If the bitmap is null because decoding failed, the layout keeps whatever image it
		// declares for icAppWidget.
		if (bitmap != null)
		{
			remoteViews.setImageViewBitmap(R.id.icAppWidget, bitmap);
		}
		return remoteViews;
		
	}
	
	protected Bitmap getChosedLauncherBitmap(Context context)
	{
		Log.d(TAG, "getChosedLauncherBitmap");
		// welches Bild wird dargestellt
		int id;
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// An enabled GPS provider selects ic_launcher and a disabled one selects ic_launcherr.
		// Only the provider setting is checked, not whether a fix exists.
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			// Gps an / aus
			id = R.drawable.ic_launcher;
		}
		else
			id = R.drawable.ic_launcherr;
		return BitmapFactory.decodeResource(context.getResources(), id);
	}
	
	@Override  
	public void onReceive(Context context, Intent intent)
	{
		// The superclass call still dispatches the usual widget broadcasts to onUpdate and the
		// other widget callbacks.
		super.onReceive(context, intent);
		Log.d(TAG, "onReceive");
		String action = intent.getAction();
	    
		// Provider change broadcasts are not widget updates, so they are handled here. Every other
		// action is left to the superclass call above.
		if(LocationManager.PROVIDERS_CHANGED_ACTION.equals(action))
		{
			// verzoegert aktualisieren
            new PostUpdate(context);
		}
	   }
	   
	private class PostUpdate implements Runnable
	{
		Context context;
        /**
         * The Handler is bound to the Looper of the thread that constructs it, so run executes on
         * that same thread once the 500 ms delay has passed.
         */
        private Handler updhandler = new Handler();
        public PostUpdate(Context context)
        {
        	this.context = context;
            if (updhandler != null)
            	updhandler.postDelayed(this, 500);  // 0,5 sec
        }
 
        @Override
        public void run() 
        {
        	Log.d(TAG, "PostUpdate run");
        	
    		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    		ComponentName widgetComponent = new ComponentName(context, GpsStatusWidgetProvider.class);
    		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widgetComponent);
    		
    		// This calls the outer provider's onUpdate, which reads the GPS setting again, so the
    		// icon matches the state after the delay.
    		onUpdate(context, appWidgetManager, appWidgetIds);
        }
	}
	   
}
