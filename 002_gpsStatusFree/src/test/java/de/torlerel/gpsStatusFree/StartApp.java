/*
 * Runs the app once under Robolectric and prints the activity title and eight of its text lines.
 * The GPS and network fixes come from the gps and net system properties, or from built-in
 * defaults. The fix helper also feeds LocationAnzeigeActivityTest.
 */
package de.torlerel.gpsStatusFree;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Starts the app in Robolectric, doing the host's part only: the location permission granted,
 * both providers on, one GPS fix (-Dgps=lat,lon,accuracy,altitude,speed) and one network fix
 * (-Dnet=lat,lon,accuracy); then it prints what the screen shows. Not a test: run it as the
 * README says.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	/**
	 * Parses comma-separated numbers: latitude, longitude and accuracy, optionally followed by
	 * altitude and speed. More than three values require a fifth, or v[4] throws, and any
	 * non-number throws NumberFormatException. The fix is stamped with the current simulated
	 * elapsed time, so its age starts at zero.
	 */
	static Location fix(String provider, String values) {
		String[] v = values.split(",");
		Location l = new Location(provider);
		l.setLatitude(Double.parseDouble(v[0]));
		l.setLongitude(Double.parseDouble(v[1]));
		l.setAccuracy(Float.parseFloat(v[2]));
		if (v.length > 3) {
			l.setAltitude(Double.parseDouble(v[3]));
			l.setSpeed(Float.parseFloat(v[4]));
		}
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	@Test
	public void start() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		ShadowLocationManager lm = shadowOf(app.getSystemService(LocationManager.class));
		lm.setProviderEnabled(GPS_PROVIDER, true);
		lm.setProviderEnabled(NETWORK_PROVIDER, true);
		LocationAnzeigeActivity activity = Robolectric.buildActivity(LocationAnzeigeActivity.class).setup().get();
		lm.simulateLocation(fix(GPS_PROVIDER, System.getProperty("gps", "52.51,13.41,5,100,10")));
		lm.simulateLocation(fix(NETWORK_PROVIDER, System.getProperty("net", "52.505,13.405,30")));
		// The first idle delivers both fixes; one more second lets the screen update before the
		// texts are read.
		ShadowLooper.idleMainLooper();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		System.out.println(activity.getTitle());
		// GPS position, accuracy, altitude, speed, top speed and satellite count, then the network
		// position and accuracy.
		for (int id : new int[] {R.id.locationPosGps, R.id.locationAccGps, R.id.locationNNGps, R.id.locationSpeedGps,
				R.id.locationTopSpeedGps, R.id.locationTxtGps, R.id.locationPosNet, R.id.locationAccNet}) {
			System.out.println(((TextView) activity.findViewById(id)).getText());
		}
	}
}
