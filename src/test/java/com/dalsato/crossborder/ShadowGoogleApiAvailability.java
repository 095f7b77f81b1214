/*
 * Makes Robolectric's GoogleApiAvailability check return the static status field. Because status
 * is static, a value set in one test carries over, so SplashActivityTest sets it back before each
 * test.
 */
package com.dalsato.crossborder;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric has no Play services; this reports them as status says, present by default.
 */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {
    public static int status = ConnectionResult.SUCCESS;

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return status;
    }
}
