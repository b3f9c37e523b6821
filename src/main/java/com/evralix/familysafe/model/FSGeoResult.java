/*
 * Holds one position as latitude and longitude ints in three coordinate systems, WGS84, GCJ02 and
 * BD09, plus an Accuracy int, all defaulting to 0. The fields are public, so the getters and
 * setters are not the only way in; unlike the other models here it is not Serializable.
 */
package com.evralix.familysafe.model;

public class FSGeoResult {
	public int LatWgs84 = 0;
	public int LngWgs84 = 0;
	public int LatGcj02 = 0;
	public int LngGcj02 = 0;
	public int LatBd09 = 0;
	public int LngBd09 = 0;
	public int Accuracy = 0;

	public int getLatWgs84() {
		return LatWgs84;
	}

	public void setLatWgs84(int latWgs84) {
		LatWgs84 = latWgs84;
	}

	public int getLngWgs84() {
		return LngWgs84;
	}

	public void setLngWgs84(int lngWgs84) {
		LngWgs84 = lngWgs84;
	}

	public int getLatGcj02() {
		return LatGcj02;
	}

	public void setLatGcj02(int latGcj02) {
		LatGcj02 = latGcj02;
	}

	public int getLngGcj02() {
		return LngGcj02;
	}

	public void setLngGcj02(int lngGcj02) {
		LngGcj02 = lngGcj02;
	}

	public int getLatBd09() {
		return LatBd09;
	}

	public void setLatBd09(int latBd09) {
		LatBd09 = latBd09;
	}

	public int getLngBd09() {
		return LngBd09;
	}

	public void setLngBd09(int lngBd09) {
		LngBd09 = lngBd09;
	}

	public int getAccuracy() {
		return Accuracy;
	}

	public void setAccuracy(int accuracy) {
		Accuracy = accuracy;
	}
}
