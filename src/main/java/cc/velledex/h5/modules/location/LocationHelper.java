/*
 * Wraps Android's LocationManager to answer location requests built from an options map, reporting
 * each fix to an OnEventP callback as a map from makeLocationMap. startLocation and stopLocation
 * share the static manager and listener. startLocation first tears down any earlier subscription
 * through destroyClient, and stopLocation removes it and then sends a null event.
 * getCurrentPosition uses a local manager and an anonymous listener, so destroyClient cannot
 * cancel it. isOpenGPS and isLocationEnabled only query provider state and register nothing.
 */
package cc.velledex.h5.modules.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import cc.velledex.h5.MyApp;
import cc.velledex.h5.common.OnEventP;

import java.util.HashMap;
import java.util.Map;

public class LocationHelper {
    private static final String TAG = "LocationHelper";
    /**
     * Written by startLocation and read by destroyClient; destroyClient does not null it, so it
     * still points at the last listener after updates are removed.
     */
    private static LocationListener mLocationListener = null;
    private static LocationManager mLocationManager = null;

    /**
     * Unregisters the current listener and drops the manager, so a second call in a row does
     * nothing.
     */
    public static void destroyClient() {
        if(mLocationManager != null) {
            if(mLocationListener != null) {
                mLocationManager.removeUpdates(mLocationListener);
            }

            mLocationManager = null;
        }
    }

    public static void startLocation(Context context, Map<String, Object> data, final OnEventP<Map<String, Object>> event) {
        // Runs before the new listener is built so that repeated startLocation calls never leave
        // two listeners registered.
        destroyClient();
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                event.onEvent(makeLocationMap(location));
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }

            @Override
            public void onProviderEnabled(String s) {

            }

            @Override
            public void onProviderDisabled(String s) {

            }
        };
        // The manager comes from MyApp's application context; the context parameter is not used.
        mLocationManager = (LocationManager) MyApp.getContext().getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // A missing or false enableHighAccuracy gives ACCURACY_LOW; a present but null value fails
        // on unboxing, and a non-Boolean value fails on the cast.
        if(data.containsKey("enableHighAccuracy") && (Boolean) data.get("enableHighAccuracy")) {
            criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
        } else{
            criteria.setHorizontalAccuracy(Criteria.ACCURACY_LOW);
        }

        criteria.setSpeedRequired(false);
        criteria.setCostAllowed(false);
        criteria.setBearingRequired(false);
        criteria.setAltitudeRequired(false);
        if(data.containsKey("timeout")) {
            Double.valueOf((Double) data.get("timeout"));
        }

        // Interval in milliseconds, default 5000; a supplied value must be a Double or the cast
        // throws.
        double interval = 5000d;
        if(data.containsKey("interval")) {
            interval = (Double) data.get("interval");
        }

        // Example: interval 3000.0 asks for updates every 3000 ms after moving at least 2 metres,
        // while 0 or a negative value asks for one fix only; callbacks arrive on the calling
        // thread's Looper.
        if (interval > 0) {
            mLocationManager.requestLocationUpdates((long)interval, 2.0f, criteria, mLocationListener, Looper.myLooper());
        } else {
            mLocationManager.requestSingleUpdate(criteria, mLocationListener, Looper.myLooper());
        }
    }

    public static void stopLocation(Context context, Map<String, Object> data, OnEventP<Map<String, Object>> event) {
        destroyClient();
        // The null event tells the caller that stopping is complete.
        event.onEvent(null);
    }

    /**
     * Takes one fix with the same accuracy rules as startLocation; the listener is never stored,
     * so stopLocation cannot cancel it.
     */
    public static void getCurrentPosition(Context context, Map<String, Object> data, final OnEventP<Map<String, Object>> event) {
        LocationManager locationManager = (LocationManager) MyApp.getContext().getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        if(data.containsKey("enableHighAccuracy") && (Boolean) data.get("enableHighAccuracy")) {
            criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
        } else{
            criteria.setHorizontalAccuracy(Criteria.ACCURACY_LOW);
        }

        criteria.setSpeedRequired(false);
        criteria.setCostAllowed(false);
        criteria.setBearingRequired(false);
        criteria.setAltitudeRequired(false);
        locationManager.requestSingleUpdate(criteria, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                event.onEvent(makeLocationMap(location));
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }

            @Override
            public void onProviderEnabled(String s) {

            }

            @Override
            public void onProviderDisabled(String s) {

            }
        }, Looper.myLooper());
    }

    /**
     * A null location gives an empty map, so callers can tell a real fix by the presence of
     * errorCode 0.
     */
    public static Map<String, Object> makeLocationMap(Location location) {
        Map<String, Object> map = new HashMap<>();
        if(location != null) {
            map.put("errorCode", 0);
            map.put("latitude", location.getLatitude());
            map.put("longitude", location.getLongitude());
            map.put("accuracy", location.getAccuracy());
            map.put("bearing", location.getBearing());
            map.put("altitude", location.getAltitude());
            map.put("speed", location.getSpeed());
            map.put("provider", location.getProvider());
        }

        return map;
    }

    /**
     * False when the location service is unavailable or the GPS provider is off.
     */
    public static boolean isOpenGPS(Context context) {
        LocationManager locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locManager != null && locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Same check as isOpenGPS, but for any named provider.
     */
    public static boolean isLocationEnabled(Context context, String provider) {
        LocationManager locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locManager != null && locManager.isProviderEnabled(provider);
    }

}
