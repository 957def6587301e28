/*
 * Checks that GpsStatusWidgetProvider shows one launcher icon while GPS is enabled and the other
 * once it is switched off, and that tapping the widget opens LocationAnzeigeActivity. The icon
 * changes only after half a second of main-looper time has passed since the provider change.
 */
package de.torlerel.gpsStatusFree;

import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GpsStatusWidgetProviderTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

	/**
	 * Finds the drawable resource the widget's bitmap was decoded from; the casts require the
	 * widget's view to be an ImageView holding a BitmapDrawable.
	 */
	private int icon(int widget) {
		ImageView view = (ImageView) widgets.getViewFor(widget);
		return shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromResId();
	}

	@Test
	public void iconFollowsTheGpsStateAndATapOpensTheApp() {
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(GPS_PROVIDER, true);
		int widget = widgets.createWidget(GpsStatusWidgetProvider.class, R.layout.appwidget);
		assertEquals(R.drawable.ic_launcher, icon(widget));
		widgets.getViewFor(widget).performClick();
		assertEquals(LocationAnzeigeActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(GPS_PROVIDER, false);
		// 499 ms leave the old icon and one more millisecond brings the new one, so the update
		// runs exactly 500 ms after the change.
		ShadowLooper.idleMainLooper(499, TimeUnit.MILLISECONDS);
		assertEquals(R.drawable.ic_launcher, icon(widget));
		ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
		assertEquals(R.drawable.ic_launcherr, icon(widget));
	}
}
