/*
 * Serializable holder pairing a FromUserId with a Percent value, both kept as strings and read or
 * written unchanged by the accessors.
 */
package com.evralix.familysafe.model;

import java.io.Serializable;

public class FSDevicePower implements Serializable {
	private static final long serialVersionUID = -6228312683735436059L;
	private String FromUserId;
	private String Percent;

	public String getFromUserId() {
		return FromUserId;
	}

	public void setFromUserId(String fromUserId) {
		FromUserId = fromUserId;
	}

	public String getPercent() {
		return Percent;
	}

	public void setPercent(String Percent) {
		this.Percent = Percent;
	}

}
