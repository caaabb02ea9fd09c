package com.melnovio.location.AntonKlimakov;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * Runs the app as a fresh process would start it: GPSTracker and MainActivity keep static state
 * that outlives one Robolectric test, so it is reset here, and fixes come through Robolectric's
 * location manager as the device would deliver them.
 */
public abstract class AppTestBase {
    static final String DEFAULT_SOUND = "android.resource://com.melnovio.location.AntonKlimakov/2131427328";

    Application app;
    SharedPreferences prefs;
    private int fixes;

    @Before
    public void resetProcess() {
        ReflectionHelpers.setStaticField(GPSTracker.class, "mInstance", null);
        MainActivity.mediaPlayer = null;
        MainActivity.soundWasChanged = true;
        MainActivity.mHUDMode = false;
        MainActivity.countMoreSpeed = 0;
        MainActivity.maxSpeedTrip = 0;
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        addSound(app, DEFAULT_SOUND);
    }

    /** Lets the media player open this sound, as the device's decoder would. */
    static void addSound(Context context, String uri) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(uri)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** One GPS fix a second later and a little further north, at the given speed in m/s. */
    void fix(float metresPerSecond) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(50 + ++fixes * 0.001);
        location.setLongitude(10);
        location.setSpeed(metresPerSecond);
        location.setBearing(90);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
