package de.torlerel.gpsStatusFree;

import android.app.Application;

import java.text.DecimalFormat;

/**
 * Holds what the screen and the SatPanel share: the GPS tool while the screen is set up and the
 * chosen units.
 */
public class GpsApp extends Application {
	/**
	 * facM0 prints whole numbers (e.g. 36 km/h); facM prints one decimal (e.g. 10.0 m/s).
	 */
	public static DecimalFormat facM0 = new DecimalFormat("0");
	public static DecimalFormat facM = new DecimalFormat("0.0");

	/**
	 * Stays null while the location permission is still being asked for.
	 */
	public GpsToolKGW gpsTool = null;
	public Einheiten einheiten = new Einheiten();
}
