/*
 * Tests Einheiten's conversions and unit titles for the metric default and for the imperial mode
 * built with false, and its formatting of a coordinate into hemisphere letter, zero-padded degrees
 * and decimal minutes.
 */
package de.torlerel.AndroidTools;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EinheitenTest {
	@Test
	public void metricAndImperialValuesAndTitles() {
		Einheiten m = new Einheiten();
		assertEquals(100, m.valueMeter(100), 0);
		assertEquals(10, m.valueKM(10), 0);
		assertEquals("m km km/h", m.titelMeter() + " " + m.titelKM() + " " + m.titelKMh());
		Einheiten i = new Einheiten(false);
		// 100 m / 0.9144 = 109.361 yards.
		assertEquals(109.361, i.valueMeter(100), 0.001);
		// 16.09344 km / 1.609344 = 10 miles.
		assertEquals(10, i.valueKM(16.09344), 1e-9);
		assertEquals("yds mi mph", i.titelMeter() + " " + i.titelKM() + " " + i.titelKMh());
	}

	@Test
	public void formatPosPadsDegreesAndMinutes() {
		// 0.51° × 60 = 30.6 minutes; latitude degrees get two digits, longitude degrees (second
		// argument 1) get three, and a negative value turns N into S and E into W.
		assertEquals("N 52°30.600", Einheiten.formatPos(52.51, 0));
		assertEquals("E 013°24.600", Einheiten.formatPos(13.41, 1));
		assertEquals("S 07°05.400", Einheiten.formatPos(-7.09, 0));
		assertEquals("W 007°05.400", Einheiten.formatPos(-7.09, 1));
		assertEquals("N 52°30.000", Einheiten.formatPos(52.5, 0));
		assertEquals("N 64°09.000", Einheiten.formatPos(64.15, 0));
		assertEquals("N 07°00.000", Einheiten.formatPos(7.0, 0));
		// -0.25 gives W with zero degrees padded to three digits and 0.25 × 60 = 15 minutes.
		assertEquals("W 000°15.000", Einheiten.formatPos(-0.25, 1));
	}
}
