/*
 * Draws a transparent compass view: a dial image turned against the device heading, the current
 * heading in degrees, the GPS accuracy label, and a dot for each satellite placed by its azimuth
 * and elevation. Surface callbacks start and stop a CanvasThread and register accelerometer and
 * magnetometer listeners. onSensorChanged combines those readings into a whole-degree azimuth and
 * invalidates the view. onDraw reads that azimuth and the satellite data from the shared GpsApp.
 * setMyApp must run before the surface is created or drawn, since both paths use the static app
 * reference.
 */
package de.torlerel.gpsStatusFree;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class SatPanel extends SurfaceView implements SurfaceHolder.Callback, SensorEventListener {
	private static final String TAG = "SatPanel";
	
	/**
	 * Refers to this view; onSensorChanged invalidates through it.
	 */
	private SatPanel mView;
	private Matrix matrix;
	/**
	 * bitmap is the decoded dial resource; bitmap2 is its copy scaled to the canvas, built on the
	 * first onDraw and reused after that.
	 */
	private Bitmap bitmap, bitmap2;
	Paint paintFill, paintNoFill;

	CanvasThread canvasthread;
    /**
     * Heading in whole degrees from getOrientation, so it lies in -180 to 180.
     */
    private int azimuth;

    private SensorManager mSensorManager;
    Sensor accelerometer;
    Sensor magnetometer;
    private static GpsApp myApp;
    /**
     * Time in milliseconds of the last accepted azimuth change.
     */
    private long azimuthLastTS=0;
    
	
	public SatPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.d(TAG, "new");
		getHolder().addCallback(this); // Der Beobachter wird am HolderListener
										// angemeldet
		setZOrderOnTop(true); // necessary
		setFocusable(true); // make sure we get key events

		paintFill = new Paint();
		paintFill.setAntiAlias(true);
		paintFill.setTextScaleX(2);
		paintFill.setStyle(Paint.Style.FILL);

		paintNoFill = new Paint();
		paintNoFill.setAntiAlias(true);
		paintNoFill.setTextScaleX(2);
		paintNoFill.setStyle(Paint.Style.FILL);

		// Construct a wedge-shaped path
		Path mPath = new Path();
		mPath.moveTo(0, -70);
		mPath.lineTo(-20, 40);
		mPath.lineTo(0, 30);
		mPath.lineTo(20, 40);

		Path mPath2 = new Path();
		mPath2.close();

		mView = this;
		bitmap = BitmapFactory.decodeResource(this.getContext().getResources(),
				R.drawable.kompass2);
		matrix = new Matrix();
		Log.d(TAG, "bitmap.getWidth():bitmap.getHeight()"+bitmap.getWidth()+":"+bitmap.getHeight());
		setZOrderOnTop(true);
		getHolder().setFormat(PixelFormat.TRANSPARENT);

	}


	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(TAG, "surfaceChanged");
		// Only interrupts the thread; it is neither stopped nor replaced here.
		if (canvasthread != null) {
			canvasthread.interrupt();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated");
 		// The null check keeps this to one drawing thread; surfaceDestroyed resets it to null so a
 		// later surface gets a fresh thread.
 		if (canvasthread == null) {
			Log.d(TAG, "threadStarted");
			canvasthread = new CanvasThread(getHolder(), this);
			canvasthread.setRunning(true);
			canvasthread.start();
		}
		
		
		// Requires setMyApp to have been called. Both sensors are needed, because onSensorChanged
		// derives a heading only after each has reported.
		mSensorManager = (SensorManager) myApp.getSystemService(Context.SENSOR_SERVICE);
		if (mSensorManager != null) {
			accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			magnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
			mSensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
		}
		

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "surfaceDestroyed");
		// Unregistering here stops sensor callbacks once the surface is gone, and clearing the
		// field lets surfaceCreated register again.
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(this);
			mSensorManager=null;
		}
		
		boolean retry;

		if (canvasthread != null) {
			retry = true;
			// Clears the running flag and interrupts the thread, then joins until it ends; an
			// interrupt of the caller just repeats the join.
			canvasthread.setRunning(false);
			canvasthread.interrupt();
			while (retry) {
				try {
					canvasthread.join();
					retry = false;
					Log.d(TAG, "thread stoped");
				} catch (InterruptedException e) {
				}
			}
			canvasthread = null;
		}
	}

	@Override
	@SuppressLint("DrawAllocation")
	public void onDraw(Canvas canvas) {
		if (canvas == null) {
			return;
			}
		
		Log.d("Panel", "onDraw canvas.getWidth()="+canvas.getWidth()+" canvas.getHeight()="+canvas.getHeight());
		int n = canvas.save();

		int neueBreite = canvas.getWidth();
		int neueHeight = canvas.getHeight();
		// The shorter canvas side sets the radius of the satellite ring.
		int smallScreenDim=(neueBreite<neueHeight)?neueBreite:neueHeight;
		int middleX=neueBreite/2;
		int middleY=neueHeight/2;

		if (myApp.gpsTool!=null) {
			
			String tmp = GpsApp.facM.format(myApp.einheiten.valueMeter(myApp.gpsTool.getGpsAccuracy()))+ " "+ myApp.einheiten.titelMeter();
			paintNoFill.getTextBounds(tmp, 0, tmp.length(), bounds);
			// Box height is 1.6 times the text height. For a text height of 20: bHalb=16 and
			// bUnten=32, so the box spans 48 to 16 px above the bottom edge and the baseline is 22
			// px above it. bHalbLen pads the text width by half a text height on each side.
			int bHalb=(int)((bounds.height()*1.6))/2;
			int bUnten=bHalb*2;
			int bHalbLen=(bounds.width()+bounds.height())/2;

			paintFill.setColor(Color.BLACK);
			canvas.drawRect(middleX-bHalbLen, neueHeight-bUnten-bHalb, middleX+bHalbLen, neueHeight-bUnten+bHalb, paintFill);
			paintNoFill.setColor(Color.WHITE);
			canvas.drawText(tmp, middleX-bounds.width()/2,neueHeight-bUnten + bounds.height() / 2, paintNoFill);
			}

		paintNoFill.setColor(Color.BLUE);
		
		// neue Kompass-Grafik errechnen
		if (bitmap2==null) {
			// A bitmap that already matches the canvas is used as is.
			if ((bitmap.getWidth()==neueBreite) && (bitmap.getHeight()==neueHeight)) {
				bitmap2=bitmap;
			} else {
			 Matrix matrix2 = new Matrix();
			 // Width and height scale separately, so the dial may stretch. For example, a 400x400
			 // image on an 800x600 canvas scales by 2.0 and 1.5.
			 matrix2.setScale( neueBreite*1.0f/( bitmap.getWidth()*1.0f), neueHeight*1.0f/(bitmap.getHeight()*1.0f) );
			 bitmap2= Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(), bitmap.getHeight(), matrix2, false);}
		}
		
		// Satelliten Symbolgröße wird festgelegt
		
		int satRadius=bitmap.getWidth()/100;
		// The dot radius is one hundredth of the unscaled dial width, at least 2. A 150 px wide
		// image gives 1, which becomes 2.
		if (satRadius<2)
			satRadius=2;

		// Schrift berechnen
		int txtSize = 5;
		// Grows the size from 6 until "888°" is at least one sixth of the unscaled dial width; the
		// loop runs at least once.
		do {
			txtSize++;
			paintNoFill.setTextSize(txtSize);
		} while (paintNoFill.measureText("888\u00b0") < bitmap.getWidth() / 6);
		// Turns the dial by the negative heading about the canvas centre, so it counts against the
		// device's rotation.
		matrix.setRotate(-azimuth, neueBreite / 2, neueHeight / 2);
		canvas.drawBitmap(bitmap2, matrix, paintNoFill);

		// The heading text is drawn about the centre, turned a further 90 degrees past the dial's
		// rotation.
		canvas.translate(middleX, middleY);
		canvas.rotate(-azimuth);
		canvas.rotate(90);
		paintNoFill.setColor(Color.BLACK);
		paintNoFill.setTextSize(txtSize);
		canvas.drawText(azimuth + "\u00b0", -20, 5, paintNoFill);
		
		if (myApp.gpsTool!=null) {
			Iterable<GpsSatellite> sats = myApp.gpsTool.getSatInfos();
			if (sats != null) {
				// Returns to the saved state, dropping the extra 90 degrees, then reapplies only
				// the centre offset and the heading turn.
				canvas.restoreToCount(n);
				canvas.translate(middleX, middleY);
				canvas.rotate(-azimuth);
				int dOrange = Color.rgb(255, 127, 39);
				for (GpsSatellite satellite : sats) {
					// Green if used in the fix, yellow above SNR 15, orange above 1, red
					// otherwise.
					if (satellite.usedInFix())
						paintFill.setColor(Color.GREEN);
					else if (satellite.getSnr() > 15)
						paintFill.setColor(Color.YELLOW);
					else if (satellite.getSnr() > 1)
						paintFill.setColor(dOrange);
					else
						paintFill.setColor(Color.RED);

					canvas.save();
					// Each satellite is turned to its azimuth, and its distance from the centre is
					// ring radius times cos(elevation). With smallScreenDim 630 the radius is 300,
					// so elevation 60 gives 150 and elevation 90 lands at the centre.
					canvas.rotate(-satellite.getAzimuth());
					float y = (float) ((smallScreenDim / 2.1) * Math
							.cos((satellite.getElevation() / 180.0) * Math.PI));
					canvas.drawCircle(0, y, satRadius, paintFill);
					canvas.restore();
				}
			}
		}	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		Log.d("Panel","Sensor.onAccuracyChanged");
	}

	float[] mGravity = null;
    float[] mGeomagnetic = null;

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Copies are kept so each reading stays separate from the event object.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            mGravity = event.values.clone();
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
            mGeomagnetic = event.values.clone();
        if (mGravity != null && mGeomagnetic != null) {
            float[] R = new float[9];
            float[] I = new float[9];
            // When the rotation matrix cannot be built, the previous azimuth stays.
            boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
            if (success) {
                float[] orientation = new float[3];
                SensorManager.getOrientation(R, orientation);
                int newAzimuth =(int) Math.round(Math.toDegrees(orientation[0]));
        		Log.d(TAG,"Sensor.onSensorChanged newAzimuth="+newAzimuth+" orientation[0]="+orientation[0]);
        		
                // Accepts a change of more than one degree, or any value after 500 ms. From 90, a
                // reading of 91 after 200 ms is dropped, while 92 is accepted.
                if  ((Math.abs(azimuth-newAzimuth)>1)||	
                     ((System.currentTimeMillis()-this.azimuthLastTS))>500)
                		{
                		azimuth =newAzimuth;
                		this.azimuthLastTS=System.currentTimeMillis();
                		if (mView!=null) {
							mView.invalidate();
							}
                		}

            }
            
        }
	}
	
    /**
     * Reused by onDraw to measure the accuracy label.
     */
    private Rect bounds = new Rect();

	/**
	 * Static, so the one app reference is shared by every instance.
	 */
	public static void setMyApp(GpsApp myApp2) {
		myApp = myApp2;
	}

}
