package com.app.elralio.copter;

import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The host's location manager as Android has it: GpsStatus listeners are refused only to apps that
 * target a later SDK than R (Robolectric's own shadow refuses them by the device's SDK alone).
 */
@Implements(LocationManager.class)
public class TargetSdkLocationManager extends ShadowLocationManager {
    /**
     * Kept per shadow, so it lives only as long as this location manager.
     */
    private final Set<GpsStatus.Listener> gpsStatusListeners = new HashSet<>();

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        // Above R (30), Robolectric's shadow decides, and it goes by the device's SDK.
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.R) {
            return super.addGpsStatusListener(listener);
        }
        // A Set refuses a duplicate with false; "|| true" still reports the listener as accepted,
        // as Android does.
        return gpsStatusListeners.add(listener) || true;
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        gpsStatusListeners.remove(listener);
    }
}
