/*
 * Stand-in for Google Play services' availability check (play-services-base), written for this
 * project from its call sites.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * 0 (success) when the package com.google.android.gms is installed, else 1 (service missing),
     * the codes the SDK uses for these two cases.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        try {
            // This checks only that the package is present; the SDK can also return 2 (update
            // required) or 3 (disabled).
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }
}
