/*
 * Shows live GPS and network location status, refreshed every second by a Runnable posted on a
 * static Handler. On API 23 and later, onCreate first asks for fine-location permission, and only
 * once it is granted does it run the real setup: the GpsToolKGW on the shared GpsApp, the unit
 * preference, the buttons and the ad. After a grant it starts a fresh instance of itself. onStart
 * initialises the tool and starts the update loop, onStop saves data, stops GPS and removes the
 * callback, and onDestroy destroys the tool. The loop reads fix ages, fills the text views and
 * restarts positioning when fixes are stale.
 */
package de.torlerel.gpsStatusFree;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Anzeige der Gps-Lokation
 */
public class LocationAnzeigeActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, ActivityCompat.OnRequestPermissionsResultCallback {
    // jede Sekunde Anzeige neu
    private static Handler updhandler = new Handler(); // je nach Anwendung kann der Handler woanders angelegt werden

    /**
     * The same Runnable object is posted in onStart and removed in onStop, so removeCallbacks
     * matches exactly what was posted.
     */
    private LocationUpdate lUpdates;

    private static final String TAG = "LocationAnzeigeActivity";
    private GpsApp myApp; // für alle Globalen zugriffe
    /**
     * Static, so the top speed survives recreation of the activity within the process;
     * topSpeedMerken only ever raises it and nothing here resets it.
     */
    private static float myLocationGPSTopSpeed = 0;
    /**
     * Static lock shared by all instances, guarding reads and writes of myLocationGPSTopSpeed.
     */
    private static Object syncSpeed = new Object(); // für den Update der Geschwindigkeiten


    /**
     * The Runnable is built before onCreate, so lUpdates is never null when onStart posts it.
     */
    public LocationAnzeigeActivity() {
        lUpdates = new LocationUpdate(); //liegt auf gleicher Ebene wie das Main Gerüst
        Log.d(TAG, "new");
    }

    /**
     * Initialisiert die Activitiy und verzweigt ggf. zum Erlaubnis dialog
     *
     * @param savedInstanceState values
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        setTitle(getString(R.string.app_name));    //Titel

        //für den Bildschirmaufbau
        setContentView(R.layout.locationanzeige);
        // Below API 23 permissions are granted at install time, so setup runs at once.
        if (Build.VERSION.SDK_INT < 23) {
            doRestOnCreate();
        } else {
            // Check if the Location permission has been granted
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                // doRestOnCreate is skipped here, so myApp stays null and onStart finishes this
                // instance; request code 42 must match the check in onRequestPermissionsResult.
                Log.d(TAG, "onCreate request");
                // Permission is not granted
                // Request the permission. The result will be received in onRequestPermissionResult().
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        42);
            } else {
                Log.d(TAG, "onCreate Rechte sind da");
                doRestOnCreate();
            }
        }
        Log.d(TAG, "onCreate ende");
    }

    /**
     * Behandelt die Rückkehr des Erlaubnisdialogs und startet die Activity neu
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d(TAG, "onRequest");

        // Only the first result is checked because exactly one permission was requested. The new
        // instance finds the permission granted in onCreate and runs doRestOnCreate.
        if (requestCode == 42 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // request successful
            Log.d(TAG, "onRequest ja");
            Intent restartIntent = new Intent(this, LocationAnzeigeActivity.class);
            startActivity(restartIntent);
        } else {
            // request failed
            Log.d(TAG, "onRequest NEIN");
            // A denial, or any other request code, closes the activity.
            finish();
        }
        return;
    }


    /**
     * eigentlicher Setup wird (ggf nachträglich) durchgeführt
     */
    private void doRestOnCreate() {
        Log.d(TAG, "doRestOnCreate");
        // The application class must be GpsApp or this cast throws.
        myApp = (GpsApp) getApplication();
        // The tool lives on the application object, so LocationUpdate, the menu and the buttons
        // reach it through myApp; onDestroy destroys it and sets it back to null.
        myApp.gpsTool = new GpsToolKGW(this, getString(R.string.GpsAnzEmpfang), getString(R.string.GpsKeinEmpfang)); // erzeugt Gps, Net
        SatPanel.setMyApp(myApp);
        myApp.gpsTool.test4GPS();  // Popup, wenn GPS in den Einstellungen ausgeschaltet ist


        // einheiten wie in den Parametern bestimmt
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // onSharedPreferenceChanged depends on this registration to switch units while the
        // activity runs.
        prefs.registerOnSharedPreferenceChangeListener(this); // Runterfahren nicht vergessen
        // A stored useMiles of true gives setMetrisch(false). If the key is missing, the current
        // unit setting is written as the preference so both sides agree.
        if (prefs.contains("useMiles")) {
            myApp.einheiten.setMetrisch(!prefs.getBoolean("useMiles", false));  // metrisch == !useMiles
        } else {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("useMiles", !myApp.einheiten.isMetrisch()); // metrisch == !useMiles
            // commit writes synchronously on this thread.
            edit.commit();
        }
        //einzelne Daten nachladen
        leseIniDatei();

        // Buttons
        Button bGpsOnOff = (Button) findViewById(R.id.GpsOnOff);
        View.OnClickListener onGpsClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tool can be nulled by onDestroy, so a late click must not touch it.
                if (myApp != null && myApp.gpsTool != null) {
                    myApp.gpsTool.startGPSSettings();
                }
            }
        };
        bGpsOnOff.setOnClickListener(onGpsClick);

        Button bstartMaps = (Button) findViewById(R.id.startMaps);
        View.OnClickListener onMapsClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMaps();
            }
        };
        bstartMaps.setOnClickListener(onMapsClick);

        // Advertising
        AdView mAdView = (AdView) findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();

        mAdView.loadAd(adRequest);

    }

    /**
     * Activity starten, Empfang aktivieren
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");

        // myApp is null when setup was skipped while permission was pending, and then the instance
        // closes itself.
        if (myApp != null && myApp.gpsTool != null) {
            myApp.gpsTool.init();
            if (updhandler != null) {
                // post runs LocationUpdate at once; it then reposts itself every 1000 ms.
                updhandler.post(lUpdates); // obere anzeigen
            }
        } else {
            finish();  //Naja das war dann wohl nix ;-) ...
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    /**
     * Empfang anhalten, Daten sichern
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        // Data is saved before GPS is stopped.
        sichereDaten();
        if (myApp != null && myApp.gpsTool != null) {
            myApp.gpsTool.stopGps();
            if (updhandler != null) {
                // The handler is static, so without this the callback would keep reposting itself
                // after the activity stops.
                updhandler.removeCallbacks(lUpdates); // obere anzeigen
            }

        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");

        if (myApp != null && myApp.gpsTool != null) {
            myApp.gpsTool.destroyGps();
            // Once the tool is null, LocationUpdate.run returns without reposting, and the click
            // handlers skip it.
            myApp.gpsTool = null; //evtl. für die verwaltung im globalen Context
        }
        super.onDestroy();
    }

    /**
     * Menuebildschirm aufbauen
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);

        return true;
    }

    /**
     * Auf die gewählte Menupunkte reagieren
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.itemPrefs) {
            startActivity(new Intent(this, PrefsActivity.class));
        } else {
            if (item.getItemId() == R.id.itemShare) {
                if (myApp.gpsTool != null) {
                    // Mail mit den Koordinaten wird versendet
                    try {
                        String _lat = myApp.gpsTool.getLatitude();
                        String _lon = myApp.gpsTool.getLongitude();
                        // Builds e.g. "\n48.1 11.5\n" and then appends the GPS position text
                        // currently on screen.
                        String text = "\n" + _lat + " " + _lon + "\n";
                        TextView txt = (TextView) findViewById(R.id.locationPosGps);
                        if (txt != null) {
                            text = text + txt.getText().toString();
                        }

                        // After trimming, at most four characters counts as no position; e.g.
                        // empty coordinates with an empty view leave an empty string.
                        if (_lat == null || _lon == null || text == null || text.trim().length() <= 4) {
                            Toast.makeText(this, "sorry, the position is unknown", Toast.LENGTH_LONG).show();
                        } else {
                            sendeEMail(text);
                        }
                    } catch (Exception e) {
                        Toast.makeText(this, "sorry, the position is unknown", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, "sorry, the position is unknown", Toast.LENGTH_LONG).show();
                }
            }
        }
        return true;
    }

    /**
     * sichert die ggf. veränderten dauerhaft Daten
     */
    protected void sichereDaten() {
        DataOutputStream out = null;
        try {
            // MODE_PRIVATE replaces the file on every call. Its format is a version byte of 1
            // followed by one writeUTF string.
            out = new DataOutputStream(openFileOutput(FILENAME, MODE_PRIVATE));
            out.writeByte(1); //Version
            String tmp = "sdfsdfsdfsdfsdfs";
            out.writeUTF(tmp);
        } catch (IOException e) {
        } finally {
            // Write and close errors are swallowed; the stream is closed in finally whether or not
            // the writes succeeded.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e2) {
            }
        }

    }

    /**
     * The same file name is used by sichereDaten to write and by leseIniDatei to read.
     */
    private final String FILENAME = "results";

    /**
     * liest die ggf. gespeicherten dauerhaft Daten ein. Wird beim Start der Activity durchgeführt.
     */
    private void leseIniDatei() {
        DataInputStream dataIn = null;
        FileInputStream fileIn = null;
        boolean vorhanden = false;
        try {
            // Only the version byte is read. A missing file raises FileNotFoundException, an
            // IOException, which is ignored.
            dataIn = new DataInputStream(this.openFileInput(FILENAME));
            dataIn.readByte(); //Version
        } catch (IOException e1) {
            //keine Datei !!
        } finally {
            try {
                if (dataIn != null) {
                    dataIn.close();
                }
            } catch (IOException e2) {
            }
            if (vorhanden) {
                try {
                    fileIn.close();
                } catch (IOException e2) {
                }
            }
        }
    }

    /**
     * schickt die aktuellen Koordinaten an GoogleMaps
     */
    protected void startMaps() {
        GpsToolKGW gpsTool = myApp.gpsTool;
        // When no installed app handles geo: URIs, ActivityNotFoundException is caught and the tap
        // does nothing.
        try {
            if (gpsTool != null) {
                String _lat = myApp.gpsTool.getLatitude();
                String _lon = myApp.gpsTool.getLongitude();
                int zoom = 17;
                if (_lat != null && _lon != null) {
                    // Produces e.g. geo:48.1,11.5?z=17, which map apps open at that point with
                    // zoom 17.
                    Uri uri = Uri.parse("geo:" + _lat + "," + _lon + "?z=" + zoom);
                    startActivity(new Intent(android.content.Intent.ACTION_VIEW, uri));
                } else {
                    // Without a known position a fixed coordinate pair is opened instead.
                    Uri uri = Uri.parse("geo:54,7?z=" + zoom);
                    startActivity(new Intent(android.content.Intent.ACTION_VIEW, uri));
                }

            }
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * Anzeige der aktuellen Daten, wird vom Handler aufgerufen
     */
    class LocationUpdate implements Runnable {
        /**
         * Time of the last restart in ms; the start value of 0 lets the first stale check restart
         * at once.
         */
        private long lastDestroyGPS = 0;

        @Override
        public void run() {
            // Returning here skips the repost at the end, so the loop ends once the tool is gone.
            if (myApp == null || myApp.gpsTool == null) {
                return;
            }

            String strGpsInfo = "";
            TextView txt;
            Log.d("LocationUpdate", "orun LocationUpdate");

            // Set by either provider; both checks below can set it, neither clears it.
            boolean forceRefresh = false; //wenn Refresh notwendig ist

            //--- GPS
            String gpsOff = getString(R.string.GpsOff);
            if (myApp.gpsTool.isGpsOn()) {
                gpsOff = getString(R.string.GpsOn);
                strGpsInfo = myApp.gpsTool.getGpsSateliteText();
            }
            String netOff = getString(R.string.NetOff);
            if (myApp.gpsTool.isNetLocationOn()) {
                netOff = getString(R.string.NetOn);
            }
            long alterInS = 0; // alter in Sekunden
            // lastFix of 0 means no fix yet, which forces a refresh below; a fix under a second
            // old has an age of 0 s and is fresh.
            if (myApp.gpsTool.getGpsLastFix() > 0) {
                // A fix at 1,000,000 ms read at 1,045,500 ms gives 45 s, using integer division.
                alterInS = (System.currentTimeMillis() - myApp.gpsTool.getGpsLastFix()) / 1000;
            }
            // Older than 30 s, or no fix at all, marks GPS as stale.
            if (alterInS > 30 || myApp.gpsTool.getGpsLastFix() <= 0) {
                forceRefresh = true;
            }

            // Values are shown only for a fix under 300 s old while GPS is on; otherwise the else
            // branch shows the on/off text.
            if (myApp.gpsTool.getGpsLastFix() > 0 && alterInS < 5 * 60 && myApp.gpsTool.isGpsOn()) {
                txt = (TextView) findViewById(R.id.locationPosGps);
                txt.setText(myApp.gpsTool.getGpsLocation());

                txt = (TextView) findViewById(R.id.locationAccGps);
                txt.setText(
                        GpsApp.facM0.format(myApp.einheiten.valueMeter(myApp.gpsTool.getGpsAccuracy())) + " " + myApp.einheiten.titelMeter()
                                + " (" + alterInS + " s) " + getString(R.string.Accuracy));

                txt = (TextView) findViewById(R.id.locationNNGps);
                txt.setText(
                        GpsApp.facM0.format(myApp.einheiten.valueMeter(myApp.gpsTool.getGpsAltitude())) + " " + myApp.einheiten.titelMeter()
                                + " " + getString(R.string.GPSAltitude));

                txt = (TextView) findViewById(R.id.locationSpeedGps);
                // Speed in m/s times 3600/1000 gives km/h, e.g. 10 m/s becomes 36 km/h; valueKM
                // then converts it to the chosen unit.
                txt.setText(
                        GpsApp.facM0.format(myApp.einheiten.valueKM(myApp.gpsTool.getGpsSpeed() * 60.0 * 60.0 / 1000.0)) + " " + myApp.einheiten.titelKMh() +
                                " " + GpsApp.facM.format(myApp.einheiten.valueMeter(myApp.gpsTool.getGpsSpeed())) + " " + myApp.einheiten.titelMeter() + "/s  ");

                // The top speed is only updated while a fresh GPS fix is being displayed.
                topSpeedMerken(myApp.gpsTool.getGpsSpeed());

                txt = (TextView) findViewById(R.id.locationTopSpeedGps);
                txt.setText(getString(R.string.GPSTopSpeed) + " " + GpsApp.facM0.format(myApp.einheiten.valueKM(getTopSpeed() * 60.0 * 60.0 / 1000.0)) + " " + myApp.einheiten.titelKMh()
                        + " " + GpsApp.facM.format(myApp.einheiten.valueMeter(getTopSpeed())) + " " + myApp.einheiten.titelMeter() + "/s");

                txt = (TextView) findViewById(R.id.locationTxtGps);
                txt.setText(strGpsInfo);

            } else {
                // locationTopSpeedGps is not cleared here, so the last top speed stays visible.
                txt = (TextView) findViewById(R.id.locationPosGps);
                txt.setText(gpsOff);
                txt = (TextView) findViewById(R.id.locationAccGps);
                txt.setText("");
                txt = (TextView) findViewById(R.id.locationNNGps);
                txt.setText("");
                txt = (TextView) findViewById(R.id.locationSpeedGps);
                txt.setText("");
                txt = (TextView) findViewById(R.id.locationTxtGps);
                txt.setText(strGpsInfo);
            }
            //--- Net
            alterInS = 0; // alter in Sekunden
            if (myApp.gpsTool.getNetLastFix() > 0) {
                alterInS = (System.currentTimeMillis() - myApp.gpsTool.getNetLastFix()) / 1000;
            }
            if (alterInS > 30 || myApp.gpsTool.getNetLastFix() <= 0) {
                forceRefresh = true;
            }

            // Unlike GPS, a network fix is shown however old it is, as long as the network
            // provider is on.
            if (myApp.gpsTool.getNetLastFix() > 0 && myApp.gpsTool.isNetLocationOn()) {
                txt = (TextView) findViewById(R.id.locationPosNet);
                txt.setText(myApp.gpsTool.getNetLocation());

                txt = (TextView) findViewById(R.id.locationAccNet);
                txt.setText(
                        GpsApp.facM.format(myApp.einheiten.valueMeter(myApp.gpsTool.getNetAccuracy())) + " " + myApp.einheiten.titelMeter() +
                                " (" + alterInS + " s) " + getString(R.string.Accuracy));
            } else {
                txt = (TextView) findViewById(R.id.locationPosNet);
                txt.setText(netOff);
                txt = (TextView) findViewById(R.id.locationAccNet);
                txt.setText("");
            }

            // GPS neu starten, wenn keine aktuelle Position vorliegt (höchstens alle 30 s)
            if (forceRefresh && lastDestroyGPS + 30 * 1000 <= System.currentTimeMillis()) {
                // With lastDestroyGPS at 100,000 ms, the next restart cannot happen before 130,000
                // ms even if fixes stay stale.
                lastDestroyGPS = System.currentTimeMillis();
                // The tool is torn down and then initialised again to restart location updates.
                myApp.gpsTool.destroyGps();
                myApp.gpsTool.init();
            }

            if (updhandler != null) {
                // Reposting at the end gives one run per second, timed from the end of the
                // previous run.
                updhandler.postDelayed(this, 1000); //ende wieder anmelden
            }
        }
    }

    /**
     * wird vom LocationUpdate aufgerufen, um die Topspeed zu bestimmen
     */
    public void topSpeedMerken(float speed) {
        // Keeps the maximum: speeds 5, 12, 8 leave 12.
        synchronized (syncSpeed) {
            if (speed > myLocationGPSTopSpeed) {
                myLocationGPSTopSpeed = speed;
            }
        }
        return;
    }

    /**
     * zeigt die Topspeed an
     */
    public float getTopSpeed() {
        synchronized (syncSpeed) {
            return myLocationGPSTopSpeed;
        }
    }

    /**
     * Schaltet die metrischen Einheiten ein/aus
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The listener is registered only in doRestOnCreate, after myApp is set; keys other than
        // useMiles are ignored.
        if (myApp.einheiten != null && key != null && key.equals("useMiles")) { //METRIC
            myApp.einheiten.setMetrisch(!sharedPreferences.getBoolean(key, false)); // metrisch == !useMiles
        }
    }

    /**
     * sendet über eine App-Auswahl eine mail mit text
     */
    public void sendeEMail(String text) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        // The app name is used as the default subject.
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.app_name)); // dies Default :-)
        emailIntent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser lets the user pick any app that accepts text/plain sends.
        startActivity(Intent.createChooser(emailIntent, "Mail"));
        return;
    }
}
