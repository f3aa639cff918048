/*
 * Keeps one fused-location client for the app and decides which single location request is active
 * from two independent flags, one for steady position reports and one for precise fixes during GPS
 * rules. Each start or stop call changes one flag and asks again, so once the client is connected
 * the request follows both flags together. While the client is not connected, the flags are only
 * stored, and onConnected applies them. Every fix is saved to the default shared preferences, and
 * a fix is handed to the activity's game controller only while precise updates are on.
 */
package com.ralsaria.blauzahn;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class GooglePlayLocationController implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * A single instance per process, created on the first sharedInstance call and kept when the
     * activity is recreated; the tests set it back to null through reflection.
     */
    private static GooglePlayLocationController instance = null;
    final String TAG = "blauzahn";
    MainActivity activity;
    GoogleApiClient mGoogleApiClient;
    private boolean steadyUpdates = false;     // latest position for the reports to the server
    private boolean preciseUpdates = false;    // fixes for the GPS rules of the current state

    /**
     * The client is built on the application context, so it is not bound to any one activity; this
     * object receives its connection callbacks and, later, its fixes.
     */
    private GooglePlayLocationController(MainActivity a) {
        this.activity = a;
        mGoogleApiClient = new GoogleApiClient.Builder(a.getApplicationContext())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    /**
     * Creates the instance only once but points it at the given activity on every call, so saved
     * fixes and GPS events go to the activity that asked last.
     */
    public static GooglePlayLocationController sharedInstance(MainActivity a) {
        if (GooglePlayLocationController.instance == null) {
            GooglePlayLocationController.instance = new GooglePlayLocationController(a);
        }
        GooglePlayLocationController.instance.activity = a;
        return GooglePlayLocationController.instance;
    }

    public void startLocationUpdates(boolean steady) {
        // The other flag stays as it is. For example, starting precise while steady is on gives a
        // 2 s high-accuracy request, and stopping precise afterwards falls back to the 30 s
        // balanced one.
        if (steady) steadyUpdates = true; else preciseUpdates = true;
        requestLocationUpdates();
    }

    public void stopLocationUpdates(boolean steady) {
        if (steady) steadyUpdates = false; else preciseUpdates = false;
        requestLocationUpdates();
    }

    // Asks the client for what is wanted now; before the connection, onConnected asks for it.
    private void requestLocationUpdates() {
        if (!mGoogleApiClient.isConnected()) return;
        // Removing first leaves at most one request registered for this listener, so switching
        // modes replaces the old request instead of adding a second; when both flags are off, this
        // removal is the whole stop.
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        if (!steadyUpdates && !preciseUpdates) return;
        LocationRequest request = LocationRequest.create();
        // Precise wins when both flags are on, because a 2 s high-accuracy fix also serves the
        // steady reports.
        if (preciseUpdates) {
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(2000);
        } else {
            request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY).setInterval(30000);
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, request, this);
    }

    /**
     * A one-off read of the last known fix, saved without touching the game; it does nothing while
     * disconnected or when the client has no fix yet and returns null.
     */
    public void getLatestLocation() {
        if (!mGoogleApiClient.isConnected()) return;
        Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (location != null) saveLocation(location);
    }

    /**
     * The coordinates are narrowed to float, which keeps only about seven significant digits.
     * apply updates the in-memory preferences at once and writes to disk later.
     */
    private void saveLocation(Location location) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putFloat(Constants.latitudeKey, (float) location.getLatitude())
                .putFloat(Constants.longitudeKey, (float) location.getLongitude())
                .apply();
    }

    @Override
    public void onLocationChanged(Location location) {
        saveLocation(location);
        // Steady-only fixes are saved but never reach the game controller, so GPS rules are judged
        // only on precise fixes.
        if (preciseUpdates) {
            activity.gameController.handleGpsEvent(location);
        }
    }

    // A running story goes on in the background (it holds a wake lock), so the updates stay.
    public void onActivityStart(Activity a) {
    }

    public void onActivityStop(Activity a) {
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.v(TAG, "Location client connected");
        requestLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Only logged; nothing is requested again here, so updates resume only when onConnected
        // runs again.
        Log.v(TAG, "Location client suspended: " + cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Only logged; without a connection, start and stop keep changing the flags, but no
        // request is ever made.
        Log.v(TAG, "Location client failed to connect: " + result);
    }
}
