package de.torlerel.gpsStatusFree;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Einstellungen: the units switch useMiles, which LocationAnzeigeActivity listens to.
 */
public class PrefsActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The key useMiles in these prefs must keep its name, because the screen and its test look
		// it up.
		addPreferencesFromResource(R.xml.prefs);
	}
}
