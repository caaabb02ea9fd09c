/*
 * Opens SettingsActivity from the speed screen's menu and changes preferences the way its dialogs
 * would. It then resumes the paused speed screen to check that labels, limits, colours, the alarm
 * sound and the unit follow. The speed screen controller is kept in a field, so a test can pause
 * it before each further change and resume it to see the effect. Colours go through the real
 * ColorPickerDialog: the test moves one bar and presses OK.
 */
package com.melnovio.location.AntonKlimakov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melnovio.location.AntonKlimakov.color.picker.ColorPickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends AppTestBase {

    /**
     * Set by openSettings; returnToSpeedScreen and speedScreenBackground dereference it, so they
     * must run only after openSettings.
     */
    private ActivityController<MainActivity> main;

    /**
     * The speed screen is paused before the settings screen is built, so the later resume is what
     * makes it read the new settings.
     */
    private SettingsActivity openSettings() {
        main = launch();
        shadowOf(main.get()).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /** What the preference's dialog does when the user confirms a new value. */
    private static void edit(SettingsActivity settings, String key, String value) {
        // findPreference returns null for an unknown key, and the next line then throws.
        Preference preference = settings.findPreference(key);
        Preference.OnPreferenceChangeListener listener = preference.getOnPreferenceChangeListener();
        // Runs the change listener first and stores the value only if the listener accepts it. Any
        // preference that is not a ListPreference is cast to EditTextPreference, which throws for
        // other kinds.
        if (listener == null || listener.onPreferenceChange(preference, value)) {
            if (preference instanceof ListPreference) {
                ((ListPreference) preference).setValue(value);
            } else {
                ((EditTextPreference) preference).setText(value);
            }
        }
    }

    private static void click(SettingsActivity settings, String key) {
        settings.findPreference(key).performClick(settings.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Walks the view tree depth-first in child order, so the bars come out in the order the dialog
     * added them: red, green, blue.
     */
    private static void collectSeekBars(View view, List<SeekBar> bars) {
        if (view instanceof SeekBar) {
            bars.add((SeekBar) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectSeekBars(((ViewGroup) view).getChildAt(i), bars);
            }
        }
    }

    /** Sets one of the picker's red, green and blue bars, then confirms. */
    private static void pick(int bar, int value) {
        ColorPickerDialog dialog = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        List<SeekBar> bars = new ArrayList<>();
        collectSeekBars(dialog.getWindow().getDecorView(), bars);
        assertEquals(3, bars.size());
        // setProgress fires the dialog's bar listener, which replaces that colour channel before
        // OK reports the colour.
        bars.get(bar).setProgress(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    private void returnToSpeedScreen() {
        main.resume();
    }

    private int speedScreenBackground() {
        return ((ColorDrawable) main.get().findViewById(R.id.relativeLayout).getBackground()).getColor();
    }

    @Test
    public void settingsOpenWithEveryEntryAndPresetTitlesFollowEdits() {
        SettingsActivity settings = openSettings();
        for (String key : new String[]{"change_speed", "fon", "mirror", "minLimitCheck", "screenCheck",
                "backgroundCheck", "exitCheck", "delta", "deltaCorrection", "bt1", "numberButton1",
                "bt4", "numberButton4", "pickTextColor", "pickBackgroundColor", "pickSong",
                "defaultSong", "defaultColors"}) {
            assertNotNull(key, settings.findPreference(key));
        }
        // Preset titles join label and limit, with the defaults Town 40 and Highway 110.
        assertEquals("Town: 40", settings.findPreference("First").getTitle().toString());
        assertEquals("Highway: 110", settings.findPreference("Fourth").getTitle().toString());

        // Each edit passes through the change listener, which rewrites the title at once and keeps
        // the part that was not edited.
        edit(settings, "bt1", "School");
        assertEquals("School: 40", settings.findPreference("First").getTitle().toString());
        edit(settings, "numberButton1", "30");
        assertEquals("School: 30", settings.findPreference("First").getTitle().toString());

        returnToSpeedScreen();
        assertEquals("School", text(main.get(), R.id.Button01));
        main.get().findViewById(R.id.Button01).performClick();
        assertEquals("30 km/h", text(main.get(), R.id.textMaxSpeedKm_MPH));
    }

    @Test
    public void pickedColoursAreKeptPerThemeAndShownOnReturnUntilTheDefaultsComeBack() {
        SettingsActivity settings = openSettings();
        click(settings, "pickTextColor");
        // Bar 0 is red. Clearing red from the default night text colour white, 0xFFFFFFFF, leaves
        // 0xFF00FFFF, which is cyan, stored under the night key.
        pick(0, 0);
        assertEquals(Color.CYAN, prefs.getInt("savedNightTextColor", 0));
        returnToSpeedScreen();
        assertEquals(Color.CYAN, ((TextView) main.get().findViewById(R.id.tvSpeedGPS)).getCurrentTextColor());

        main.pause();
        // Under the day theme the background picker starts from white; clearing green (bar 1)
        // gives magenta, stored under the day key.
        edit(settings, "fon", "day");
        click(settings, "pickBackgroundColor");
        pick(1, 0);
        assertEquals(Color.MAGENTA, prefs.getInt("savedDayBackgroundColor", 0));
        returnToSpeedScreen();
        assertEquals(Color.MAGENTA, speedScreenBackground());

        main.pause();
        // Restoring the defaults under the day theme reports the day colours and brings back the
        // white background.
        click(settings, "defaultColors");
        assertEquals("The default day colours are back", ShadowToast.getTextOfLatestToast());
        returnToSpeedScreen();
        assertEquals(Color.WHITE, speedScreenBackground());
    }

    @Test
    public void pickedSoundIsStoredAndReloadedOnReturnAndDefaultSoundRestoresShot() {
        // The picked sound is registered first so the player can open it on return.
        String picked = "content://com.android.providers.media.documents/document/audio%3A42";
        addSound(app, picked);
        SettingsActivity settings = openSettings();

        click(settings, "pickSong");
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        assertEquals("audio/*", request.intent.getType());
        // Delivers the document picker's result; settings stores the URI and takes a persisted
        // permission on it.
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(picked)));
        assertEquals(picked, prefs.getString("savedSong", null));
        assertEquals(Uri.parse(picked), settings.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        returnToSpeedScreen();
        assertEquals(DataSource.toDataSource(app, Uri.parse(picked)), shadowOf(MainActivity.mediaPlayer).getDataSource());

        main.pause();
        // Restoring the default sound makes the player reload the default on the next return.
        click(settings, "defaultSong");
        returnToSpeedScreen();
        assertEquals(DataSource.toDataSource(app, Uri.parse(DEFAULT_SOUND)), shadowOf(MainActivity.mediaPlayer).getDataSource());
    }

    @Test
    public void switchingUnitsConvertsTheUpperLimitOnReturn() {
        SettingsActivity settings = openSettings();
        // Only the unit changes here; the 60 km/h limit is converted when the speed screen
        // resumes.
        edit(settings, "change_speed", "mp");
        returnToSpeedScreen();
        // 60 km/h is 37.3 mph
        assertEquals("37 mph", text(main.get(), R.id.textMaxSpeedKm_MPH));
    }
}
