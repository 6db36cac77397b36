package com.app.elralio.copter.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.List;

/**
 * The phone's own position: the last known fix, kept up to date while the listener is
 * registered. One instance for the whole app.
 */
public class LocationUtils {
    /**
     * Smallest time in milliseconds and distance in meters between updates, passed to
     * requestLocationUpdates.
     */
    private static final long MIN_TIME = 2000;
    private static final float MIN_DISTANCE = 10;

    private static LocationUtils instance;

    private LocationManager locationManager;
    private Location location;
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location newLocation) {
            // Each update replaces the fix that the next showLocation call returns.
            location = newLocation;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private LocationUtils(Context context) {
        // The application context keeps the singleton from holding an Activity alive.
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Synchronized so two threads cannot create two instances. Only the first caller's context is
     * used.
     */
    public static synchronized LocationUtils getInstance(Context context) {
        if (instance == null) {
            instance = new LocationUtils(context);
        }
        return instance;
    }

    /**
     * Returns the last known position of the best enabled provider (GPS before network), or null
     * when there is none yet, and registers for updates from that provider. Must be called on a
     * thread with a Looper.
     */
    public Location showLocation() {
        if (locationManager == null) {
            return null;
        }
        List<String> providers = locationManager.getProviders(true);
        String provider;
        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        } else {
            // With neither provider enabled, nothing is registered and the previous fix, possibly
            // null, is returned.
            return location;
        }
        Location lastKnown = locationManager.getLastKnownLocation(provider);
        // A null last-known fix keeps the earlier stored one.
        if (lastKnown != null) {
            location = lastKnown;
        }
        // Updates keep arriving until removeLocationUpdatesListener is called.
        locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, locationListener);
        return location;
    }

    public void removeLocationUpdatesListener() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }
}
