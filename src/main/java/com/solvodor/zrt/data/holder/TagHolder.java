/*
 * Holds one tag string in a public field that callers may read or reassign.
 */
package com.solvodor.zrt.data.holder;

public class TagHolder {
	public String tag;

	public TagHolder(String tag) {
		this.tag = tag;
	}

}
