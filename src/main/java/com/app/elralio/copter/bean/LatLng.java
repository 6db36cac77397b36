/*
 * A latitude and longitude pair of doubles that can write itself as JSON under one preference key,
 * and a static reader that rebuilds the last pair written. Equality compares both coordinates
 * exactly.
 */
package com.app.elralio.copter.bean;

import com.app.elralio.copter.utils.GsonUtil;
import com.app.elralio.copter.utils.PreferenceUtil;
import com.app.elralio.copter.utils.StringUtil;
import com.google.gson.JsonSyntaxException;
import com.lidroid.xutils.util.LogUtils;

/**
 * 起飞点，landing点
 */
public class LatLng {
    /**
     * One fixed key, so each cacheTakeoffLocation call replaces whatever pair was stored before.
     */
    private static final String CACHE_KEY = "LatLng_cache_key";

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public LatLng() {
    }

    public double latitude;
    public double longitude;

    @Override
    public String toString() {
        return "LatLng{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LatLng latLng = (LatLng) o;

        // Uses == on doubles: 0.0 and -0.0 count as equal, and a NaN coordinate never equals
        // itself, so a pair holding NaN equals only the very same object.
        return latitude == latLng.latitude && longitude == latLng.longitude;

    }

    public static LatLng getTakeoffLocation() {
        // Returns null when nothing is stored or the stored text fails to parse; the parse error
        // is only logged.
        LatLng takeoffLocation = null;
        String json = PreferenceUtil.getString(CACHE_KEY);
        if (!StringUtil.isBlank(json)) {
            try {
                takeoffLocation = GsonUtil.getGson().fromJson(json, LatLng.class);
            } catch (JsonSyntaxException e) {
                LogUtils.e(e.getMessage());
            }
        }
        return takeoffLocation;
    }

    public void cacheTakeoffLocation() {
        String json = GsonUtil.getGson().toJson(this);
        PreferenceUtil.putString(CACHE_KEY, json);
    }
}
