/*
 * Drives GpsToolKGW through Robolectric's location service. init must register one location
 * request per provider and one GPS status listener. Fixes from both providers are compared to pick
 * the one the tool reports, and a simulated satellite status becomes the label text. The second
 * test checks that a disabled GPS sends the user to the location settings, and that stopGps,
 * destroyGps and a fresh init remove and add the listeners in step.
 */
package de.torlerel.AndroidTools;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GpsToolKGWTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final ShadowLocationManager lm = shadowOf(activity.getSystemService(LocationManager.class));

	/**
	 * Stamps the fix with the current simulated elapsed time, so its age is measured from when the
	 * test made it.
	 */
	static Location fix(String provider, double lat, double lon, float accuracy) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(accuracy);
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	@Test
	public void keepsFixesPicksTheBestAndCountsSatellites() {
		lm.setProviderEnabled(GPS_PROVIDER, true);
		lm.setProviderEnabled(NETWORK_PROVIDER, true);
		GpsToolKGW tool = new GpsToolKGW(activity, "Sat", "none");
		tool.init();
		assertEquals(1, lm.getLegacyLocationRequests(GPS_PROVIDER).size());
		assertEquals(1, lm.getLegacyLocationRequests(NETWORK_PROVIDER).size());
		assertEquals(1, lm.getGpsStatusListeners().size());

		// GPS at 5 m beats network at 500 m, so both the raw coordinates and the formatted text
		// come from the GPS fix.
		lm.simulateLocation(fix(GPS_PROVIDER, 52.51, 13.41, 5));
		lm.simulateLocation(fix(NETWORK_PROVIDER, 50.5, 7.5, 500));
		// Location callbacks arrive through the main looper, so it must be idled before the tool
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("52.51 13.41", tool.getLatitude() + " " + tool.getLongitude());
		assertEquals("N 52°30.600 / E 013°24.600", tool.getGpsLocation());
		// within five minutes the smaller radius wins, beyond them the newer fix
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
		// Three seconds on, a 3 m network fix is more precise than the 5 m GPS fix, so it takes
		// over.
		lm.simulateLocation(fix(NETWORK_PROVIDER, 50.6, 7.6, 3));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("50.6 7.6", tool.getLatitude() + " " + tool.getLongitude());
		ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
		// After six minutes the 50 m GPS fix has the larger radius, but it is newer by more than
		// the allowed gap, so it replaces the 3 m fix.
		lm.simulateLocation(fix(GPS_PROVIDER, 52.52, 13.42, 50));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("52.52", tool.getLatitude());

		// Two GPS satellites, only the first marked as used in the fix, give "used / total" = 1 /
		// 2 after the "Sat" label passed to the constructor.
		lm.simulateGnssStatus(new GnssStatus.Builder()
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 3, 30, 45, 90, true, true, true, false, 0, false, 0)
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 10, 20, 180, true, true, false, false, 0, false, 0)
				.build());
		assertEquals("Sat = 1 / 2", tool.getGpsSateliteText());
		tool.destroyGps();
	}

	@Test
	public void test4GpsOpensSettingsWhenOffStopAndDestroyRemoveListeners() {
		lm.setProviderEnabled(GPS_PROVIDER, false);
		GpsToolKGW tool = new GpsToolKGW(activity, "Sat", "none");
		tool.test4GPS();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		// stopGps runs here without a prior init; it must leave no status listener and no network
		// request.
		tool.stopGps();
		assertTrue(lm.getGpsStatusListeners().isEmpty());
		assertTrue(lm.getLegacyLocationRequests(NETWORK_PROVIDER).isEmpty());
		tool.destroyGps();
		// init after destroyGps registers the status listener again, so the same tool can be
		// started anew.
		tool.init();
		assertEquals(1, lm.getGpsStatusListeners().size());
		tool.destroyGps();
		assertTrue(lm.getGpsStatusListeners().isEmpty());
	}
}
