package de.torlerel.gpsStatusFree;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.util.Log;
import android.view.SurfaceHolder;

/**
 * Redraw loop for a SatPanel; stopped by clearing the running flag, after which the loop ends
 * within about half a second.
 */
public class CanvasThread extends Thread {

	private static final String TAG = "CanvasThread";
	
	private volatile boolean _run = false;				// Thread laeuft
	/**
	 * Set only by run() itself, so isRunning() reports whether the loop is actually executing, not
	 * merely requested.
	 */
	private boolean tRuns = false;						// tatsaechlicher Status des Threads
	private SurfaceHolder _surfaceHolder;				// Resource Anforderungen im Namen des Threads
	private SatPanel _panel;
	
	public CanvasThread(SurfaceHolder surfaceHolder, SatPanel panel) {
		_surfaceHolder = surfaceHolder;
		_panel = panel;
	}
	
	public void setRunning (boolean run)
	{
		_run = run;
	}
	
	public boolean isRunning() {
		return tRuns;
	}
	
	
	// Zeichnet das Panel alle 0,5 sec neu, solange _run gesetzt ist
	@SuppressLint("WrongCall")
	@Override
	public void run() 
	{
		Log.d(TAG, "Thread gestartet");
		Canvas c;
		tRuns = true;
		while (_run)
		{
			c=null;
			try 
			{
				try {  
					// The sleep comes before drawing, so the first frame appears only after 0.5 s;
					// an interrupt just shortens the wait.
					Thread.sleep(500);  
				}catch (InterruptedException ex) {}
				
				// zur Darstellung in der View
				c = _surfaceHolder.lockCanvas (null);
				Log.d(TAG, "Thread running");
				// Drawing under the holder's lock lets other code that locks the holder wait until
				// a frame is complete.
				synchronized (_surfaceHolder)
				{
					_panel.onDraw(c);
				}
				
			}
			finally 
			{
				// Bereitstellung der Ressource
				if (c!=null)
					_surfaceHolder.unlockCanvasAndPost(c);
			}
		}
		Log.d(TAG, "Thread beendet");
		tRuns = false;
	}

}
