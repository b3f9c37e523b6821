/*
 * Serializable holder for two int values, Lng1 and Lng2, read and written unchanged through plain
 * getters and setters.
 */
package com.evralix.familysafe.model;

import java.io.Serializable;

public class BorderRange implements Serializable {

	private static final long serialVersionUID = 1L;
	private int Lng1;
	private int Lng2;

	public int getLng1() {
		return Lng1;
	}

	public void setLng1(int lng1) {
		Lng1 = lng1;
	}

	public int getLng2() {
		return Lng2;
	}

	public void setLng2(int lng2) {
		Lng2 = lng2;
	}

}
