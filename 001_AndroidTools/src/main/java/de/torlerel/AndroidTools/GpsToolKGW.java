/*
 * Keeps the latest GPS fix and the latest network fix in static fields shared by every instance,
 * together with their arrival times and a satellite-count text. The location and GPS-status
 * listeners registered in initGps fill these fields from callbacks, and the getters read them
 * under syncObj. isGpsBest picks which of the two fixes getLatitude and getLongitude report. init
 * or test4GPS must run before any fix arrives. stopGps unregisters the listeners but leaves the
 * manager set, so a later init registers nothing until destroyGps has cleared everything.
 */
package de.torlerel.AndroidTools;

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

//---------------------------------------------------------------
public class GpsToolKGW{
	private static String strGpsInfo = "";
	private Activity app;
	/**
	 * The fixes, timestamps, satellites, manager and listeners are static and shared by every
	 * instance; syncObj guards them across listener callbacks and getters.
	 */
	private static Object syncObj = new Object();
	private static Location myLocationNET = null;
	private static Location myLocationGPS = null;
	private static long tsLastGPS = 0L;
	private static long tsLastNET = 0L;
	private String mitGpsEmpfang;
	private String keinGpsEmpfang;

	public GpsToolKGW(Activity app, String mitGpsEmpfang, String keinGpsEmpfang){
		this.app = app;
		this.mitGpsEmpfang = mitGpsEmpfang;
		this.keinGpsEmpfang = keinGpsEmpfang;
		
	}
	private static final String TAG = "GpsToolKGW";
	public void init(){
		synchronized (syncObj) {
			Log.d(TAG, "init");
			initGps();
		}
	}

	/**
	 * Registers the listeners like init, then opens the system location settings if the GPS
	 * provider is turned off.
	 */
	public void test4GPS(){
		synchronized (syncObj) {
			Log.d(TAG, "init");
			initGps();
			if (locationManager != null){
				if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false) {
					startGPSSettingsIntern();
				}
			}
		}
	}
	

	private static LocationManager locationManager = null;

	private static LocationListener locationListenerGPS = null;
	private static LocationListener locationListenerNET = null;
	private static MyGPSListener gpsListener =  null;
	private static Iterable<GpsSatellite> sats;

	/**
	 * Updates are requested at most every 2000 ms and after a move of at least 1 m. Each listener
	 * is removed before it is added, so repeated registration does not duplicate callbacks.
	 * requestLocationUpdates throws IllegalArgumentException when the provider does not exist on
	 * the device; that provider is then skipped.
	 */
	private void initGps(){
		synchronized (syncObj) {
			if (locationManager == null){
				Log.d(TAG, "initGps 1.0");
				locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
				long msTime = 2000;
				long minm = 1;
				// Listeners are created only once and reused until destroyGps sets them to null.
				if (locationListenerGPS == null){
					locationListenerGPS = new MyLocationListener(true);
					locationListenerNET = new MyLocationListener(false);
					gpsListener = new MyGPSListener();
				}
				try {
					locationManager.removeUpdates(locationListenerGPS);
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, msTime, minm, locationListenerGPS);
				}catch(IllegalArgumentException ex){/*nichts tun*/}
				try {
					locationManager.removeUpdates(locationListenerNET);
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, msTime, minm, locationListenerNET);
				}catch(IllegalArgumentException ex){/*nichts tun*/}
				locationManager.removeGpsStatusListener(gpsListener);
				locationManager.addGpsStatusListener(gpsListener);
			}
		}
	}
	public void stopGps(){
		synchronized (syncObj) {
			if (locationManager != null){
				Log.d(TAG, "stopGps");
				try {
					locationManager.removeUpdates(locationListenerGPS);
					locationManager.removeUpdates(locationListenerNET);
					locationManager.removeGpsStatusListener(gpsListener);
				}catch(IllegalArgumentException ex){Log.d(TAG, "stopGps Exception=" + ex.getLocalizedMessage());} 
			}
		}
	}
	public void destroyGps(){
		Log.d(TAG, "destroyGps 1.0");
		synchronized (syncObj) {
			if (locationManager != null){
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

	//---------------------------------------------------------------
	class MyLocationListener implements LocationListener
	{
		/**
		 * Chooses whether a callback fills the GPS slot or the network slot.
		 */
		private boolean gps;
		public MyLocationListener(boolean gps){
			this.gps = gps;
		}
		@Override
		public void onLocationChanged(Location location) 
		{
			Log.d(TAG, "onLocationChanged");
			synchronized (syncObj) {
				if (gps == true){
					myLocationGPS = location;
					// Stamps the arrival time on the wall clock, not the fix's own time; isGpsBest
					// compares these stamps.
					tsLastGPS = System.currentTimeMillis();
				}else{
					myLocationNET = location;
					tsLastNET = System.currentTimeMillis();
				}
			}
		}

		@Override
		public void onProviderDisabled(String provider) 
		{
		}

		@Override
		public void onProviderEnabled(String provider) 
		{
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) 
		{
		}
	} /* End of Class MyLocationListener */

	/**
	 * Diese Klasse dient zum Feststellen, ob das GPS funktioniert
	 */
	private class MyGPSListener implements GpsStatus.Listener 
	{
		int aktSat = 0;
		int maxSat = 0;
		
		@Override
		public void onGpsStatusChanged(int event) 
		{
			synchronized (syncObj) {
				Log.d(TAG, "onGpsStatusChanged");
				if (locationManager != null){
					// Any status event triggers a recount. The text reads, for example,
					// "<mitGpsEmpfang> = 5 / 9" when 9 satellites are visible and 5 are used in
					// the fix.
					GpsStatus status = locationManager.getGpsStatus(null);
					if (status != null){
						// The counters are reset on each event so that counts do not add up across
						// events.
						aktSat = 0;
						maxSat = 0;
						//Egal, welches Event kommt: Wir wollen die Zahl
						//der Satelliten wissen

						//Ermittle Anzahl der Satelliten für den Fix
						sats = status.getSatellites();
						if (sats != null){
							Iterator<GpsSatellite> it = sats.iterator();
							while (it.hasNext())
							{
								maxSat++;
								if (it.next().usedInFix())
								{
									aktSat++;
								}
							}//while (it.hasNext())
						}
						strGpsInfo = mitGpsEmpfang + " = " + aktSat +" / "+maxSat;
					}else{
						strGpsInfo = keinGpsEmpfang;
					}
				}
			}
		}
	} /* End of Class MyGPSListener */
	public void startGPSSettings() {
		synchronized (syncObj) {
			startGPSSettingsIntern();
		}
	}
	/**
	 * Callers hold syncObj. A device without a settings screen for this intent makes startActivity
	 * throw ActivityNotFoundException, which is ignored.
	 */
	private void startGPSSettingsIntern() {
			try { 
				app.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)); 
			}catch(ActivityNotFoundException ex) {};
	}
	/**
	 * Returns 1 for the GPS fix, 2 for the network fix, 0 when neither has a fix with its provider
	 * enabled. If both fixes arrived within five minutes of each other, the smaller accuracy
	 * radius wins, and a tie goes to GPS; otherwise the newer fix wins.
	 */
	private int isGpsBest() {
		int ret = 0;
		synchronized (syncObj) {
			if (myLocationGPS != null && isGpsOn() == true){
				if (myLocationNET != null && isNetLocationOn() == true){
					// For example, if the GPS fix arrived 180 s before the network fix, delta is
					// -180000, which is within 300000, so accuracy decides: 8 m for GPS against 30
					// m for the network gives 1. If the gap were 600 s, the network fix would win
					// as the newer one.
					long delta = getGpsLastFix() - getNetLastFix(); 
					if (Math.abs(delta) <= 5*60*1000){
						if (myLocationGPS.getAccuracy() <= myLocationNET.getAccuracy()){
							ret = 1;
						}else{
							ret = 2;
						}
					}else{
						if (delta < 0){
							ret = 2;
						}else{
							ret = 1;
						}
					}
				}else{
					ret = 1;
				}
			}else{
				if (myLocationGPS != null && isGpsOn() == true){
					ret = 1;
				}else{
					if (myLocationNET != null && isNetLocationOn() == true){
						ret = 2;
					}
				}
			}
		}
		return ret;
	}
	/**
	* @return String - The current latitude as a String or null
	*/
	public String getLatitude() {
		String ret = null;
		// With no usable fix the choice is 0 and null is returned. The double is turned into text
		// by plain concatenation, with a dot as the decimal mark.
		int wahl = isGpsBest();
		synchronized (syncObj) {
			if (wahl == 1){
				ret = "" + myLocationGPS.getLatitude();
			}else if (wahl == 2){
				ret = "" + myLocationNET.getLatitude();
			}
		}
		return ret;
	}
	/**
	* @return String - The current longitude as a String or null
	*/
	public String getLongitude() {
		String ret = null;
		int wahl = isGpsBest();
		synchronized (syncObj) {
			if (wahl == 1){
				ret = "" + myLocationGPS.getLongitude();
			}else if (wahl == 2){
				ret = "" + myLocationNET.getLongitude();
			}
		}
		return ret;
	}
	/**
	 * liefert true, wenn der provider aktiv ist.
	 */
	public boolean isGpsOn() {
		boolean ret = false;
		synchronized (syncObj) {
			if (locationManager != null){
				ret = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			}
		}
		return ret;
	}
	public boolean isNetLocationOn() {
		boolean ret = false;
		synchronized (syncObj) {
			if (locationManager != null){
				ret = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			}
		}
		return ret;
	}


	public String getGpsSateliteText(){
		String ret = "";
		synchronized (syncObj) {
			// Copies the text while the lock is held, so the caller gets a consistent value even
			// while callbacks replace it.
			ret = new String(strGpsInfo);
		}
		return ret;
	}
	public long getGpsLastFix(){
		long ret = 0;
		synchronized (syncObj) {
			ret = tsLastGPS;
		}
		return ret;
	}
	public long getNetLastFix(){
		long ret = 0;
		synchronized (syncObj) {
			ret = tsLastNET;
		}
		return ret;
	}

	/**
	 * Gives latitude and longitude in the formatPos style, e.g. "S 07°05.400 / W 007°05.400", or
	 * "" when there is no fix.
	 */
	private String convertLocationToString(Location myLocation){
		String ret = "";
		if (myLocation != null){
			ret = Einheiten.formatPos(myLocation.getLatitude(), 0) + " / " + Einheiten.formatPos(myLocation.getLongitude(), 1);
		}
		return ret;
	}
	public String getGpsLocation(){
		String ret = "";
		synchronized (syncObj) {
			ret = convertLocationToString(myLocationGPS);
		}
		return ret;
	}
	public String getNetLocation(){
		String ret = "";
		synchronized (syncObj) {
			ret = convertLocationToString(myLocationNET);
		}
		return ret;
	}
	/**
	 * liefert die Genauigkeit des Fixes in Metern
	 */

	public float getGpsAccuracy(){
		// Returns 0 without a fix, which cannot be told apart from a reported value of 0.
		float ret = 0;
		if (myLocationGPS != null){
			ret = myLocationGPS.getAccuracy();
		}
		return ret;
	}
	public float getNetAccuracy(){
		float ret = 0;
		if (myLocationNET != null){
			ret = myLocationNET.getAccuracy();
		}
		return ret;
	}


	public double getGpsAltitude(){
		double ret = 0;
		if (myLocationGPS != null){
			ret = myLocationGPS.getAltitude();
		}
		return ret;
	}
	public float getGpsSpeed(){
		float ret = 0;
		if (myLocationGPS != null){
			ret = myLocationGPS.getSpeed();
		}
		return ret;
	}
	/**
	 * Lists the network fix's extras as "key=value" lines. A key whose value is null gets "key="
	 * with no line break. An exception adds its message as a line instead of stopping the listing.
	 */
	public String displayBundle(){
		String tmpStr = "";
		Log.d(TAG,"displayBundle");
		if (myLocationNET != null){
			try{
				Bundle aBundle = myLocationNET.getExtras();
				if (aBundle != null){
					Set<String> aSet = aBundle.keySet();
					if (aSet != null){
						Iterator<String> iter = aSet.iterator();
						if (iter != null){
							while (iter.hasNext()==true){
								try {
									String key = iter.next();
									if (key != null){
										tmpStr += key + "=";
										Object value = aBundle.get(key);
										if (value != null){
											tmpStr += value.toString() + "\n";
										}
									}
								}catch(Exception ex){
									tmpStr += ex.getMessage() + "\n";
								}
							}
						}
					}
				}
			}catch(Exception ex){
				tmpStr += ex.getMessage() + "\n";
			}
		}
		return tmpStr;
	}
	/**
	 * Shared by every instance like the satellite text, and null before the first status event.
	 */
	public Iterable<GpsSatellite> getSatInfos() {
		return sats;
	}





}
