package de.torlerel.AndroidTools;

import android.media.AudioManager;
import android.media.ToneGenerator;

public class BeepTon {
	/**
	 * Plays a short negative-acknowledge tone at full volume on the system stream; any failure is
	 * swallowed, so it never throws.
	 */
	public static void fehlEingabe(){
		try {
			ToneGenerator tg;
			tg = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
			tg.startTone(ToneGenerator.TONE_PROP_NACK);
			tg.release();
		} catch (Exception e) {
		}
	}
}
