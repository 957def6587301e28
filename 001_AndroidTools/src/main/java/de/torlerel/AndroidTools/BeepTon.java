package de.torlerel.AndroidTools;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

public class BeepTon {
	/**
	 * Plays a short negative-acknowledge tone at full volume on the system stream; any failure is
	 * swallowed, so it never throws.
	 */
	public static void fehlEingabe(){
		try {
			ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
			tg.startTone(ToneGenerator.TONE_PROP_NACK);
			// Released a second later, once the short tone has played; a release right away cuts it off.
			new Handler(Looper.getMainLooper()).postDelayed(tg::release, 1000);
		} catch (Exception e) {
		}
	}
}
