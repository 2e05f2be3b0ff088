/*
 * Receives a decoded video frame as a Bitmap together with its width and height.
 */
package com.solvodor.lib.media;

import android.graphics.Bitmap;

public interface BitmapCallback {
	
	public void onFrameDecoded(Bitmap bmp, int width, int height);
	
}
