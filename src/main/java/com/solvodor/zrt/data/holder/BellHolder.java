/*
 * Wraps one CameraDevice, set in the constructor and read through getBell.
 */
package com.solvodor.zrt.data.holder;

import com.solvodor.lib.CameraDevice;

public class BellHolder {
	CameraDevice bell;
	public BellHolder(CameraDevice bell){
		this.bell=bell;
	}
	public CameraDevice getBell(){
		return bell;
	}
}
