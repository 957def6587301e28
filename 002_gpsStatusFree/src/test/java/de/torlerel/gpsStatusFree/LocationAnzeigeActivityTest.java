/*
 * Exercises LocationAnzeigeActivity end to end under Robolectric. It covers the permission request
 * and restart, the texts built from a GPS and a network fix, and the restart of stale location
 * receivers. It also covers the unit switch from PrefsActivity, the share and map intents, the
 * settings button and the SatPanel's drawing. Most tests go through start(), which leaves the
 * screen showing both fixes, and through providersOff() to reach the off texts. The shadow
 * location manager belongs to the application, so simulated fixes and provider switches reach what
 * the activity registered.
 */
package de.torlerel.gpsStatusFree;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.GnssStatus.CONSTELLATION_GPS;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.preference.CheckBoxPreference;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocationAnzeigeActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowLocationManager lm = shadowOf(app.getSystemService(LocationManager.class));
	/**
	 * Each test must set it, directly or through start(), because stop() uses it after every test.
	 */
	private ActivityController<LocationAnzeigeActivity> controller;

	/** The screen with the permission granted, both providers on and one fix of each. */
	private LocationAnzeigeActivity start() {
		shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
		lm.setProviderEnabled(GPS_PROVIDER, true);
		lm.setProviderEnabled(NETWORK_PROVIDER, true);
		controller = Robolectric.buildActivity(LocationAnzeigeActivity.class).setup();
		// GPS fix: latitude, longitude, 5 m accuracy, 100 m altitude and 10 m/s speed; the network
		// fix carries only the first three.
		lm.simulateLocation(StartApp.fix(GPS_PROVIDER, "52.51,13.41,5,100,10"));
		lm.simulateLocation(StartApp.fix(NETWORK_PROVIDER, "52.5,13.4,30"));
		// The first idle delivers the fixes, then two seconds of simulated time pass before the
		// screen is read.
		ShadowLooper.idleMainLooper();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		return controller.get();
	}

	private void providersOff() {
		lm.setProviderEnabled(GPS_PROVIDER, false);
		lm.setProviderEnabled(NETWORK_PROVIDER, false);
		// One second of looper time lets the screen pick up the change.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	private String text(int id) {
		return ((TextView) controller.get().findViewById(id)).getText().toString();
	}

	private void satellites() {
		// Four GPS satellites with signal strengths of 30, 20, 5 and 0 dB-Hz, only the first used
		// in the fix.
		lm.simulateGnssStatus(new GnssStatus.Builder()
				.addSatellite(CONSTELLATION_GPS, 1, 30, 45, 90, true, true, true, false, 0, false, 0)
				.addSatellite(CONSTELLATION_GPS, 2, 20, 45, 90, true, true, false, false, 0, false, 0)
				.addSatellite(CONSTELLATION_GPS, 3, 5, 45, 90, true, true, false, false, 0, false, 0)
				.addSatellite(CONSTELLATION_GPS, 4, 0, 45, 90, true, true, false, false, 0, false, 0)
				.build());
	}

	@After
	public void stop() {
		// Takes every activity built here through its teardown, so its listeners and threads are
		// released.
		controller.pause().stop().destroy();
	}

	@Test
	public void asksForTheLocationAndStartsAgainOnlyWhenGranted() {
		// Built without start(): the permission is not granted, so the activity has to ask for it.
		controller = Robolectric.buildActivity(LocationAnzeigeActivity.class).setup();
		LocationAnzeigeActivity a = controller.get();
		ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
		assertEquals(42, request.requestCode);
		assertArrayEquals(new String[] {ACCESS_FINE_LOCATION}, request.requestedPermissions);
		// No GPS tool is created while the permission is missing.
		assertNull(((GpsApp) app).gpsTool);
		// Cleared so the null check below sees only what the denial starts.
		shadowOf(a).clearNextStartedActivities();
		// A denial finishes the screen and starts nothing.
		a.onRequestPermissionsResult(42, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		assertTrue(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());
		// A grant starts the activity again instead of carrying on in this instance.
		a.onRequestPermissionsResult(42, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		Intent again = shadowOf(a).getNextStartedActivity();
		assertEquals(LocationAnzeigeActivity.class.getName(), again.getComponent().getClassName());
		shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
		// Built from that intent with the permission now held, the new activity creates the tool
		// and registers one status listener.
		controller = Robolectric.buildActivity(LocationAnzeigeActivity.class, again).setup();
		assertNotNull(((GpsApp) app).gpsTool);
		assertEquals(1, lm.getGpsStatusListeners().size());
	}

	@Test
	public void showsBothFixesTheOffTextsAndRestartsStaleReceivers() {
		start();
		satellites();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// 52.51° gives 30.600 minutes and 13.41° gives 24.600 minutes.
		assertEquals("N 52°30.600 / E 013°24.600", text(R.id.locationPosGps));
		assertEquals("5 m (2 s) accuracy", text(R.id.locationAccGps));
		assertEquals("100 m altitude", text(R.id.locationNNGps));
		// 10 m/s × 3.6 = 36 km/h; after a single fix the top speed is the same.
		assertEquals("36 km/h 10.0 m/s  ", text(R.id.locationSpeedGps));
		assertEquals("Top speed 36 km/h 10.0 m/s", text(R.id.locationTopSpeedGps));
		// "used / total": one of the four satellites is used in the fix.
		assertEquals("Satellites = 1 / 4", text(R.id.locationTxtGps));
		assertEquals("N 52°30.000 / E 013°24.000", text(R.id.locationPosNet));
		// Network accuracy is printed with one decimal, GPS accuracy with none.
		assertEquals("30.0 m (2 s) accuracy", text(R.id.locationAccNet));

		// Kept to detect a restart, which replaces this listener with a new one.
		GpsStatus.Listener listener = lm.getGpsStatusListeners().get(0);
		ShadowLooper.idleMainLooper(27, TimeUnit.SECONDS);
		assertEquals(listener, lm.getGpsStatusListeners().get(0));
		// With no new fix, the listener is still in place 30 s after start() returned and is
		// replaced within the next 2 s.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertNotSame(listener, lm.getGpsStatusListeners().get(0));
		// fixes under a second old at each tick are fresh: no restart once the 30 s pause is over
		// (each fix moves, since the receivers drop one within 1 m of the last)
		listener = lm.getGpsStatusListeners().get(0);
		// For 31 seconds a new pair of fixes arrives mid-second, each 0.001° (about 111 m) north
		// of the last, which covers more than the 30 s pause.
		for (int s = 0; s < 31; s++) {
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
			lm.simulateLocation(StartApp.fix(GPS_PROVIDER, (52.5 + s / 1000.0) + ",13.41,5,100,10"));
			lm.simulateLocation(StartApp.fix(NETWORK_PROVIDER, (52.5 + s / 1000.0) + ",13.4,30"));
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		}
		// The last fix is half a second old and shows as 0 s.
		assertEquals("5 m (0 s) accuracy", text(R.id.locationAccGps));
		assertEquals(listener, lm.getGpsStatusListeners().get(0));

		providersOff();
		// With both providers off, the position lines show the off texts and the accuracy line is
		// emptied.
		assertEquals("GPS is off", text(R.id.locationPosGps));
		assertEquals("", text(R.id.locationAccGps));
		assertEquals("Network location is off", text(R.id.locationPosNet));
	}

	@Test
	public void settingsSwitchTheScreenToMilesAndYards() {
		LocationAnzeigeActivity a = start();
		// The menu starts PrefsActivity; building it from that intent and ticking useMiles has the
		// same effect as the user switching units.
		shadowOf(a).clickMenuItem(R.id.itemPrefs);
		Intent prefs = shadowOf(a).getNextStartedActivity();
		assertEquals(PrefsActivity.class.getName(), prefs.getComponent().getClassName());
		PrefsActivity p = Robolectric.buildActivity(PrefsActivity.class, prefs).setup().get();
		((CheckBoxPreference) p.findPreference("useMiles")).setChecked(true);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// 100 m / 0.9144 ≈ 109.4 yards, printed without decimals; 10 m/s ≈ 22.4 mph and 10 /
		// 0.9144 ≈ 10.9 yds/s.
		assertEquals("109 yds altitude", text(R.id.locationNNGps));
		assertEquals("22 mph 10.9 yds/s  ", text(R.id.locationSpeedGps));
	}

	@Test
	public void shareMailsThePositionOrToastsWhenItIsUnknown() {
		LocationAnzeigeActivity a = start();
		shadowOf(a).clickMenuItem(R.id.itemShare);
		// The started activity is a chooser, and the send intent is its EXTRA_INTENT.
		Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The text holds the raw coordinates of the more precise GPS fix, then the formatted
		// position.
		assertEquals("\n52.51 13.41\nN 52°30.600 / E 013°24.600", mail.getStringExtra(Intent.EXTRA_TEXT));
		providersOff();
		shadowOf(a).clickMenuItem(R.id.itemShare);
		// With no fix left, sharing shows a toast instead of starting anything.
		assertEquals("sorry, the position is unknown", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void mapsViewsTheBestPositionOrTheDefault() {
		LocationAnzeigeActivity a = start();
		a.findViewById(R.id.startMaps).performClick();
		// The map button views a geo URI at the best fix with zoom 17.
		assertEquals("geo:52.51,13.41?z=17", shadowOf(a).getNextStartedActivity().getDataString());
		providersOff();
		a.findViewById(R.id.startMaps).performClick();
		Intent view = shadowOf(a).getNextStartedActivity();
		// Without any fix, the same button falls back to a fixed default point.
		assertEquals(Intent.ACTION_VIEW + " geo:54,7?z=17", view.getAction() + " " + view.getDataString());
	}

	@Test
	public void gpsButtonOpensTheLocationSettings() {
		LocationAnzeigeActivity a = start();
		a.findViewById(R.id.GpsOnOff).performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the legacy Paint measures no text, so no font size is ever found
	public void satPanelDrawsTheCompassTurnedBySensorsAndColouredSatellites() {
		ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
		Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		// Both sensors are added before the screen is built, so the panel can find them.
		sensors.addSensor(gravity);
		sensors.addSensor(magnet);
		SatPanel panel = start().findViewById(R.id.satPanel);
		// Robolectric creates no surface, so the callback is called by hand; it starts the drawing
		// thread.
		panel.surfaceCreated(panel.getHolder());
		CanvasThread thread = panel.canvasthread;
		assertTrue(thread.isAlive());
		// Gravity of 9.81 along z, together with the magnetic reading, gives the panel an
		// orientation to turn the compass by.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity)
				.setValues(new float[] {0, 0, 9.81f}).build());
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnet)
				.setValues(new float[] {-30, 0, -40}).build());
		satellites();

		List<Object> drawn = new ArrayList<>();
		// Records, in drawing order, only the texts and the circle colours instead of painting
		// them.
		panel.onDraw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.add(text);
			}

			@Override
			public void drawCircle(float x, float y, float radius, Paint paint) {
				drawn.add(paint.getColor());
			}
		});
		// Two labels come first, then four circle colours, as many as there are satellites, from
		// green to red as the signals drop from 30 to 0 dB-Hz.
		assertEquals(Arrays.asList("5.0 m", "90°", Color.GREEN, Color.YELLOW, Color.rgb(255, 127, 39), Color.RED), drawn);

		// Destroying the surface must end the thread and unregister the panel from the sensors.
		panel.surfaceDestroyed(panel.getHolder());
		assertFalse(thread.isAlive());
		assertFalse(sensors.hasListener(panel));
	}
}
