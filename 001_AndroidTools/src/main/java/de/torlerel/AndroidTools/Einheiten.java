/*
 * Converts metric values to yards or miles when imperial units are chosen and gives the matching
 * unit labels, and formats a coordinate in degrees as a hemisphere letter plus zero-padded degrees
 * and three-digit decimal minutes.
 */
package de.torlerel.AndroidTools;

import android.location.Location;

public class Einheiten {
	private boolean metrisch = true;
	public Einheiten(boolean metrisch){
		this.metrisch = metrisch;
	}
	public Einheiten(){
		metrisch = true;
	}
	public double valueMeter(double meter){
		double ret = meter;
		// Divides by 0.9144 metres per yard, e.g. 100 m gives about 109.36 yds.
		if (metrisch == false){
			if (meter != 0)
			ret = meter / 0.9144;
		}
		return ret;
	}
	public String titelMeter(){
		String ret = "m";
		if (metrisch == false){
			ret = "yds";
		}
		return ret; 
	}
	public double valueKM(double km){
		double ret = km;
		// Divides by 1.609344 km per mile, e.g. 10 km gives about 6.21 mi.
		if (metrisch == false){
			if (km != 0)
			ret = km / 1.609344;
		}
		return ret;
	}
	public String titelKM(){
		String ret = "km";
		if (metrisch == false){
			ret = "mi";
		}
		return ret;
	}
	public String titelKMh(){
		String ret = "km/h";
		if (metrisch == false){
			ret = "mph";
		}
		return ret;
	}
	
	public void setMetrisch(boolean aktiv){
		this.metrisch = aktiv;
	}
	public boolean isMetrisch(){
		return this.metrisch;
	}

	/**
	 * The typ value 0 formats a latitude with two degree digits and N/S; any other value formats a
	 * longitude with three digits and E/W. For example, -7.09 with typ 1 becomes "7°5.4", then
	 * "7°05.400", then "007°05.400", and finally "W 007°05.400".
	 */
	public static String formatPos(double pos, int typ){
		String ret = "";
		// convert from degrees to degrees & decimal minutes (DD mm.mmm)
		ret += Location.convert(pos, Location.FORMAT_MINUTES);
		if (ret != null ){
			ret = ret.replace(":", "°");
			// A locale may use a comma as the decimal mark, and the later split expects a dot.
			ret = ret.replace(",", ".");
			// The sign is dropped here because it returns as the hemisphere letter, chosen from
			// pos itself.
			ret = ret.replace("-", "");
			ret = ret.trim();
			String[]pos1 = ret.split("\\.");
			if (pos1.length == 2){
				String[]pos2 = pos1[0].split("\\°");
				if (pos2.length == 2){
					if (pos2[1].length()<1){
						pos2[1] = "00";
					}else if (pos2[1].length()<2){
						pos2[1] = "0" + pos2[1];
					}
					pos1[0] = pos2[0] + "°" + pos2[1];
				}
				ret = pos1[0] + ".";
				// Pads or cuts the fraction to three digits, e.g. "7°5.4" becomes "7°05.400".
				ret  += (pos1[1] + "000").substring(0, 3); 
			}else{
				// Whole minutes have no fraction: pad them to two digits, e.g. "52°9" becomes "52°09.000".
				ret = ret.replaceAll("°(\\d)$", "°0$1") + ".000";
			}
			if (typ == 0){
				pos1 = ret.split("\\°");
				if (pos1.length == 2 && pos1[0].length() == 1){
					ret = "0" + ret;
				}
				if (pos < 0.0){
					ret = "S "+ ret;
				}else{
					ret = "N "+ ret;
				}
			}else{
				pos1 = ret.split("\\°");
				if (pos1.length == 2){
					if (pos1[0].length() == 1){
						ret = "00" + ret;
					}else if(pos1[0].length() == 2){
						ret = "0" + ret;
					}
				}
				if (pos < 0.0){
					ret = "W "+ ret;
				}else{
					ret = "E "+ ret;
				}
			}
		}
		return ret; 
	}

}
