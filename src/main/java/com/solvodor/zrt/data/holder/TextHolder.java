/*
 * Holds one text string, set in the constructor and read through getText.
 */
package com.solvodor.zrt.data.holder;

public class TextHolder {
	String text;
	public TextHolder(String text){
		this.text=text;
	}
	public String getText(){
		return text;
	}
}
