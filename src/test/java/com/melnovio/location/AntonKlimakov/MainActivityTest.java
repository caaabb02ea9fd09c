/*
 * Drives MainActivity under Robolectric through launches, GPS fixes, clicks, menu items and
 * dialogs. After each step it checks the views, preferences, notification, alarm player and
 * started intents. AppTestBase resets the static state before every test, and each fix call
 * advances the clock one second and moves 0.001 degrees north. A setting is changed by writing the
 * preference and then pausing and resuming the controller, which makes the activity apply it.
 * Prompts the activity posts with a delay need the main looper advanced past that delay before
 * they can be inspected.
 */
package com.melnovio.location.AntonKlimakov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    /**
     * The cast throws ClassCastException if the layout background is anything but a ColorDrawable.
     */
    private static int background(MainActivity activity) {
        return ((ColorDrawable) activity.findViewById(R.id.relativeLayout).getBackground()).getColor();
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Advances the main looper's clock so that delayed work runs, such as the prompts the tests
     * below wait 1300 ms for.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Only valid when the newest dialog is an AlertDialog; if none was shown this returns null and
     * the later getButton call throws.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idling after the click lets whatever the button posted, such as a second dialog or a started
     * activity, run before the test looks for it.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Uses no saved preferences, so the readings are the defaults. Notification id 1 must match
     * the id MainActivity posts under.
     */
    @Test
    public void launchShowsNightScreenAndPostsNotificationThatReopensIt() throws Exception {
        MainActivity activity = launch().get();

        assertEquals("Upper limit:", text(activity, R.id.textMaxSpeed));
        assertEquals("60 km/h", text(activity, R.id.textMaxSpeedKm_MPH));
        assertEquals("Town", text(activity, R.id.Button01));
        assertEquals("Highway", text(activity, R.id.Button04));
        assertEquals("GPS: on", text(activity, R.id.tvEnabledGPS));
        assertNotNull(activity.findViewById(R.id.adView));
        assertEquals(Color.BLACK, background(activity));
        assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.tvSpeedGPS)).getCurrentTextColor());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(1);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Sending the PendingIntent records the start on the application shadow, where
        // getNextStartedActivity finds it.
        notification.contentIntent.send();
        Intent reopened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), reopened.getComponent().getClassName());
    }

    @Test
    public void gpsFixShowsSpeedInKmhOrMphWithCorrectionAndOtherProvidersOnlyTheLabel() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();

        // 20 m/s times 3.6 is 72 km/h, shown in both the normal and the full-screen readout.
        fix(20);
        assertEquals("72", text(activity, R.id.tvSpeedGPS));
        assertEquals("72", text(activity, R.id.tvSpeedGPSFullScreen));

        Location network = new Location(LocationManager.NETWORK_PROVIDER);
        network.setSpeed(30);
        // Marking GPS as disabled and feeding a network fix checks that a fix from another
        // provider changes only the GPS label; its 30 m/s (108 km/h) must not replace 72.
        activity.gpsTracker.isGPSEnabled = false;
        activity.gpsTracker.onLocationChanged(network);
        assertEquals("72", text(activity, R.id.tvSpeedGPS));
        assertEquals("GPS: off", text(activity, R.id.tvEnabledGPS));

        prefs.edit().putString("change_speed", "mp").putString("deltaCorrection", "-3").apply();
        controller.pause().resume();
        // The reading drops the fraction: 41.7 shows as 41, not 42.
        fix(20);
        // 72 km/h is 44.7 mph, less 3
        assertEquals("41", text(activity, R.id.tvSpeedGPS));
    }

    @Test
    public void breakingTheUpperLimitCountsOnceAndLoopsTheAlarmUntilBackInside() {
        MainActivity activity = launch().get();
        // Ties the numeric resource id inside DEFAULT_SOUND to the entry name this test expects,
        // so a changed id fails here before the data-source check below.
        assertEquals("shot", app.getResources().getResourceEntryName(2131427328));

        // Both fixes are above the default 60 km/h limit (72 and 90 km/h), yet the counter rises
        // only once, when the breach begins.
        fix(20);
        fix(25);
        assertEquals(1, MainActivity.countMoreSpeed);
        assertTrue(MainActivity.mediaPlayer.isPlaying());
        assertTrue(MainActivity.mediaPlayer.isLooping());
        assertEquals(DataSource.toDataSource(app, Uri.parse(DEFAULT_SOUND)),
                shadowOf(MainActivity.mediaPlayer).getDataSource());

        // 10 m/s is 36 km/h, back inside the limit, which stops the alarm and restores the night
        // background.
        fix(10);
        assertFalse(MainActivity.mediaPlayer.isPlaying());
        assertEquals(Color.BLACK, background(activity));

        // A new breach after returning inside the limit counts again, giving 2.
        fix(20);
        assertEquals(2, MainActivity.countMoreSpeed);
    }

    @Test
    public void lowerLimitControlsShowOnlyWhenEnabledAndItsBreachSoundsTheAlarm() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonPlusMin).getVisibility());

        prefs.edit().putBoolean("minLimitCheck", true).apply();
        controller.pause().resume();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonPlusMin).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textMinSpeedKm_MPH).getVisibility());

        // With the 5 km/h step seen in the upper-limit test, two plus presses and one minus press
        // leave 5 km/h, so the lower limit starts at 0.
        click(activity, R.id.buttonPlusMin);
        click(activity, R.id.buttonPlusMin);
        click(activity, R.id.buttonMinusMin);
        assertEquals("5 km/h", text(activity, R.id.textMinSpeedKm_MPH));

        // 1 m/s is 3.6 km/h, under the 5 km/h lower limit. It adds to the same counter as
        // upper-limit breaches and starts the alarm.
        fix(1);
        assertEquals(1, MainActivity.countMoreSpeed);
        assertTrue(MainActivity.mediaPlayer.isPlaying());
    }

    @Test
    public void backgroundTakesTheNightOrDayShadeForTheExcess() {
        // backgroundCheck is set before launch so the first creation already tints the background
        // by the excess over the limit.
        prefs.edit().putBoolean("backgroundCheck", true).apply();
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();

        // 77 km/h, 17 over the limit
        fix(21.39f);
        assertEquals(Color.rgb(120, 0, 0), background(activity));

        prefs.edit().putString("fon", "day").apply();
        controller.pause().resume();
        // The day theme changes the idle background to white and the speed text to the primary
        // colour before any new fix arrives.
        assertEquals(Color.WHITE, background(activity));
        assertEquals(app.getResources().getColor(R.color.primaryColor),
                ((TextView) activity.findViewById(R.id.tvSpeedGPS)).getCurrentTextColor());
        fix(21.39f);
        assertEquals(Color.rgb(255, 160, 160), background(activity));
    }

    @Test
    public void plusAndMinusMoveTheUpperLimitByDeltaButNotBelowZero() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();

        // The default step is 5 km/h: 60 becomes 65, and then two minus presses give 55.
        click(activity, R.id.buttonPlus);
        assertEquals("65 km/h", text(activity, R.id.textMaxSpeedKm_MPH));
        click(activity, R.id.buttonMinus);
        click(activity, R.id.buttonMinus);
        assertEquals("55 km/h", text(activity, R.id.textMaxSpeedKm_MPH));

        // With a step of 100, one minus from 55 would give -45, which the activity holds at 0.
        prefs.edit().putString("delta", "100").apply();
        controller.pause().resume();
        click(activity, R.id.buttonMinus);
        assertEquals("0 km/h", text(activity, R.id.textMaxSpeedKm_MPH));
    }

    @Test
    public void presetButtonsTakeLabelsAndLimitsFromSettingsWithFallbacks() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();

        int[] buttons = {R.id.Button01, R.id.Button02, R.id.Button03, R.id.Button04};
        String[] limits = {"40 km/h", "60 km/h", "90 km/h", "110 km/h"};
        for (int i = 0; i < buttons.length; i++) {
            click(activity, buttons[i]);
            assertEquals(limits[i], text(activity, R.id.textMaxSpeedKm_MPH));
        }

        // A non-numeric preset such as "fast" does not fail; the limit falls back to 20 km/h while
        // the bt2 label is used as it is.
        prefs.edit().putString("bt2", "School").putString("numberButton2", "fast").apply();
        controller.pause().resume();
        assertEquals("School", text(activity, R.id.Button02));
        click(activity, R.id.Button02);
        assertEquals("20 km/h", text(activity, R.id.textMaxSpeedKm_MPH));
    }

    @Test
    public void fullScreenShowsOnlyTheLargeReadoutAndAgainBringsTheControlsBack() {
        MainActivity activity = launch().get();

        // The same menu item switches full screen on and off.
        shadowOf(activity).clickMenuItem(R.id.full_screen);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvSpeedGPSFullScreen).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tvSpeedGPS).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonPlus).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.Button01).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.full_screen);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tvSpeedGPSFullScreen).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvSpeedGPS).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonPlus).getVisibility());
        // the lower limit is off, so its controls stay hidden
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonPlusMin).getVisibility());
    }

    @Test
    public void headUpMirrorFlipsTouches() {
        // mirror is set before launch; the launch then sets the static mHUDMode.
        prefs.edit().putBoolean("mirror", true).apply();
        MainActivity activity = launch().get();
        assertTrue(MainActivity.mHUDMode);

        View layout = activity.findViewById(R.id.relativeLayout);
        View plus = activity.findViewById(R.id.buttonPlus);
        // The touch targets the plus button's centre reflected across the layout height. For a
        // layout 800 px tall and a button centred at y 700, the touch lands at y 100, yet in HUD
        // mode it still reaches plus and raises the limit from 60 to 65.
        float x = plus.getLeft() + plus.getWidth() / 2f;
        float y = layout.getHeight() - (plus.getTop() + plus.getHeight() / 2f);
        long now = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("65 km/h", text(activity, R.id.textMaxSpeedKm_MPH));
    }

    @Test
    public void rateDialogYesLeadsToTheStorePageAndNoToAnEmailChooser() {
        MainActivity activity = launch().get();

        shadowOf(activity).clickMenuItem(R.id.rate_settings);
        AlertDialog first = latestDialog();
        // Yes on the first dialog opens a second dialog rather than the store. Yes on the second
        // dialog opens the store page and marks the app as rated.
        press(first, AlertDialog.BUTTON_POSITIVE);
        AlertDialog second = latestDialog();
        assertNotSame(first, second);
        press(second, AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.melnovio.location.AntonKlimakov", store.getDataString());
        assertTrue(prefs.getBoolean("wasRated", false));

        // Clearing wasRated lets the menu show the dialog again. No on the first dialog opens an
        // email chooser, still marks the app as rated, and logs an analytics event naming the
        // reason.
        prefs.edit().putBoolean("wasRated", false).apply();
        shadowOf(activity).clickMenuItem(R.id.rate_settings);
        press(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("message/rfc822", email.getType());
        assertTrue(prefs.getBoolean("wasRated", false));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.contains("item_id=Do not like the app")));
    }

    @Test
    public void rateDialogOpensByItselfOnTheFifteenthLaunchOnly() {
        // With this key at 14, the first launch shows no dialog at all. The launch after it shows
        // the rate dialog on its own and sets wasRated.
        prefs.edit().putInt("numberStart-v2.9.1", 14).apply();
        launch();
        assertNull(ShadowDialog.getLatestDialog());

        launch();
        assertTrue(latestDialog().isShowing());
        assertTrue(prefs.getBoolean("wasRated", false));
    }

    @Test
    public void moreAppsOpensTheDeveloperPage() {
        MainActivity activity = launch().get();
        shadowOf(activity).clickMenuItem(R.id.more_apps);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.google.com/store/apps/developer?id=Example+Developer", intent.getDataString());
    }

    @Test
    public void exitSavesDropsListenersReleasesSoundAndClearsNotifications() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        // One fix at 72 km/h gives a trip maximum to save and starts the alarm, so exit has a
        // player to release.
        fix(20);

        shadowOf(activity).clickMenuItem(R.id.exit);
        assertTrue(activity.isFinishing());
        // After the controller runs through destroy, the player, the location listeners and the
        // notifications are gone, and the 72 km/h maximum is saved.
        controller.pause().stop().destroy();
        assertNull(MainActivity.mediaPlayer);
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals(72, prefs.getInt("savedMaxSpeedSum", 0));
    }

    @Test
    public void backLeavesOnlyWhenPressedTwiceWithinTwoSeconds() {
        MainActivity activity = launch().get();
        fix(20);

        // The first press only shows a toast. 2100 ms is past the two-second window, so the next
        // press counts as a first press again and the activity stays open with its player.
        activity.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        idleFor(2100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertNotNull(MainActivity.mediaPlayer);

        // An immediate third press falls inside the window and finishes the activity. It saves the
        // maximum and releases the player and listeners without driving the controller further.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(72, prefs.getInt("savedMaxSpeedSum", 0));
        assertNull(MainActivity.mediaPlayer);
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void deniedPermissionIsAskedForThenExplainedWithTheAppSettings() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        // The permission request is posted with a delay, so the looper is advanced 1300 ms before
        // the check.
        idleFor(1300);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Once a rationale is due, the next resume shows an explanation dialog instead; its
        // positive button opens this app's page in system settings.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        controller.pause().resume();
        idleFor(1300);
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.melnovio.location.AntonKlimakov", settings.getDataString());
    }

    @Test
    public void gpsOffPromptsForTheLocationSettingsAndTheLabelFollowsTheProvider() {
        // With the GPS provider off at launch, the label reads off and, after the delay, a dialog
        // offers the location settings.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = launch().get();
        assertEquals("GPS: off", text(activity, R.id.tvEnabledGPS));
        idleFor(1300);
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Re-enabling the provider updates the label without a new fix or a resume.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GPS: on", text(activity, R.id.tvEnabledGPS));
    }

    @Test
    public void keepScreenOnFollowsTheSetting() {
        // Keep-screen-on is set on the layout view and follows screenCheck on each resume.
        prefs.edit().putBoolean("screenCheck", true).apply();
        ActivityController<MainActivity> controller = launch();
        View layout = controller.get().findViewById(R.id.relativeLayout);
        assertTrue(layout.getKeepScreenOn());

        prefs.edit().putBoolean("screenCheck", false).apply();
        controller.pause().resume();
        assertFalse(layout.getKeepScreenOn());
    }
}
