package es.alrario.clases.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import es.alrario.clases.main.FinderActivity;

/**
 * Gets one location fix and hands it to a LocationResult on the main looper, always after
 * getLocation has returned.
 */
public class MyLocation {
    private Context context;
    private LocationManager locationManager;
    private LocationResult locationResult;
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The fix comes from whichever enabled provider answers first; the other one is then dropped.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            locationManager.removeUpdates(this);
            locationResult.gotLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onProviderDisabled(String provider) {}
    };

    public MyLocation() {}

    public MyLocation(Context context) {
        this.context = context;
    }

    /**
     * Asks for a fix.
     *
     * @param context
     * @param result  receives the fix later on the main looper
     * @return false when no provider can be used: no callback will come
     */
    public boolean getLocation(Context context, LocationResult result) {
        this.context = context;
        locationResult = result;

        boolean fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!fine && !coarse) {
            // The activity restarts location itself when the user grants it.
            if (context instanceof FinderActivity) {
                ((FinderActivity) context).requestLocation();
            }
            return false;
        }

        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        // GPS needs the fine permission; the network provider works with either.
        boolean gpsEnabled = fine && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!gpsEnabled && !networkEnabled) {
            return false;
        }

        // A known fix is delivered at once (posted); otherwise the providers are asked for a new one.
        Location gpsLocation = gpsEnabled ? locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
        Location networkLocation = networkEnabled ? locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) : null;
        final Location lastLocation = (gpsLocation != null && (networkLocation == null || gpsLocation.getTime() >= networkLocation.getTime()))
                ? gpsLocation : networkLocation;
        if (lastLocation != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    locationResult.gotLocation(lastLocation);
                }
            });
            return true;
        }

        if (gpsEnabled) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
        }
        if (networkEnabled) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
        }
        return true;
    }

    public abstract static class LocationResult {
        public abstract void gotLocation(Location location);
    }
}
