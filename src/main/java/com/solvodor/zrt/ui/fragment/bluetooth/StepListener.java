/*
 * One callback with no arguments and no result; the implementing screen decides what the next step
 * shows.
 */
package com.solvodor.zrt.ui.fragment.bluetooth;

/**
 * Implemented by the wizard screens, whose steps call nextStep to move on to the following step.
 */
public interface StepListener {
	void nextStep();
}
