/*
 * Pairs an enabled flag with a message string; the constructor sets both, replacing the false
 * default.
 */
package com.solvodor.zrt.data.holder;

public class StatusHolder {
	boolean enabled = false;
	String message;

	public StatusHolder(boolean enabled, String message) {
		this.enabled = enabled;
		this.message = message;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getMessage() {
		return message;
	}

}
