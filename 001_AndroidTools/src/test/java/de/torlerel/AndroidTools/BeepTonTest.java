/*
 * Checks that BeepTon.fehlEingabe plays the NACK tone at once and releases its ToneGenerator only
 * after a delay on the main looper. The release falls between 500 and 1000 ms of simulated time. A
 * shadow registered through @Config replaces ToneGenerator.release, so the test can see when the
 * release runs.
 */
package de.torlerel.AndroidTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.ToneGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BeepTonTest.ShadowReleasedToneGenerator.class)
public class BeepTonTest {
	/** Notes that the generator was released. */
	@Implements(ToneGenerator.class)
	public static class ShadowReleasedToneGenerator extends ShadowToneGenerator {
		/**
		 * Static, so it can be read without a reference to the generator instance; only release
		 * sets it.
		 */
		static boolean released;

		@Implementation
		protected void release() {
			released = true;
		}
	}

	@Test
	public void fehlEingabePlaysTheNackToneBeforeReleasing() {
		BeepTon.fehlEingabe();
		assertEquals(ToneGenerator.TONE_PROP_NACK, ShadowToneGenerator.getPlayedTones().get(0).type());
		// The first half second leaves the generator unreleased and the second lets the delayed
		// release run, so the release is due after 500 ms and by 1000 ms.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertFalse(ShadowReleasedToneGenerator.released);
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertTrue(ShadowReleasedToneGenerator.released);
	}
}
