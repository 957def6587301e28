/*
 * Collects location fixes from the GPS and network providers, along with satellite status, and
 * serves them to callers as text and numbers. init or test4GPS registers the listeners through
 * initGps. The listeners then write fixes, receipt times and a satellite summary into static
 * fields under syncObj, and the getters read them back. isGpsBest decides which provider's fix
 * getLatitude and getLongitude report. stopGps unregisters the listeners but keeps the
 * LocationManager, while destroyGps also clears it so that the next init registers everything
 * anew.
 */
package de.torlerel.gpsStatusFree;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import java.util.Iterator;
import java.util.Set;

/**
 * Wraps the LocationManager and listeners; all of these are static, so every instance shares one
 * registration, one last fix per provider and the satellites.
 */
public class GpsToolKGW {

	/**
	 * Supplies the system service in initGps and launches the settings screen. Unlike the shared
	 * state, it belongs to this instance.
	 */
	private Activity app;

	private static final String TAG = "GpsToolKGW";
	private static LocationManager locationManager = null;
	private static MyGPSListener gpsListener;
	private static LocationListener locationListenerGPS;
	private static LocationListener locationListenerNET;
	private static Object syncObj = new Object();

	/**
	 * The first string prefixes the satellite summary when a status is available. The second
	 * becomes the whole text when no status is available.
	 */
	private String mitGpsEmpfang, keinGpsEmpfang;

	private static String strGpsInfo = "";

	/**
	 * Wall-clock milliseconds at which each listener last received a fix; 0 until the first fix
	 * arrives.
	 */
	private static long tsLastGPS = 0, tsLastNET = 0;

	public GpsToolKGW(Activity app, String mitGpsEmpfang, String keinGpsEmpfang) {
		this.app = app;
		this.mitGpsEmpfang = mitGpsEmpfang;
		this.keinGpsEmpfang = keinGpsEmpfang;
	}

	public void init() {
		synchronized (syncObj) {
			Log.d(TAG, "init");
			initGps();
		}
	}

	/**
	 * Works like init, but also opens the location source settings when the GPS provider is
	 * disabled.
	 */
	public void test4GPS() {
		synchronized (syncObj) {
			Log.d(TAG, "init");
			initGps();
			if (locationManager != null) {
				if (!locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					startGPSSettingsIntern();
				}
			}
		}
	}

	private void initGps() {
		synchronized (syncObj) {
			// Registration happens only while locationManager is null. stopGps leaves it set, so
			// an init after stopGps registers nothing. destroyGps clears it, and the next call
			// rebuilds everything.
			if (locationManager == null) {
				Log.d(TAG, "initGps 1.0");

				locationManager = (LocationManager) app.getSystemService(
						Context.LOCATION_SERVICE);

				// Updates are requested from both providers at most every 2000 ms and every 1 m of
				// movement.
				long msTime = 2000;
				long minm = 1;

				// Listeners survive stopGps and are reused. Only destroyGps nulls them, so new
				// ones are created here.
				if (locationListenerGPS == null) {
					locationListenerGPS = new MyLocationListener(true);
					locationListenerNET = new MyLocationListener(false);

					gpsListener = new MyGPSListener();
				}
				try {
					// Removing first keeps the same listener from being registered twice. An
					// IllegalArgumentException is swallowed so the network registration and the
					// status listener below still go ahead.
					locationManager.removeUpdates(locationListenerGPS);
					locationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER, msTime, minm,
							locationListenerGPS);
				} catch (IllegalArgumentException e) {

				}

				try {
					locationManager.removeUpdates(locationListenerNET);
					locationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER, msTime, minm,
							locationListenerNET);
				} catch (IllegalArgumentException e) {

				}

				locationManager.removeGpsStatusListener(gpsListener);
				locationManager.addGpsStatusListener(gpsListener);

			}
		}
	}

	public void stopGps() {
		synchronized (syncObj) {
			if (locationManager != null) {
				Log.d(TAG, "stopGps");
				try {
					locationManager.removeUpdates(locationListenerGPS);
					locationManager.removeUpdates(locationListenerNET);
					locationManager.removeGpsStatusListener(gpsListener);
				} catch (IllegalArgumentException e) {
					Log.d(TAG, "stopGps Exception=" + e.getLocalizedMessage());
				}
			}
		}
	}

	/**
	 * Unlike stopGps, this also drops the manager and the listeners. Fixes and texts already
	 * stored stay readable but no longer change until init runs again.
	 */
	public void destroyGps() {
		Log.d(TAG, "destroyGps 1.0");
		synchronized (syncObj) {
			if (locationManager != null) {
				locationManager.removeUpdates(locationListenerGPS);
				locationManager.removeUpdates(locationListenerNET);
				locationManager.removeGpsStatusListener(gpsListener);

				locationListenerGPS = null;
				locationListenerNET = null;
				gpsListener = null;
				locationManager = null;
			}
		}
	}

	public void startGPSSettings() {
		synchronized (syncObj) {
			startGPSSettingsIntern();
		}
	}

	/**
	 * If no activity handles the location settings action, the request is silently ignored.
	 */
	private void startGPSSettingsIntern() {
		try {
			app.startActivity(new Intent(
					Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		} catch (ActivityNotFoundException e) {
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Status und Informationen

	/*
	 * @return 0 = keins, 1 = gps, 2 = net
	 */
	private int isGpsBest() {
		// When both providers are on and both hold a fix, fixes received within 5 minutes of each
		// other are judged by accuracy radius; the smaller radius wins and a tie goes to GPS.
		// Otherwise the newer fix wins. Example: GPS received at 1,000,000 ms and network at
		// 1,200,000 gives a diff of -200,000, which is in range, so accuracy decides. At 1,400,000
		// the diff is -400,000, and the network fix is used.
		int ret = 0;
		synchronized (syncObj) {

			if (myLocationGPS != null && isGpsOn() && myLocationNET != null
					&& isNetLocationOn()) {
				long diff = getGpsLastFix() - getNetLastFix();
				if (Math.abs(diff) <= 300000) {
					// 5 minuten alle ok
					if (myLocationGPS.getAccuracy() <= myLocationNET
							.getAccuracy())
						ret = 1;
					else
						ret = 2;
				} else if (diff < 0) {
					// GPS war früher, net benutzen
					ret = 2;
				} else
					ret = 1; // NET war früher, gps benutzen
			} else if (myLocationGPS != null && isGpsOn()) {
				ret = 1;
			} else if (myLocationNET != null && isNetLocationOn()) {
				ret = 2;
			}
		}
		return ret;
	}

	public String getLatitude() {
		String ret = null;
		// Returns null when neither provider qualifies. Otherwise it returns the degrees as plain
		// double text, for example "52.5".
		int wahl = isGpsBest();
		synchronized (syncObj) {
			if (wahl == 1) {
				ret = "" + myLocationGPS.getLatitude();
			} else if (wahl == 2) {
				ret = "" + myLocationNET.getLatitude();
			}
		}
		return ret;
	}

	public String getLongitude() {
		String ret = null;
		int wahl = isGpsBest();
		synchronized (syncObj) {
			if (wahl == 1) {
				ret = "" + myLocationGPS.getLongitude();
			} else if (wahl == 2) {
				ret = "" + myLocationNET.getLongitude();
			}
		}
		return ret;
	}

	public boolean isGpsOn() {
		boolean ret = false;
		synchronized (syncObj) {
			if (locationManager != null)
				ret = locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		return ret;
	}

	public boolean isNetLocationOn() {
		boolean ret = false;
		synchronized (syncObj) {
			if (locationManager != null)
				ret = locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}
		return ret;
	}

	public String getGpsSateliteText() {
		synchronized (syncObj) {
			// Returns a copy of the text built by the status listener, which is empty before the
			// first status event.
			return new String(strGpsInfo);
		}
	}

	public long getGpsLastFix() {
		synchronized (syncObj) {
			return tsLastGPS;
		}
	}

	public long getNetLastFix() {
		synchronized (syncObj) {
			return tsLastNET;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Erweiterung für die Location

	private static Location myLocationGPS;
	private static Location myLocationNET;

	/**
	 * Latitude and longitude in degree-minute form via Einheiten.formatPos, joined by " / ". The
	 * result is an empty string when there is no fix.
	 */
	private String convertLocationToString(Location myLocation) {
		String ret = "";
		if (myLocation != null) {
			ret = Einheiten.formatPos(myLocation.getLatitude(), 0) + " / "
					+ Einheiten.formatPos(myLocation.getLongitude(), 1);
		}
		return ret;
	}

	public String getGpsLocation() {
		synchronized (syncObj) {
			return convertLocationToString(myLocationGPS);
		}
	}

	public String getNetLocation() {
		synchronized (syncObj) {
			return convertLocationToString(myLocationNET);
		}
	}

	public float getGpsAccuracy() {
		float ret = 0f;
		// Returns 0 before any GPS fix, so 0 also stands for no fix. The same holds for the
		// network accuracy, altitude and speed getters.
		if (myLocationGPS != null)
			ret = myLocationGPS.getAccuracy();
		return ret;
	}

	public float getNetAccuracy() {
		float ret = 0f;
		if (myLocationNET != null)
			ret = myLocationNET.getAccuracy();
		return ret;
	}

	public double getGpsAltitude() {
		double ret = 0;
		if (myLocationGPS != null)
			ret = myLocationGPS.getAltitude();
		return ret;
	}

	public float getGpsSpeed() {
		float ret = 0;
		if (myLocationGPS != null)
			ret = myLocationGPS.getSpeed();
		return ret;
	}

	public String displayBundle() {
		String tmpStr = "";

		Log.d(TAG, "displayBundle");

		// Lists the extras of the last network fix as key=value lines. A key with a null value
		// gets "key=" with no line break. Any exception adds its message as a line rather than
		// ending the listing.
		if (myLocationNET != null) {
			try {
				Bundle aBundle = myLocationNET.getExtras();
				if (aBundle != null) {
					Set<String> aSet = aBundle.keySet();
					if (aSet != null) {
						Iterator<String> iter = aSet.iterator();
						if (iter != null) {

							while (iter.hasNext()) {
								try {
									String key = iter.next();
									if (key != null) {
										tmpStr += (key + "=");
										Object value = aBundle.get(key);
										if (value != null) {
											tmpStr += (value.toString() + "\n");
										}
									}
								} catch (Exception e) {
									tmpStr += (e.getMessage() + "\n");
								}
							} // end while
						}
					} // end if aSet
				} // end if aBundle
			} // end try
			catch (Exception e) {
				tmpStr += (e.getMessage() + "\n");
			}
		}
		return tmpStr;
	}

	// ---------------------------------------------------------------------------------------------
	// Listener

	private static Iterable<GpsSatellite> sats;

	/**
	 * Not guarded by syncObj. Returns null before the first status event, and the listener
	 * replaces this reference on every status event.
	 */
	public Iterable<GpsSatellite> getSatInfos() {
		return sats;
	}

	// ---------------------------------------------------------------------------------------------
	// Listener Objekte

	/**
	 * Location Listener. On events - update latitude and longitude.
	 */
	class MyLocationListener implements LocationListener {
		/**
		 * Chooses where a fix is stored: true for the GPS slot, false for the network slot.
		 */
		private boolean gps = false;

		public MyLocationListener(boolean gps) {
			this.gps = gps;
		}

		public void onLocationChanged(Location location) {

			Log.d(TAG, "onLocationChanged");

			synchronized (syncObj) {
				if (gps) {
					myLocationGPS = location;
					// Stores the time of receipt rather than the fix's own time, and isGpsBest
					// compares these receipt times between providers.
					tsLastGPS = System.currentTimeMillis();
				} else {
					myLocationNET = location;
					tsLastNET = System.currentTimeMillis();
				}
			}

		}

		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	}

	private class MyGPSListener implements GpsStatus.Listener {
		int maxSat = 0, aktSat = 0;

		public void onGpsStatusChanged(int event) {
			synchronized (syncObj) {
				Log.d(TAG, "onGpsStatusChanged");
				if (locationManager != null) {
					// The event code is not inspected; every status event rereads the whole status
					// and recounts. Nothing changes once destroyGps has cleared locationManager.
					final GpsStatus status = locationManager.getGpsStatus(null);
					if (status != null) {
						// Both counters restart on each event, so they count only the satellites
						// in this status.
						aktSat = maxSat = 0;
						sats = status.getSatellites();
						if (sats != null) {
							for (GpsSatellite st : sats) {
								maxSat++;
								if (st.usedInFix())
									aktSat++;
							}
						}
						// For example, 9 satellites with 4 used in the fix give the prefix
						// followed by " = 4 / 9".
						strGpsInfo = mitGpsEmpfang + " = " + aktSat + " / "
								+ maxSat;
					} else
						strGpsInfo = keinGpsEmpfang;
				}
			}
		}
	}

}
