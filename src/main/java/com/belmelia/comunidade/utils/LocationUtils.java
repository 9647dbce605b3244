package com.belmelia.comunidade.utils;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.belmelia.comunidade.application.App;

/**
 * Location updates for a LocationListener, from GPS when it is on, else from the network.
 * Without the location permission nothing is requested.
 */
public class LocationUtils {

    public static void startLocationSingleUpdate(Context context, LocationListener listener) {
        LocationManager manager = getManager(context);
        try {
            manager.requestSingleUpdate(getProvider(manager), listener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public static void startLocationUpdates(Context context, LocationListener listener) {
        LocationManager manager = getManager(context);
        try {
            manager.requestLocationUpdates(getProvider(manager), 1000, 0, listener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public static void stopLocationUpdates(Context context, LocationListener listener) {
        getManager(context).removeUpdates(listener);
    }

    /**
     * Whether any location provider is on.
     */
    public static boolean isLocationActive() {
        LocationManager manager = getManager(App.getAppContext());
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static boolean isGPSProviderActive(Context context) {
        return getManager(context).isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private static String getProvider(LocationManager manager) {
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }

    private static LocationManager getManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
