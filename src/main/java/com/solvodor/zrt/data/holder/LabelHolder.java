/*
 * Holds one label string, set in the constructor and read through getLabel.
 */
package com.solvodor.zrt.data.holder;

public class LabelHolder {
	String label;
	public LabelHolder(String label){
		this.label=label;
	}
	public String getLabel(){
		return label;
	}
}
