package de.torlerel.gpsStatusFree;

import android.location.Location;

public class Einheiten {
	
private boolean metrisch = true;
	
	public Einheiten() 
	{
		metrisch = true;
	}
	
	public Einheiten(boolean metrisch) 
	{
		this.metrisch = metrisch;
	}
	
	/**
	 * Converts metres to yards when not metric; for example 100 m gives about 109.36 yds.
	 */
	public double valueMeter(double meter)
	{
		double ret = meter;
		// 1 yd = 0,9144 m
		if (!metrisch && meter != 0.0)
			ret = meter / 0.9144;
		return ret;
	}
	
	public String titelMeter()
	{
		String ret = "m";
		if (!metrisch)
			ret = "yds";
		return ret;
	}
	
	// ----

	public double valueKM(double km)
	{
		// 1km * 0.62137 mi
		double ret = km;
		// Divides by kilometres per mile, so 10 km gives about 6.21 mi; zero stays zero.
		if (!metrisch && km != 0.0)
			ret = km / 1.609344;
		return ret;
	}
	
	public String titelKM()
	{
		String ret = "km";
		if (!metrisch)
			ret = "mi";
		return ret;
	}
	
	// ------
	public String titelKMh()
	{
		String ret = "km/h";
		if (!metrisch)
			ret = "mph";
		return ret;
	}
	
	
	public void setMetrisch(boolean aktiv)
	{
		metrisch = aktiv;
	}
	
	public boolean isMetrisch()
	{
		return metrisch;
	}
	
	// GPS
	/*
	 Formatiert die Koordinate in Grad und Minuten.
	 Die Gradangabe wird mit fuehrenden Nullen aufgefuellt (Breite 2 Stellen, Laenge 3 Stellen),
	 die Minuten auf 2 Stellen.
	 Die Ziffern hinter dem Komma sind immer 3.
	 Typ 0 = Breite (N / S), sonst Laenge (E / W).
	 */
	public static String formatPos(double pos, int typ) 
	{
		String ret = "";
		// Koordinate in Grad, Minuten
		ret = ret + Location.convert(pos, Location.FORMAT_MINUTES);

		if (ret != null) 
		{
			// Trennzeichen vereinheitlichen
			ret = ret.replace(":", "°").replace(",", ".").replace("-", "").trim();
			// Grad-Minuten / Nachkommastellen der Minuten
			String[] ein = ret.split("\\.");
			if (ein.length == 2) 
			{
				String[] teile = ein[0].split("\\°");
				// <0> : Gradangabe
				// <1> : Minutenangabe (führenden 0 auffüllen)
				if (teile.length == 2) 
				{
					if (teile[1].length() < 1)
						teile[1] = "00";
					else if (teile[1].length() < 2)
						teile[1] = "0" + teile[1];
					ein[0] = teile[0] + "°" + teile[1];
				}
				// <0> : Grad-Minutenangabe
				// <1> : Nachkommastellen der Minuten ; 
				//     : Hinter dem Komma sollen immer drei Stellen sein: 000-999
				ret = ein[0] + ".";
				// Pads and cuts the minute fraction to exactly three digits, e.g. "5" becomes
				// "500" and "12345" becomes "123".
				ret = ret + (ein[1] + "000").substring(0, 3);
			}
			else
				// Ganze Minuten: auf zwei Stellen auffüllen, z.B. "52°9" wird "52°09.000"
				ret = ret.replaceAll("°(\\d)$", "°0$1") + ".000";

			// Koordinate erweitern (N / S bzw. E / W)
			if (typ == 0)
			{
				ein = ret.split("\\°");
				if (ein.length == 2) {
					if (ein[0].length() == 1) {
						// Latitude degrees are padded to two digits, e.g. "7°05.123" becomes
						// "07°05.123".
						ret = "0" + ret;
					}
				}

				if (pos < 0)
					ret = "S " + ret;
				else
					ret = "N " + ret;
			}
			else
			{
				ein = ret.split("\\°");
				if (ein.length == 2) {
					if (ein[0].length() == 1) {
						// Longitude degrees are padded to three digits, e.g. "7°" becomes "007°"
						// and "13°" becomes "013°".
						ret = "00" + ret;
					}
					else if (ein[0].length() == 2) {
						ret = "0" + ret;
					}
				}

				if (pos < 0)
					ret = "W " + ret;
				else
					ret = "E " + ret;
			}
		}
		return ret;
	}

}
