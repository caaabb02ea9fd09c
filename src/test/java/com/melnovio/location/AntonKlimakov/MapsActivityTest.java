/*
 * Opens the map screen from the speed screen's menu with miles, a +2 correction and keep-screen-on
 * set, then feeds fixes. It checks the speed readout, the camera that follows the fixes and the
 * traffic toggle. It also checks that moving the camera away stops following until the location
 * button is pressed. The speed screen is paused while the map is in front, then resumed to check
 * it still shows fixes.
 */
package com.melnovio.location.AntonKlimakov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest extends AppTestBase {

    @Test
    public void mapFollowsFixesTogglesTrafficAndStopsFollowingWhenMovedAway() {
        prefs.edit().putString("change_speed", "mp").putString("deltaCorrection", "2")
                .putBoolean("screenCheck", true).apply();
        ActivityController<MainActivity> main = launch();
        shadowOf(main.get()).clickMenuItem(R.id.map);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        ActivityController<MapsActivity> maps = Robolectric.buildActivity(MapsActivity.class, intent).setup();
        MapsActivity activity = maps.get();
        assertTrue(activity.findViewById(R.id.relativeLayoutMap).getKeepScreenOn());

        activity.findViewById(R.id.buttonMyLocation).performClick();
        // Before any fix the location button can only report that it is waiting.
        assertEquals("Waiting for your location", ShadowToast.getTextOfLatestToast());

        // 72 km/h is 44.7 mph, plus 2
        fix(20);
        assertEquals("46", text(activity, R.id.speedOnMap));
        // Following centres the camera on the fix at zoom 16.5 with the fix's bearing of 90, so
        // the marker needs no rotation.
        CameraPosition camera = activity.map.getCameraPosition();
        assertEquals(50.001, camera.target.latitude, 1e-9);
        assertEquals(16.5f, camera.zoom, 0);
        assertEquals(90, camera.bearing, 0);
        assertEquals(50.001, activity.now.getPosition().latitude, 1e-9);
        assertEquals(0, activity.now.getRotation(), 0);

        activity.findViewById(R.id.buttonTraffic).performClick();
        assertTrue(activity.map.isTrafficEnabled());
        activity.findViewById(R.id.buttonTraffic).performClick();
        assertFalse(activity.map.isTrafficEnabled());

        activity.map.animateCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition(new LatLng(51, 11), 15, 0, 30)), 1000, null);
        assertEquals("The map stopped following your location", ShadowToast.getTextOfLatestToast());
        // The marker rotation now matches the fix bearing less the camera bearing: 90 less 30
        // gives 60.
        assertEquals(60, activity.now.getRotation(), 0);
        // While not following, a new fix leaves the camera at latitude 51.
        fix(5);
        assertEquals(51, activity.map.getCameraPosition().target.latitude, 0);

        // Pressing the button again resumes following and jumps to the latest fix, the second one,
        // at 50.002.
        activity.findViewById(R.id.buttonMyLocation).performClick();
        assertEquals("The map follows your location", ShadowToast.getTextOfLatestToast());
        assertEquals(50.002, activity.map.getCameraPosition().target.latitude, 1e-9);

        maps.pause();
        main.resume();
        fix(20);
        assertEquals("46", text(main.get(), R.id.tvSpeedGPS));
    }
}
