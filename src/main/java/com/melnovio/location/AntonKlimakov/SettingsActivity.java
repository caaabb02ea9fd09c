/*
 * Builds the settings screen from the preferences XML and attaches click and change listeners that
 * write to the default SharedPreferences. The color and reset actions act on the theme held in the
 * fon preference, day or night, storing under per-theme keys; a picked color comes back through
 * colorChanged. Picking a sound starts a system picker and onActivityResult saves the chosen URI
 * as savedSong, while the reset action saves a bundled resource URI; both raise
 * MainActivity.soundWasChanged. Four limit entries show titles built from a button label and a
 * number, set at startup and refreshed as either part changes. Most actions also log an analytics
 * event.
 */
package com.melnovio.location.AntonKlimakov;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.melnovio.location.AntonKlimakov.color.picker.ColorPickerDialog;
import com.melnovio.location.AntonKlimakov.color.picker.OnColorChangedListener;

public class SettingsActivity extends PreferenceActivity implements OnColorChangedListener{

    /**
     * Request codes telling onActivityResult which picker ran, since only the document picker's
     * grant is persisted.
     */
    private static final int GALLERY_INTENT_CALLED = 1003;
    private static final int GALLERY_KITKAT_INTENT_CALLED = 1002;
    private PendingIntent intent;
    private SharedPreferences preferences;
    /**
     * Assigned at the end of onCreate; the listeners that use it only run after onCreate has
     * returned.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded first because every findPreference call below needs these keys to exist.
        addPreferencesFromResource(R.xml.preferences);
        preferences = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext());
        intent = PendingIntent.getActivity(getApplicationContext(),
                0, new Intent(getIntent()), 0);

        findPreference("pickTextColor").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Reads the theme from fon, defaulting to night, and opens the picker with that
                // theme's stored text color and the key it belongs under. A fon value other than
                // day or night keeps the initial white color with the day key.
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                int textColor = Color.WHITE;
                String textColorKey = "savedDayTextColor";
                switch (sharedPreferences.getString("fon", "night")) {
                    case "day":
                        textColor = sharedPreferences.getInt("savedDayTextColor", Color.BLACK);
                        textColorKey = "savedDayTextColor";
                        break;
                    case "night":
                        textColor = sharedPreferences.getInt("savedNightTextColor", Color.WHITE);
                        textColorKey = "savedNightTextColor";
                        break;
                }
                new ColorPickerDialog(SettingsActivity.this, SettingsActivity.this, textColor, textColorKey).show();
                return true;
            }
        });

        findPreference("pickBackgroundColor").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Same lookup for the background: day defaults to white, night to black, and an
                // unrecognised fon value opens black under the day key.
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                int backgroundColor = Color.BLACK;
                String backgroundColorKey = "savedDayBackgroundColor";
                switch (sharedPreferences.getString("fon", "night")) {
                    case "day":
                        backgroundColor = sharedPreferences.getInt("savedDayBackgroundColor", Color.WHITE);
                        backgroundColorKey = "savedDayBackgroundColor";
                        break;
                    case "night":
                        backgroundColor = sharedPreferences.getInt("savedNightBackgroundColor", Color.BLACK);
                        backgroundColorKey = "savedNightBackgroundColor";
                        break;
                }
                new ColorPickerDialog(SettingsActivity.this, SettingsActivity.this, backgroundColor, backgroundColorKey).show();
                return true;
            }
        });

        findPreference("pickSong").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // The chosen file comes back through onActivityResult, not here.
                performFileSearch();
                return true;
            }
        });

        findPreference("defaultSong").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Points savedSong at the bundled raw sound as an android.resource URI built from
                // the package name and the resource id, then raises the shared soundWasChanged
                // flag.
                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                defaultSharedPreferences.edit()
                            .putString("savedSong", "android.resource://com.melnovio.location.AntonKlimakov/" + R.raw.shot)
                            .apply();
                MainActivity.soundWasChanged = true;
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.defaultSong),Toast.LENGTH_SHORT).show();
                Bundle bundle=new Bundle();
                bundle.putString("Key","savedSong");
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID,"Revert sound");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE,"Settings");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT,bundle);
                return true;
            }
        });

        findPreference("defaultColors").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                // Only the current theme's colors are reset: day gets primary-color text on white,
                // night white on black. A fon value outside these two writes nothing and shows no
                // message, yet the click is still reported as handled.
                switch (defaultSharedPreferences.getString("fon", "night")) {
                    case "day":
                        defaultSharedPreferences.edit()
                                .putInt("savedDayTextColor", getResources().getColor(R.color.primaryColor))
                                .putInt("savedDayBackgroundColor", Color.WHITE)
                                .apply();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.defaultColorsDay), Toast.LENGTH_SHORT).show();
                        Bundle bundleDay=new Bundle();
                        bundleDay.putString("Key","savedSong");
                        bundleDay.putString(FirebaseAnalytics.Param.ITEM_ID,"Revert colors for day");
                        bundleDay.putString(FirebaseAnalytics.Param.CONTENT_TYPE,"Settings");
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT,bundleDay);
                        break;
                    case "night":
                        defaultSharedPreferences.edit()
                                .putInt("savedNightTextColor", Color.WHITE)
                                .putInt("savedNightBackgroundColor", Color.BLACK)
                                .apply();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.defaultColorsNight), Toast.LENGTH_SHORT).show();
                        Bundle bundle=new Bundle();
                        bundle.putString("Key","savedSong");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID,"Revert colors for night");
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE,"Settings");
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT,bundle);
                        break;
                }

                return true;
            }
        });

        // Set the four limit titles from stored values and attach the listeners that keep them
        // current.
        setValuesForLimit1();
        setValuesForLimit2();
        setValuesForLimit3();
        setValuesForLimit4();

        mFirebaseAnalytics=FirebaseAnalytics.getInstance(this);

    }

    /**
     * Keeps the First entry titled "label: number". Change listeners run before the new value is
     * saved, so each takes its own part from newValue and reads the other from preferences; with
     * defaults the title is the button1 label followed by ": 40".
     */
    private void setValuesForLimit1() {
        final Preference prefSetting = findPreference("First");
        setValuesOnStartupForLimit(prefSetting, 1);
        findPreference("bt1").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue instanceof String) {
                    final String newButtonTitle = (String) newValue;
                    // An empty label leaves the title unchanged, yet returning true still lets the
                    // value be saved; a value that is not a String is likewise ignored for the
                    // title.
                    if (!newButtonTitle.isEmpty()) {
                        String number = preferences.getString("numberButton1", "40");
                        prefSetting.setTitle(newButtonTitle + ": " + number);
                    }
                }
                return true;
            }
        });
        findPreference("numberButton1").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue instanceof String) {
                    String buttonNumber = (String) newValue;
                    // Same rule for the number: an empty entry keeps the old title while the value
                    // is still accepted.
                    if (!buttonNumber.isEmpty()) {
                        String bt = preferences.getString("bt1", getResources().getString(R.string.button1));
                        prefSetting.setTitle(bt + ": " + buttonNumber);
                    }
                }
                return true;
            }
        });
    }

    /**
     * Same pattern as setValuesForLimit1 for the Second entry, with bt2, numberButton2 and a
     * default of 60.
     */
    private void setValuesForLimit2() {
        final Preference prefSetting = findPreference("Second");
        setValuesOnStartupForLimit(prefSetting, 2);
        findPreference("bt2").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue instanceof String) {
                    final String newButtonTitle = (String) newValue;
                    if (!newButtonTitle.isEmpty()) {
                        String number = preferences.getString("numberButton2", "60");
                        prefSetting.setTitle(newButtonTitle + ": " + number);
                    }
                }
                return true;
            }
        });
        findPreference("numberButton2").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue instanceof String) {
                    String buttonNumber = (String) newValue;
                    if (!buttonNumber.isEmpty()) {
                        String bt = preferences.getString("bt2", getResources().getString(R.string.button2));
                        prefSetting.setTitle(bt + ": " + buttonNumber);
                    }
                }
                return true;
            }
        });
    }

    /**
     * Same pattern for the Third entry, with bt3, numberButton3 and a default of 90.
     */
    private void setValuesForLimit3() {
        final Preference prefSetting = findPreference("Third");
        setValuesOnStartupForLimit(prefSetting, 3);
        findPreference("bt3").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue instanceof String) {
                    final String newButtonTitle = (String) newValue;
                    if (!newButtonTitle.isEmpty()) {
                        String number = preferences.getString("numberButton3", "90");
                        prefSetting.setTitle(newButtonTitle + ": " + number);
                    }
                }
                return true;
            }
        });
        findPreference("numberButton3").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue instanceof String) {
                    String buttonNumber = (String) newValue;
                    if (!buttonNumber.isEmpty()) {
                        String bt = preferences.getString("bt3", getResources().getString(R.string.button3));
                        prefSetting.setTitle(bt + ": " + buttonNumber);
                    }
                }
                return true;
            }
        });
    }

    /**
     * Same pattern for the Fourth entry, with bt4, numberButton4 and a default of 110.
     */
    private void setValuesForLimit4() {
        final Preference prefSetting = findPreference("Fourth");
        setValuesOnStartupForLimit(prefSetting, 4);
        findPreference("bt4").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue instanceof String) {
                    final String newButtonTitle = (String) newValue;
                    if (!newButtonTitle.isEmpty()) {
                        String number = preferences.getString("numberButton4", "110");
                        prefSetting.setTitle(newButtonTitle + ": " + number);
                    }
                }
                return true;
            }
        });
        findPreference("numberButton4").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue instanceof String) {
                    String buttonNumber = (String) newValue;
                    if (!buttonNumber.isEmpty()) {
                        String bt = preferences.getString("bt4", getResources().getString(R.string.button4));
                        prefSetting.setTitle(bt + ": " + buttonNumber);
                    }
                }
                return true;
            }
        });
    }

    /**
     * Builds the initial title for limits 1 to 4 from the stored label and number, falling back to
     * the resource label and to 40, 60, 90 or 110, the same defaults the change listeners use. Any
     * other limit leaves both parts empty and the title is just ": ".
     */
    private void setValuesOnStartupForLimit(Preference preference, int limit) {
        String bt = "";
        String number = "";

        if(limit == 1){
            bt = preferences.getString("bt1", getResources().getString(R.string.button1));
            number = preferences.getString("numberButton1", "40");
        } else if(limit == 2) {
            bt = preferences.getString("bt2", getResources().getString(R.string.button2));
            number = preferences.getString("numberButton2", "60");
        } else if(limit == 3) {
            bt = preferences.getString("bt3", getResources().getString(R.string.button3));
            number = preferences.getString("numberButton3", "90");
        } else if(limit == 4) {
            bt = preferences.getString("bt4", getResources().getString(R.string.button4));
            number = preferences.getString("numberButton4", "110");
        }
        preference.setTitle(bt+": "+number);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The home button closes the screen instead of going to the parent handling.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the color under whatever key name it is given, so one callback serves text and
     * background colors for both themes; that key is also logged.
     */
    @Override
    public void colorChanged(int color, String colorName) {

        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt(colorName, color).apply();
        Bundle bundle=new Bundle();
        bundle.putString("Key",colorName);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID,"Selected color");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE,"Settings");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT,bundle);
    }

    /**
     * Opens a system picker limited to audio types. Before KitKat the content chooser is used;
     * later versions use the document picker, limited to openable documents, and the request code
     * records which one ran.
     */
    public void performFileSearch() {

        Intent intent = new Intent();
        intent.setType("audio/*");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, GALLERY_INTENT_CALLED);
        } else {
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(intent, GALLERY_KITKAT_INTENT_CALLED);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Results from either picker count only when the user confirmed; a cancel or a result
        // without data leaves savedSong unchanged.
        if ((requestCode == GALLERY_INTENT_CALLED || requestCode == GALLERY_KITKAT_INTENT_CALLED)
                && resultCode == Activity.RESULT_OK) {

            if (resultData != null && resultData.getData() != null) {
                Uri uri = resultData.getData();
                // A document picked with ACTION_OPEN_DOCUMENT stays readable after a restart only
                // with a persisted grant.
                if (requestCode == GALLERY_KITKAT_INTENT_CALLED) {
                    getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                // The URI is saved as a string and soundWasChanged is raised, as with the default
                // sound.
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putString("savedSong", uri.toString())
                        .apply();
                MainActivity.soundWasChanged = true;
                Bundle bundle=new Bundle();
                bundle.putString("Key","savedSong");
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID,"Selected sound");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE,"Settings");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT,bundle);
            }
        }
    }

}
