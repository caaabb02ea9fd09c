/*
 * Shows a map that follows the device. onResume registers a listener on the GPSTracker singleton.
 * Each reported Location is converted to the chosen speed unit, displayed, mapped to a zoom level
 * and passed to updateGPSLocation, which redraws a heading marker and, while tracking is on,
 * animates the camera onto it. onPause unregisters that listener, so fixes only arrive between
 * resume and pause. The location path, the camera listener set up in onMapReady and the two
 * buttons share lastLocation, lastLatLng, both bearings, lastTilt and lastZoom.
 */
package com.melnovio.location.AntonKlimakov;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback {

    SharedPreferences prefs;
    GoogleMap map;
    /**
     * Heading of the last fix in degrees; kept unchanged while the tracker reports GPS disabled.
     */
    float bearingGPS = 0.0f;
    /**
     * Camera bearing in degrees, written by the camera listener and, while tracking, copied from
     * bearingGPS; the marker rotation is bearingGPS minus this value.
     */
    float bearingCamera = 0.0f;
    /**
     * True while the camera follows each fix; cleared by the camera listener, set again by
     * onClickMyLocation.
     */
    boolean tracking = true;
    float lastTilt = 5.0f;
    float lastZoom = 16.0f;
    Marker now;
    Location lastLocation;
    LatLng lastLatLng;
    TextView speedOnMap;
    /**
     * Whole number added to every displayed speed after unit conversion.
     */
    int speedCorrection;
    HUDRelativeLayout relativeLayoutMap;
    RelativeLayout relativeLayoutForMapSpeed;
    private FirebaseAnalytics mFirebaseAnalytics;
    SupportMapFragment mapFragment;
    String speedUnit;
    GPSTracker gpsTracker;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.MyMap);
        mapFragment.getMapAsync(this);
        speedOnMap = findViewById(R.id.speedOnMap);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        relativeLayoutMap = findViewById(R.id.relativeLayoutMap);
        relativeLayoutForMapSpeed = findViewById(R.id.relativeLayoutForMapSpeed);

        // The unit label chosen here is later compared against the same resource strings to pick
        // the conversion.
        if (prefs.getString("change_speed", "km").equals("km")) {
            speedUnit = getResources().getString(R.string.km_h);
        } else if (prefs.getString("change_speed", "mp").equals("mp")) {
            speedUnit = getResources().getString(R.string.mp_h);
        }

        // A value that is not a whole number, for example "2.5", falls back to no correction.
        try {
            speedCorrection = Integer.parseInt(prefs.getString("deltaCorrection", "0"));
        } catch (NumberFormatException e) {
            speedCorrection = 0;
        }
    }

    /**
     * Loads a banner ad and logs a select-content analytics event when the user opens it; the
     * other callbacks add nothing to the defaults.
     */
    private void showAd() {

        AdView myAdView = findViewById(R.id.adViewMap);
        AdRequest adRequest = new AdRequest.Builder().build();
        myAdView.loadAd(adRequest);

        myAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdOpened() {
                Bundle bundle=new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE,"Advert");
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID,"Opened maps advert");
                bundle.putString(FirebaseAnalytics.Param.CURRENCY,"Advert");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT,bundle);
            }
            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdLeftApplication() {

            }
        });
    }

    @Override
    public void onMapReady(final GoogleMap map) {
        if (map == null) {
            finish();
            return;
        }
        this.map = map;
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        showAd();

        // The built-in location layer stays off after the permission check; the position is shown
        // by the marker from drawMark instead.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(false);
        }

        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

                // Each camera change records the bearing and redraws the marker so its rotation
                // stays relative to the turned map, and keeps the tilt so the next tracking
                // animation reuses it.
                bearingCamera = cameraPosition.bearing;
                    if (lastLocation != null) {
                        drawMark();
                    }
                    lastTilt = cameraPosition.tilt;

                // Stop following the location once the camera was moved away from it
                if (tracking && lastLocation != null && distanceBetweenTwoLocations(cameraPosition.target, lastLatLng) > 0.001) {
                    // The distance is in degrees: offsets of 0.0008 in both latitude and longitude
                    // give about 0.00113, above 0.001, so tracking stops and the toast appears
                    // once.
                    tracking = false;
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.toastOnClickStopLocation), Toast.LENGTH_SHORT).show();

                }

            }
        });
    }
    /**
     * Straight-line distance in raw latitude/longitude degrees, not metres, so it only suits the
     * small threshold used by the camera listener.
     */
    private static double distanceBetweenTwoLocations(LatLng location1, LatLng location2) {
            return Math.sqrt((location1.latitude - location2.latitude) * (location1.latitude - location2.latitude) + (location1.longitude - location2.longitude) * (location1.longitude - location2.longitude));
    }
    /**
     * Run from onResume, so the listener is registered again after every pause.
     */
    private void init(){
        gpsTracker = GPSTracker.getInstance();
        gpsTracker.setContext(this);

        gpsTracker.setMapOnEventListener(
                new OnEventListener() {
                    @Override
                    public void onEvent(Location location) {

                        // m/s to km/h
                        float fSpeed = location.getSpeed() * 36 / 10;
                        // Picks the conversion by comparing speedUnit with the resource labels: 10
                        // m/s reads 36 in km/h, and the mph branch further divides by
                        // MainActivity.MPH.
                        if (speedUnit.equals(getResources().getString(R.string.km_h))) {

                            fSpeed = location.getSpeed() * 36 / 10;

                        } else if (speedUnit.equals(getResources().getString(R.string.mp_h))) {

                            fSpeed = location.getSpeed() * 36 / 10 / MainActivity.MPH;

                        }
                        // Correction is added after conversion and the value is truncated for
                        // display, so 36 km/h with a correction of 2 shows 38.
                        fSpeed = fSpeed + speedCorrection;
                        speedOnMap.setText("" + (int) fSpeed);

                        // Higher speeds select a lower zoom, showing a wider area: 38 falls below
                        // 50 and gives 16.5, while 120 gives 13.
                        if (fSpeed < 10) {
                            lastZoom = 19;
                        } else if (fSpeed < 30) {
                            lastZoom = 18;
                        } else if (fSpeed < 50) {
                            lastZoom = 16.5f;
                        } else if (fSpeed < 80) {
                            lastZoom = 15;
                        } else if (fSpeed < 110) {
                            lastZoom = 14;
                        } else
                            lastZoom = 13;


                        // If a fix arrives before onMapReady set map, drawMark ignores its own
                        // failure but the camera animation throws, and the exception is printed
                        // here.
                        try {
                            updateGPSLocation(location);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
    }
    /**
     * Removes the previous marker before adding one, so at most one heading marker exists. With
     * heading 90 and camera bearing 30 the icon is rotated by 60. A missing map or position is
     * ignored.
     */
    private void drawMark() {
        try {
            if (now != null)
                now.remove();
            now = map.addMarker(new MarkerOptions()
                    .position(lastLatLng)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_navigation_black_18dp))
                    .rotation(bearingGPS - bearingCamera)
            );
        }catch (NullPointerException e){
        }
    }
    /**
     * Also called by onClickMyLocation with the stored fix. Position and bearings are stored
     * before drawMark and the animation read them.
     */
    public void updateGPSLocation(Location location){
        lastLocation = location;
        if (gpsTracker.getIsGPSEnabled()) {
            bearingGPS = lastLocation.getBearing();
            // While following, the camera turns with the heading, which makes the marker rotation
            // zero.
            if (tracking) {
                bearingCamera = bearingGPS;
            }
        }
        lastLatLng = new LatLng(location.getLatitude(), location.getLongitude());

        drawMark();

        if (tracking) {
            // 2000 ms animation to the fix with the tilt from the last camera change, the
            // speed-based zoom and the current camera bearing.
            CameraPosition cameraPosition = CameraPosition.builder().target(lastLatLng).tilt(lastTilt).zoom(lastZoom).bearing(bearingCamera).build();
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000, null);
        }
    }
    @Override
    protected void onPause() {
        gpsTracker.deleteMapOnEventListener();
        super.onPause();
    }

    @Override
    protected void onResume() {
        init();
        super.onResume();
        if (prefs.getBoolean("screenCheck", false)) {
            relativeLayoutMap.setKeepScreenOn(true);
        } else if (prefs.getBoolean("screenCheck", true) == false) {
            relativeLayoutMap.setKeepScreenOn(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
     /**
      * Toggles the traffic layer; any exception, such as a map that is not ready yet, is ignored.
      */
     public void onClickTraffic(View v) {
        try {
            if (map.isTrafficEnabled()) {
                map.setTrafficEnabled(false);
            } else {
                map.setTrafficEnabled(true);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Re-enables following and replays the stored fix, moving the camera back at once instead of
     * waiting for the next fix; before any fix, only a waiting message is shown.
     */
    public void onClickMyLocation(View v) {
        try {
            if (lastLocation != null) {
                if(tracking==false){
                    tracking = true;
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.toastOnClickLocation), Toast.LENGTH_SHORT).show();
                }
                updateGPSLocation(lastLocation);
            } else {
               Toast.makeText(getApplicationContext(), getResources().getString(R.string.toastWaitingForLocation), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {

        }
    }
}
