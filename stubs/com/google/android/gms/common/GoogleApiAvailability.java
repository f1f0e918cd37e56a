// Stand-in for Google Play services: acts like a phone without them.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Unlike the real service, this stub always reports Play services missing and calls no error
 * user-resolvable, so apps never get a repair prompt.
 */
public class GoogleApiAvailability {
    public static GoogleApiAvailability getInstance() { return new GoogleApiAvailability(); }
    public int isGooglePlayServicesAvailable(Context c) { return ConnectionResult.SERVICE_MISSING; }
    public boolean isUserResolvableError(int errorCode) { return false; }

    public Dialog getErrorDialog(Activity a, int errorCode, int requestCode,
            DialogInterface.OnCancelListener l) {
        return new AlertDialog.Builder(a).setMessage(getErrorString(errorCode))
                .setOnCancelListener(l).create();
    }

    public String getErrorString(int errorCode) {
        return errorCode == 0 ? "SUCCESS" : errorCode == 1 ? "SERVICE_MISSING" : "UNKNOWN_ERROR_CODE";
    }
}
