package com.solvodor.zrt.ui.fragment.bluetooth;

/**
 * Implemented by screens that set up their own status bar.
 */
public interface Refreshable {
	void setupStatusBar();
}
