/*
 * Keeps one shared location source that registers with the system for GPS updates and passes them
 * on to callbacks. A caller gets the instance and calls setContext, which lets getLocation fetch
 * the location service and register this tracker for updates. The caller then attaches map, speed
 * or status callbacks. Each fix is stored, and its latitude and longitude are cached so the
 * getters return the last coordinates. Removing a callback stops the updates only once the other
 * callbacks it checks are gone, and each removal first checks the fine-location permission.
 */
package com.melnovio.location.AntonKlimakov;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

public class GPSTracker implements LocationListener
{
    // singleton instance and context //
    private static GPSTracker mInstance = null;
    /**
     * Only the first context passed to setContext is kept; later calls go on using it.
     */
    private Context mContext = null;

    /**
     * Each slot holds at most one callback; a fix goes to the map one in preference to the speed
     * one, while the status one hears about provider changes.
     */
    private OnEventListener onSpeedLocationListener = null;
    private OnEventListener onMapLocationListener = null;
    private OnEventListener onStatusChangedListener = null;

    // location status flags
    boolean isGPSEnabled = false;
    /**
     * Set from each provider's state in getLocation, then kept current by onProviderEnabled and
     * onProviderDisabled.
     */
    boolean isNetworkEnabled = false;

    // location data
    Location location;
    /**
     * These stay 0 until a location is stored.
     */
    double latitude; // latitude
    double longitude; // longitude

    // location requests interval
    protected static long MIN_DISTANCE_CHANGE_FOR_UPDATES = 1;
    /**
     * Passed to requestLocationUpdates, so a GPS fix comes no sooner than 500 ms after the last
     * one and only after a move of at least 1 metre.
     */
    protected static long MIN_TIME_BW_UPDATES = 500; // in milliseconds

    // manager
    protected LocationManager locationManager;

    private GPSTracker() {
    }

    /**
     * Creates the single instance on the first call and returns the same one afterwards.
     */
    public static GPSTracker getInstance(){
        if(mInstance == null){
            mInstance = new GPSTracker();
        }
        return mInstance;
    }

    public void setContext(Context context) {
        if(mContext == null)
            mContext = context;
        // Runs on every call, so each call registers this tracker for updates again.
        getLocation();
    }

    /// map location listener ///
    public void setMapOnEventListener(OnEventListener onMapLocationListener) {
        // A map callback already in place is kept; deleteMapOnEventListener must clear it before
        // another can be set.
        if(this.onMapLocationListener == null)
            this.onMapLocationListener = onMapLocationListener;
    }

    public void deleteMapOnEventListener(){
        onMapLocationListener = null;
        // Updates keep running while a speed callback is set; the status callback is not checked
        // here.
        if(onSpeedLocationListener != null)
            return;
        if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            locationManager.removeUpdates(this);
        }
    }

    /// speed location listener ///
    public void setSpeedOnEventListener(OnEventListener onSpeedLocationListener) {
        // Unlike the map setter, this replaces any speed callback already set.
        this.onSpeedLocationListener = onSpeedLocationListener;
    }

    public void deleteSpeedOnEventListener(){
        onSpeedLocationListener = null;
        if(onMapLocationListener != null)
            return;
        if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
            locationManager.removeUpdates(this);
        }
    }

    /// status listener ///
    public void setOnStatusChangedListener(OnEventListener onStatusChangedListener) {
        this.onStatusChangedListener = onStatusChangedListener;
    }

    public void deleteOnStatusChangedListener(){
        onStatusChangedListener = null;
        // Updates stop only when neither location callback remains.
        if(onSpeedLocationListener != null || onMapLocationListener != null)
            return;
        if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            locationManager.removeUpdates(this);
        }
    }

    public void getLocation() {
        try {
            // Any exception in this block, such as one from a null context, is caught and ignored
            // below, so the earlier fields stay as they were.
            locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            // get GPS status //
            isGPSEnabled = locationManager .isProviderEnabled(LocationManager.GPS_PROVIDER);
            // get network status //
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // if location permission granted, request GPS updates //
            if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                // The starting location is the network provider's last fix, which may be null; GPS
                // fixes replace it as they arrive.
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            updateGPSCoordinates();
        }
        catch (Exception ignored) {
        }
    }

    public void updateGPSCoordinates() {
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
    }

    /// GPS getters ///
    public double getLatitude() {
        // Refreshes the cached value from the stored location, so the result is 0 until a location
        // exists.
        if (location != null)
            latitude = location.getLatitude();
        return latitude;
    }

    public double getLongitude() {
        if (location != null)
            longitude = location.getLongitude();
        return longitude;
    }

    public boolean getIsGPSEnabled() {
        return isGPSEnabled;
    }

    public void stopUsingGPS() {
        if (locationManager != null)
            if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                locationManager.removeUpdates(this);
            }
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
        updateGPSCoordinates();
        // Only one location callback hears each fix: the map one if set, otherwise the speed one.
        if(onMapLocationListener != null)
            onMapLocationListener.onEvent(location);
        else if(onSpeedLocationListener != null)
            onSpeedLocationListener.onEvent(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // The callback gets the last stored location, which may be null, and nothing about the new
        // status.
        if(onStatusChangedListener != null)
            onStatusChangedListener.onEvent(location);
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Only the GPS and network flags are tracked; any other provider only triggers the status
        // callback.
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            isGPSEnabled = true;
        }
        else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
            isNetworkEnabled = true;
        }
        if(onStatusChangedListener != null)
            onStatusChangedListener.onEvent(location);
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            isGPSEnabled = false;
        }
        else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
            isNetworkEnabled = false;
        }
        if(onStatusChangedListener != null)
            onStatusChangedListener.onEvent(location);
    }
}
