package de.torlerel.stubs;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the device's location service under Robolectric (stubs/). A device running the
 * app's targetSdk (30 or lower) still serves the legacy GPS status API; Robolectric's own shadow
 * refuses it above API 30 and never calls a GpsStatus.Listener. This shadow keeps the legacy
 * listeners, answers getGpsStatus from the last GnssStatus and hands each simulated GnssStatus on
 * to them as GPS_EVENT_SATELLITE_STATUS. robolectric.properties applies it.
 */
@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {
	private final Set<GpsStatus.Listener> gpsListeners = new LinkedHashSet<>();
	private GnssStatus lastGnssStatus = new GnssStatus.Builder().build();

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		gpsListeners.add(listener);
		return true;
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		gpsListeners.remove(listener);
	}

	@Override
	public List<GpsStatus.Listener> getGpsStatusListeners() {
		return new ArrayList<>(gpsListeners);
	}

	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus status) {
		// Ignores the passed status and always builds a new one with time to first fix 0, whereas
		// LocationManager refills a passed object.
		return GpsStatus.create(lastGnssStatus, 0);
	}

	@Override
	public void simulateGnssStatus(GnssStatus status) {
		super.simulateGnssStatus(status);
		lastGnssStatus = status;
		for (GpsStatus.Listener listener : getGpsStatusListeners()) {
			listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
		}
	}
}
