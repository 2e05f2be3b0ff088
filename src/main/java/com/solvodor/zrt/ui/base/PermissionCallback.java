/*
 * Receives the outcome of BaseActivity.requestPermissionsWithCallback for one request code.
 */
package com.solvodor.zrt.ui.base;

public interface PermissionCallback {

    void onPermissionGranted(int requestCode, String[] permissions);

    void onPermissionDenied(int requestCode, String[] permissions);
}
