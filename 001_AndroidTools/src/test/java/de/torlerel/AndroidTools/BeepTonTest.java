package de.torlerel.AndroidTools;

import static org.junit.Assert.assertEquals;

import android.media.ToneGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class BeepTonTest {
	@Test
	public void fehlEingabePlaysTheNackTone() {
		BeepTon.fehlEingabe();
		assertEquals(ToneGenerator.TONE_PROP_NACK, ShadowToneGenerator.getPlayedTones().get(0).type());
	}
}
