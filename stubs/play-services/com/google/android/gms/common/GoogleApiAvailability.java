/*
 * Stand-in for Google Play services' availability check (not the real library): this build has no
 * Play services, so the check answers as a phone with working Play services does, and there is no
 * resolution dialog to show.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() { return INSTANCE; }

    public int isGooglePlayServicesAvailable(Context context) { return ConnectionResult.SUCCESS; }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) { return null; }
}
