package com.solvodor.zrt.data.holder;

/**
 * Empty class with no fields and a constructor that does nothing.
 */
public class Placeholder {
	public Placeholder() {

	}
}
