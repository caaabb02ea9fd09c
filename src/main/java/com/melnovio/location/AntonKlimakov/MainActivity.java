/*
 * Runs a speedometer screen that turns each location update into a shown speed, checks it against
 * an adjustable upper limit and an optional lower limit, and on a violation loops an alarm sound
 * and can tint the background red by how far the limit is passed. GPSTracker delivers updates
 * through listeners that init registers on every resume, and checkSpeed is the single path from a
 * Location to the readouts, the alarm and the trip totals. Settings come from the default
 * SharedPreferences: onCreate restores persisted values, onResume re-reads the settings screen and
 * re-applies units, colours and visibility, and saving writes limits and trip totals back on pause
 * and before leaving. The MediaPlayer, the violation counter and the trip speed list are static,
 * so they outlive a single activity instance.
 */
package com.melnovio.location.AntonKlimakov;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

/**
 * Simple speedometer with sound signal for speed limit exceeding
 */

@SuppressWarnings("deprecation")
public class MainActivity extends Activity {

    /**
     * Large readout shown only in full-screen mode; checkSpeed writes it the same integer as
     * tvSpeedGPS so both stay in step when the mode is toggled.
     */
    TextView tvSpeedGPSFullScreen;
    TextView tvEnabledGPS;
    TextView tvSpeedGPS;
    TextView tvMaxSpeed;
    TextView tvMaxSpeedKm_MPH;
    TextView tvMinSpeed;
    TextView tvMinSpeedKm_MPH;
    /**
     * Upper limit, held in whatever unit the speed label currently names; onResume converts it in
     * place when the unit setting changes, and onCreate restores it from preferences.
     */
    float maxSpeed = 60;
    /**
     * Lower limit, checked only while isMinLimitCheck is set; it is never persisted, so every new
     * instance starts with 0.
     */
    float minSpeed = 0;
    Button button1;
    Button button2;
    Button button3;
    Button button4;
    private Menu menu;
    /**
     * Unit label shown next to the limits, and also the unit state itself: checkSpeed and onResume
     * compare it with the km_h and mp_h resource strings to pick a conversion.
     */
    String speedUnit;
    String bt1, bt2, bt3, bt4;

    SharedPreferences prefs;
    /**
     * Preset limits applied by onClick1 to onClick4; onResume parses them from string preferences
     * every time the screen returns.
     */
    int numberButton1, numberButton2, numberButton3, numberButton4;
    /**
     * speedMore is the step used by the plus and minus buttons; speedCorrection is a fixed offset
     * added to every measured speed in the unit being shown.
     */
    int speedMore, speedCorrection;
    /**
     * Background colour of the current day or night theme; checkSpeed restores it as soon as the
     * speed comes back inside the limits.
     */
    int defaultColor;
    static boolean mHUDMode;
    /**
     * Follows the backgroundCheck preference and decides whether checkSpeed tints the background
     * during a violation.
     */
    boolean backgroundIsChanged;
    private AdView adView;
    GPSTracker gpsTracker;
    Button plusButton;
    Button minusButton;
    Button plusMinButton;
    Button minusMinButton;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Follows the exitCheck preference and chooses whether the exit menu item is always shown in
     * the action bar.
     */
    boolean exitButtonIsVisible;
    /**
     * Kilometres per mile, so km/h divided by it gives mph, for example 100 / 1.609344 ≈ 62.1, and
     * mph multiplied by it gives km/h.
     */
    static final float MPH = 1.609344f;
    HUDRelativeLayout relativeLayout;

        /**
         * Static, so one looping alarm player is shared across activity instances; null means
         * nothing is loaded, and playSound then loads it lazily.
         */
        static MediaPlayer mediaPlayer;
        /**
         * Starts true so the first onResume in a process loads the alarm; after that, onResume
         * reloads it only when this flag has been set true again.
         */
        static boolean soundWasChanged = true;

        public static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;

        /**
         * True while the current speed is outside the limits; it makes countMoreSpeed count each
         * entry into a violation once instead of once per update.
         */
        boolean isMoreSpeed = false;
        /**
         * Mirrors the minLimitCheck preference; gates the lower-limit test in checkSpeed and
         * whether full-screen exit restores the lower-limit controls.
         */
        boolean isMinLimitCheck = false;
        boolean isInFullScreen = false;

        final static String APP_PREFERENCES_MIRROR = "savedMirror";
        final static String APP_PREFERENCES_MAX_SPEED = "savedMaxSpeed";
        final static String APP_PREFERENCES_SPEED_MORE= "savedSpeedMore";
        final static String APP_PREFERENCES_SPEED_CORRECTION = "savedSpeedCorrection";
        final static String APP_PREFERENCES_DAY_TEXT_COLOR = "savedDayTextColor";
        final static String APP_PREFERENCES_DAY_BACKGROUND_COLOR = "savedDayBackgroundColor";
        final static String APP_PREFERENCES_NIGHT_BACKGROUND_COLOR = "savedNightBackgroundColor";
        final static String APP_PREFERENCES_NIGHT_TEXT_COLOR = "savedNightTextColor";
        final static String APP_PREFERENCES_BUTTON_1_SPEED = "savedButton1SPEED";
        final static String APP_PREFERENCES_BUTTON_2_SPEED = "savedButton2SPEED";
        final static String APP_PREFERENCES_BUTTON_3_SPEED = "savedButton3SPEED";
        final static String APP_PREFERENCES_BUTTON_4_SPEED = "savedButton4SPEED";
        final static String APP_PREFERENCES_MAX_SPEED_SUM = "savedMaxSpeedSum";
        final static String APP_PREFERENCES_AVERAGE_SPEED_SUM = "savedAverageSpeedSum";
        final static String APP_PREFERENCES_NUMBER_OF_SPEEDING = "savedNumberSpeeding";
        final static String APP_PREFERENCES_PICKED_SONG = "savedSong";
        /**
         * Trip totals kept in static fields: the number of violations, the highest integer speed
         * seen, and the per-update speed samples that saving averages.
         */
        static int countMoreSpeed;
        static int maxSpeedTrip;
        /**
         * Holds integer speeds above 3 added by checkSpeed; after onCreate it may already contain
         * one entry, the average restored from the previous session.
         */
        static ArrayList<Integer> avSpeedTrip;

        /**
         * Set by the first back press and cleared by a Handler 2000 ms later, so only a second
         * press inside that window leaves the activity.
         */
        private boolean doubleBackToExitPressedOnce = false;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.main);

            tvEnabledGPS = findViewById(R.id.tvEnabledGPS);
            tvSpeedGPS = findViewById(R.id.tvSpeedGPS);
            tvSpeedGPSFullScreen = findViewById(R.id.tvSpeedGPSFullScreen);
            tvMaxSpeed = findViewById(R.id.textMaxSpeed);
            tvMaxSpeedKm_MPH = findViewById(R.id.textMaxSpeedKm_MPH);
            tvMinSpeed = findViewById(R.id.textMinSpeed);
            tvMinSpeedKm_MPH = findViewById(R.id.textMinSpeedKm_MPH);
            plusButton = findViewById(R.id.buttonPlus);
            minusButton = findViewById(R.id.buttonMinus);
            plusMinButton = findViewById(R.id.buttonPlusMin);
            minusMinButton = findViewById(R.id.buttonMinusMin);

            button1 = findViewById(R.id.Button01);
            button2 = findViewById(R.id.Button02);
            button3 = findViewById(R.id.Button03);
            button4 = findViewById(R.id.Button04);

            // The list has to exist before the restored average is added below and before any
            // location update can reach checkSpeed.
            avSpeedTrip = new ArrayList<>();

            prefs = PreferenceManager.getDefaultSharedPreferences(this);

            //Whether the settings were saved earlier
            if( prefs.contains(APP_PREFERENCES_BUTTON_1_SPEED)){
                // The preset fields are reassigned from the string preferences in onResume, which
                // always runs before a button can be pressed, so the values restored here only
                // last until then.
                numberButton1 = prefs.getInt(APP_PREFERENCES_BUTTON_1_SPEED, 40);
            }
            if( prefs.contains(APP_PREFERENCES_BUTTON_2_SPEED)){
                numberButton1 = prefs.getInt(APP_PREFERENCES_BUTTON_2_SPEED, 60);
            }
            if( prefs.contains(APP_PREFERENCES_BUTTON_3_SPEED)){
                numberButton1 = prefs.getInt(APP_PREFERENCES_BUTTON_3_SPEED, 90);
            }
            if( prefs.contains(APP_PREFERENCES_BUTTON_4_SPEED)){
                numberButton1 = prefs.getInt(APP_PREFERENCES_BUTTON_4_SPEED, 110);
            }

            // Labels fall back to the resource strings when the settings screen never stored one;
            // onResume repeats this so labels edited in settings show up on return.
            bt1 = prefs.getString("bt1", getResources().getString(R.string.button1));
            bt2 = prefs.getString("bt2", getResources().getString(R.string.button2));
            bt3 = prefs.getString("bt3", getResources().getString(R.string.button3));
            bt4 = prefs.getString("bt4", getResources().getString(R.string.button4));

            button1.setText(bt1);
            button2.setText(bt2);
            button3.setText(bt3);
            button4.setText(bt4);

            // Each restore tests contains() first, so on a first run the field initializers (60
            // for maxSpeed, 0 or false for the rest) stay in place and the getX defaults never
            // apply.
            if( prefs.contains(APP_PREFERENCES_MAX_SPEED)){
                maxSpeed = prefs.getFloat(APP_PREFERENCES_MAX_SPEED, 60);
            }
            if( prefs.contains(APP_PREFERENCES_SPEED_MORE)){
                // speedMore and speedCorrection are parsed again from the settings strings in
                // onResume, so these restored values are replaced before any button or update uses
                // them.
                speedMore = prefs.getInt(APP_PREFERENCES_SPEED_MORE, 5);
            }
            if( prefs.contains(APP_PREFERENCES_SPEED_CORRECTION)){
                speedCorrection = prefs.getInt(APP_PREFERENCES_SPEED_CORRECTION, 0);
            }
            if( prefs.contains(APP_PREFERENCES_MIRROR)){
                // mHUDMode is read again from the mirror preference in onResume, which replaces
                // this restored value.
                mHUDMode = prefs.getBoolean(APP_PREFERENCES_MIRROR, false);
            }
            if( prefs.contains(APP_PREFERENCES_MAX_SPEED_SUM)){
                maxSpeedTrip = prefs.getInt(APP_PREFERENCES_MAX_SPEED_SUM, 0);
            }
            if( prefs.contains(APP_PREFERENCES_AVERAGE_SPEED_SUM)){
                // The previous session's average enters as one sample, so it weighs as a single
                // update against everything recorded now; for example a stored 80 followed by new
                // samples of 50 and 50 averages to (80 + 50 + 50) / 3 = 60.
                avSpeedTrip.add(prefs.getInt(APP_PREFERENCES_AVERAGE_SPEED_SUM, 0));
            }
            if( prefs.contains(APP_PREFERENCES_NUMBER_OF_SPEEDING)){
                countMoreSpeed = prefs.getInt(APP_PREFERENCES_NUMBER_OF_SPEEDING, 0);
            }

            // Sets the starting unit label; onResume later compares the setting with this label to
            // notice a unit change and convert maxSpeed.
            if(prefs.getString("change_speed", "km").equals("km")) {
                speedUnit = getResources().getString(R.string.km_h);
            } else if (prefs.getString("change_speed", "mp").equals("mp")) {
                speedUnit = getResources().getString(R.string.mp_h);
            }

            relativeLayout = findViewById(R.id.relativeLayout);

            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

            // The banner is requested once per creation; onResume and onPause resume and pause it,
            // and onDestroy destroys it.
            adView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                }

                // Opening the ad is the only ad event reported to analytics; the other callbacks
                // do nothing beyond the defaults.
                @Override
                public void onAdOpened() {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Advert");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Opened main advert");
                    bundle.putString(FirebaseAnalytics.Param.CURRENCY, "Advert");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                }

                @Override
                public void onAdClosed() {
                }

                @Override
                public void onAdLeftApplication() {
                }
            });

            // Posts the ongoing notification on every creation; it uses a fixed ID, so a repeat
            // replaces the previous one instead of stacking.
            showNotification();

            try {
                // Key of a launch counter; it counts activity creations, not returns to the
                // foreground.
                String numberStartKey = "numberStart-v2.9.1";
                int numberStart = prefs.getInt(numberStartKey, 1);
                boolean wasDialogShowed = prefs.getBoolean("wasRated", false);

                // numberStart begins at 1 and is stored plus one on each creation, so the prompt
                // appears on the 15th onCreate unless wasRated is already true; once past 15 the
                // value never matches again, so this trigger fires at most once.
                if ((!wasDialogShowed) && (numberStart == 15)) {
                    rateTheApp(numberStartKey);
                    // wasRated is stored as true as soon as the prompt is shown, whatever the user
                    // then answers.
                    wasDialogShowed = true;

                }

                SharedPreferences.Editor ed = prefs.edit();
                ed.putInt(numberStartKey, numberStart + 1);
                ed.putBoolean("wasRated", wasDialogShowed);
                ed.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Attaches this activity to the GPSTracker singleton: every speed update is routed into
         * checkSpeed, and a status change refreshes the GPS label. It is called from every
         * onResume.
         */
        private void init(){
            gpsTracker = GPSTracker.getInstance();
            gpsTracker.setContext(this);
            gpsTracker.setSpeedOnEventListener(new OnEventListener() {

                @Override
                public void onEvent(Location event) {
                    checkSpeed(event);
                }
            });

            gpsTracker.setOnStatusChangedListener(new OnEventListener() {

                @Override
                public void onEvent(Location event) {
                    // The label reads the tracker's current isGPSEnabled flag. Registering again
                    // here would loop: a disabled provider reports itself at every registration.
                    updateGpsNetworkTextFields();
                }
            });
        }

        @Override
        protected void onStart() {
            super.onStart();
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onResume() {
            super.onResume();

            //Load settings at the start
            prefs = PreferenceManager.getDefaultSharedPreferences(this);

            if(adView != null) {
                adView.resume();
            }

            //Change the units of measurement, if specified in the settings
            if (prefs.getString("change_speed", "km").equals("km")) {
                // speedUnit still holds the label of the previous unit, so a mismatch means the
                // setting changed while away; converting then keeps the same real limits, for
                // example 50 mph × 1.609344 = 80.47 km/h, shown as 80.
                if (speedUnit.equals(getResources().getString(R.string.mp_h))) {
                    speedUnit = getResources().getString(R.string.km_h);
                    maxSpeed *= MPH;
                    minSpeed *= MPH;
                }
            } else if (prefs.getString("change_speed", "mp").equals("mp")) {
                if (speedUnit.equals(getResources().getString(R.string.km_h))) {
                    // The reverse conversion: 100 km/h / 1.609344 ≈ 62.1 mph, shown as 62.
                    speedUnit = getResources().getString(R.string.mp_h);
                    maxSpeed /= MPH;
                    minSpeed /= MPH;
                }
            }

            // Kept in a static field, so it can be read without an instance of this activity.
            mHUDMode = prefs.getBoolean("mirror", false);

            tvMaxSpeed.setText(getResources().getString(R.string.maxSpeed1));
            // The int cast truncates toward zero, so 80.47 is displayed as 80 while the stored
            // limit stays 80.47.
            String sMaxSpeed = ((int) maxSpeed) + " " + speedUnit;
            tvMaxSpeedKm_MPH.setText(sMaxSpeed);

            tvMinSpeed.setText(getResources().getString(R.string.minSpeed1));
            String sMinSpeed = ((int) minSpeed) + " " + speedUnit;
            tvMinSpeedKm_MPH.setText(sMinSpeed);

            int colorText;
            // The day theme is used only when fon equals "day"; any other value, including an
            // unset key, falls to the night colours.
            if (prefs.getString("fon", "night").equals("day")) {
                colorText = prefs.getInt(APP_PREFERENCES_DAY_TEXT_COLOR, getResources().getColor( R.color.primaryColor ));
                defaultColor = prefs.getInt(APP_PREFERENCES_DAY_BACKGROUND_COLOR, Color.WHITE);

                plusButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background_day));
                minusButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background_day));
                plusMinButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background_day));
                minusMinButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background_day));

                button1.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background_day));
                button2.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background_day));
                button3.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background_day));
                button4.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background_day));
            } else {
                colorText = prefs.getInt(APP_PREFERENCES_NIGHT_TEXT_COLOR, Color.WHITE);
                defaultColor = prefs.getInt(APP_PREFERENCES_NIGHT_BACKGROUND_COLOR, Color.BLACK);

                plusButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
                minusButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
                plusMinButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
                minusMinButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));

                button1.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
                button2.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
                button3.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
                button4.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
            }

            // Applies the chosen theme to every view; defaultColor is kept so checkSpeed can
            // restore the background after a violation.
            relativeLayout.setBackgroundColor(defaultColor);
            tvEnabledGPS.setTextColor(colorText);
            tvSpeedGPS.setTextColor(colorText);
            tvSpeedGPSFullScreen.setTextColor(colorText);
            tvMaxSpeed.setTextColor(colorText);
            tvMaxSpeedKm_MPH.setTextColor(colorText);
            tvMinSpeed.setTextColor(colorText);
            tvMinSpeedKm_MPH.setTextColor(colorText);
            plusButton.setTextColor(colorText);
            minusButton.setTextColor(colorText);
            plusMinButton.setTextColor(colorText);
            minusMinButton.setTextColor(colorText);
            button1.setTextColor(colorText);
            button2.setTextColor(colorText);
            button3.setTextColor(colorText);
            button4.setTextColor(colorText);

            // The lower-limit controls are shown only when the option is enabled; isMinLimitCheck
            // also turns the lower-limit test in checkSpeed on or off.
            if (prefs.getBoolean("minLimitCheck", false)) {
                isMinLimitCheck = true;
                plusMinButton.setVisibility(View.VISIBLE);
                minusMinButton.setVisibility(View.VISIBLE);
                tvMinSpeed.setVisibility(View.VISIBLE);
                tvMinSpeedKm_MPH.setVisibility(View.VISIBLE);
            } else if (!prefs.getBoolean("minLimitCheck", false)) {
                isMinLimitCheck = false;
                plusMinButton.setVisibility(View.INVISIBLE);
                minusMinButton.setVisibility(View.INVISIBLE);
                tvMinSpeed.setVisibility(View.INVISIBLE);
                tvMinSpeedKm_MPH.setVisibility(View.INVISIBLE);
            }

            // With the key present, the screen is kept on or released to match; when the key is
            // absent neither branch runs and the layout keeps its current keep-screen-on state.
            if (prefs.getBoolean("screenCheck", false)) {
                relativeLayout.setKeepScreenOn(true);
            } else if (!prefs.getBoolean("screenCheck", true)) {
                relativeLayout.setKeepScreenOn(false);
            }

            if (prefs.getBoolean("backgroundCheck", false)) {
                backgroundIsChanged = true;
            } else if (!prefs.getBoolean("backgroundCheck", false)) {
                backgroundIsChanged = false;
            }

            if (prefs.getBoolean("exitCheck", false)) {
                exitButtonIsVisible = true;
            } else if (!prefs.getBoolean("exitCheck", false)) {
                exitButtonIsVisible = false;
            }

            // menu is null until onCreateOptionsMenu has run, so on the first resume the exit
            // item's flags are set there instead of here.
            if(menu != null) {
                //Changes to the action bar
                MenuItem exit = menu.findItem(R.id.exit);
                if (exitButtonIsVisible == true) {
                    exit.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                } else {
                    exit.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                }
            }

            // Presets are stored as strings; a value that parseInt rejects falls back to 10, 20,
            // 30 or 40, which differ from the 40, 60, 90 and 110 used when the key is unset.
            try {
                String numberBt1 = prefs.getString("numberButton1", "40");
                numberButton1 = Integer.parseInt(numberBt1);
            }catch(Exception e) {
                numberButton1 = 10;
            }

            try {
                String numberBt2 = prefs.getString("numberButton2", "60");
                numberButton2 = Integer.parseInt(numberBt2);
            }catch(Exception e) {
                numberButton2 = 20;
            }

            try {
                String numberBt3 = prefs.getString("numberButton3", "90");
                numberButton3 = Integer.parseInt(numberBt3);
            }catch(Exception e) {
                numberButton3 = 30;
            }

            try {
                String numberBt4 = prefs.getString("numberButton4", "110");
                numberButton4 = Integer.parseInt(numberBt4);
            }catch(Exception e) {
                numberButton4 = 40;
            }

            try {
                // A step that fails to parse becomes 0, and then the plus and minus buttons leave
                // the limits where they are.
                String deltaString = prefs.getString("delta", "5");
                speedMore = Integer.parseInt(deltaString);
            }catch(NumberFormatException e) {
                speedMore = 0;
            }

            try {
                // The correction may be negative, for example "-3" subtracts 3 from each shown
                // speed; a bad string becomes 0.
                String correctionString = prefs.getString("deltaCorrection", "0");
                speedCorrection = Integer.parseInt(correctionString);
            }catch(NumberFormatException e) {
                speedCorrection = 0;
            }

            bt1 = prefs.getString("bt1", getResources().getString(R.string.button1));
            bt2 = prefs.getString("bt2", getResources().getString(R.string.button2));
            bt3 = prefs.getString("bt3", getResources().getString(R.string.button3));
            bt4 = prefs.getString("bt4", getResources().getString(R.string.button4));

            button1.setText(bt1);
            button2.setText(bt2);
            button3.setText(bt3);
            button4.setText(bt4);

            // Releases any old player and builds a new one from the picked-song preference, so a
            // sound chosen elsewhere is used from now on.
            if (soundWasChanged) {
                stopIfPossibleAndReloadSound();
                soundWasChanged = false;
            }

            // Registration comes after the unit, limits and colours above are set, because the
            // first update into checkSpeed reads all of them.
            init();
            updateGpsNetworkTextFields();

            //Check location permission
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    //Check GPS permission
                    if ( !isGpsPermissionGranted(MainActivity.this) ) {
                        checkGpsPermissionAndRequestIfNeeded(MainActivity.this);
                        //Check GPS Enabling
                    } else if( !isGpsEnabled() ) {
                        displayPromptForEnablingGPS(MainActivity.this);
                    }
                }
            }, 1200);

        }

    @SuppressWarnings("deprecation")
    @Override
        protected void onPause() {
            // Limits and trip totals are persisted on every pause, so moving to settings or any
            // other activity saves them too.
            saving();

            if(adView != null) {
                adView.pause();
            }

            super.onPause();
        }

        @Override
        public void onDestroy() {
            if(adView != null) {
                adView.destroy();
            }
            super.onDestroy();
        }

        //Saving settings and trip sum for a current session
        @SuppressWarnings("deprecation")
        public void saving(){
            // Stores the trip average as the integer sum divided by the count, and 0 when there
            // are no samples; for example 50, 60 and 75 give 185 / 3 = 61.
            SharedPreferences.Editor ed = prefs.edit();

            int savingAverageSpeed = 0;

            for (Integer i : avSpeedTrip) {
                savingAverageSpeed += i;
            }

            if (avSpeedTrip.size() != 0) {
                savingAverageSpeed /= avSpeedTrip.size();
            }

            // The same keys that onCreate reads back.
            ed.putInt(APP_PREFERENCES_SPEED_MORE, speedMore);
            ed.putInt(APP_PREFERENCES_SPEED_CORRECTION, speedCorrection);
            ed.putBoolean(APP_PREFERENCES_MIRROR, mHUDMode);
            ed.putFloat(APP_PREFERENCES_MAX_SPEED, maxSpeed);

            ed.putInt(APP_PREFERENCES_MAX_SPEED_SUM, maxSpeedTrip);
            ed.putInt(APP_PREFERENCES_AVERAGE_SPEED_SUM, savingAverageSpeed);
            ed.putInt(APP_PREFERENCES_NUMBER_OF_SPEEDING, countMoreSpeed);

            ed.apply();
        }

        @Override
        public void onBackPressed() {
            // A second press within the 2000 ms window saves, releases the listeners, sound and
            // notification, and leaves through super; the first press only shows a toast and arms
            // the flag.
            if (doubleBackToExitPressedOnce) {
                saving();
                appClosingPreparation();
                super.onBackPressed();
                return;
            }

            this.doubleBackToExitPressedOnce = true;

            Toast.makeText(this, getResources().getString(R.string.for_close), Toast.LENGTH_SHORT).show();
            // Clears the flag after 2000 ms, so a later single press starts the double-press
            // sequence over.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }

        /**
         * Handles every location delivered by GPSTracker; only updates whose provider is "gps"
         * change the readouts, limits check and trip totals, while others only refresh the GPS
         * label and redraw.
         */
        private void checkSpeed(Location location) {
            if (location == null) {
                return;
            }

            updateGpsNetworkTextFields();

            if (location.getProvider().equals("gps")) {

                // getSpeed is in metres per second, and × 36 / 10 turns it into km/h, for example
                // 25 m/s gives 90 km/h.
                float speedKMH = location.getSpeed() * 36f / 10f;

                //select the units, in which we are displayed
                if (speedUnit.equals(getResources().getString(R.string.km_h))) {
                    speedKMH = location.getSpeed() * 36f / 10f;
                } else if (speedUnit.equals(getResources().getString(R.string.mp_h))) {
                    // The mph branch divides by MPH as well, so 25 m/s gives 90 / 1.609344 ≈ 55.9
                    // mph.
                    speedKMH = location.getSpeed() * 36f / 10f / MPH;
                }

                // The correction is added after the unit conversion, so it is in the unit shown;
                // for example 55.9 + 2 = 57.9.
                speedKMH = speedKMH + speedCorrection;

                // The readouts show the truncated value (57.9 becomes 57), while the limit tests
                // below use the float, so 60.4 breaks a limit of 60 though 60 is displayed.
                int intSpeedKMH = (int) speedKMH;

                String sSpeedKMH = intSpeedKMH + "";
                tvSpeedGPS.setText(sSpeedKMH);
                tvSpeedGPSFullScreen.setText(sSpeedKMH);

                //Check exceeding the maximum and minimum speed
                if ((speedKMH > maxSpeed) || ((isMinLimitCheck == true) && (speedKMH < minSpeed))) {

                    // The counter rises only on the move into a violation; staying outside the
                    // limits for many updates counts once, and the else branch re-arms it.
                    if (isMoreSpeed == false) {
                        isMoreSpeed = true;
                        countMoreSpeed++;
                    }
                    // playSound is called on every violating update but starts the player only
                    // when it is not already playing, so the loop is not restarted each time.
                    playSound();

                    try {
                        //Background highlighting if it is specified in the settings
                        if (backgroundIsChanged == true) {
                            if (prefs.getString("fon", "night").equals("day")) {
                                // The shade comes from the first band that the excess over
                                // maxSpeed or, if enabled, the shortfall under minSpeed exceeds:
                                // with a limit of 60 and a speed of 75 the excess is 15, which
                                // fails 25, 22 and 18 and passes 14, giving rgb(255,160,160). An
                                // excess of 2 or less matches no band, so the background keeps
                                // whatever it had.
                                if ((speedKMH - maxSpeed > 25) || ((isMinLimitCheck == true) && (minSpeed - speedKMH > 25))) {
                                    relativeLayout.setBackgroundColor(Color.rgb(255, 115, 115));
                                } else if ((speedKMH - maxSpeed > 22) || ((isMinLimitCheck == true) && (minSpeed - speedKMH > 22))) {
                                    relativeLayout.setBackgroundColor(Color.rgb(255, 130, 130));
                                } else if ((speedKMH - maxSpeed > 18) || ((isMinLimitCheck == true) && (minSpeed - speedKMH > 18))) {
                                    relativeLayout.setBackgroundColor(Color.rgb(255, 145, 145));
                                } else if ((speedKMH - maxSpeed > 14) || ((isMinLimitCheck == true) && (minSpeed - speedKMH > 14))) {
                                    relativeLayout.setBackgroundColor(Color.rgb(255, 160, 160));
                                } else if ((speedKMH - maxSpeed > 10) || ((isMinLimitCheck == true) && (minSpeed - speedKMH > 10))) {
                                    relativeLayout.setBackgroundColor(Color.rgb(255, 175, 175));
                                } else if ((speedKMH - maxSpeed > 8) || ((isMinLimitCheck == true) && (minSpeed - speedKMH > 8))) {
                                    relativeLayout.setBackgroundColor(Color.rgb(255, 190, 190));
                                }  else if ((speedKMH - maxSpeed > 6) || ((isMinLimitCheck == true) && (minSpeed - speedKMH > 6))) {
                                    relativeLayout.setBackgroundColor(Color.rgb(255, 205, 205));
                                }  else if ((speedKMH - maxSpeed > 4) || ((isMinLimitCheck == true) && (minSpeed - speedKMH > 4))) {
                                    relativeLayout.setBackgroundColor(Color.rgb(255, 220, 220));
                                }  else if ((speedKMH - maxSpeed > 2) || ((isMinLimitCheck == true) && (minSpeed - speedKMH > 2))) {
                                    relativeLayout.setBackgroundColor(Color.rgb(255, 235, 235));
                                }

                            } else if (prefs.getString("fon", "night").equals("night")) {
                                // Night uses the same bands with darker reds, deeper as the
                                // violation grows; the same speed of 75 at a limit of 60 gives
                                // rgb(120,0,0).
                                if ((speedKMH - maxSpeed > 25)  || ((isMinLimitCheck == true) && (minSpeed - speedKMH > 25))) {
                                    relativeLayout.setBackgroundColor(Color.rgb(145, 0, 0));
                                } else if ((speedKMH - maxSpeed > 22) || ((isMinLimitCheck == true) && (minSpeed - speedKMH > 22))) {
                                    relativeLayout.setBackgroundColor(Color.rgb(135, 1, 1));
                                } else if ((speedKMH - maxSpeed > 18) || ((isMinLimitCheck == true) && (minSpeed - speedKMH > 18))) {
                                    relativeLayout.setBackgroundColor(Color.rgb(130, 1, 1));
                                } else if ((speedKMH - maxSpeed > 14) || ((isMinLimitCheck == true) && (minSpeed - speedKMH > 14))) {
                                    relativeLayout.setBackgroundColor(Color.rgb(120, 0, 0));
                                } else if ((speedKMH - maxSpeed > 10) || ((isMinLimitCheck == true) && (minSpeed - speedKMH > 10))) {
                                    relativeLayout.setBackgroundColor(Color.rgb(110, 0, 0));
                                } else if ((speedKMH - maxSpeed > 8) || ((isMinLimitCheck == true) && (minSpeed - speedKMH > 8))) {
                                    relativeLayout.setBackgroundColor(Color.rgb(95, 0, 0));
                                }  else if ((speedKMH - maxSpeed > 6) || ((isMinLimitCheck == true) && (minSpeed - speedKMH > 6))) {
                                    relativeLayout.setBackgroundColor(Color.rgb(80, 0, 0));
                                }  else if ((speedKMH - maxSpeed > 4) || ((isMinLimitCheck == true) && (minSpeed - speedKMH > 4))) {
                                    relativeLayout.setBackgroundColor(Color.rgb(65, 0, 0));
                                }  else if ((speedKMH - maxSpeed > 2) || ((isMinLimitCheck == true) && (minSpeed - speedKMH > 2))) {
                                    relativeLayout.setBackgroundColor(Color.rgb(50, 0, 0));
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    // Back inside the limits: the theme background returns, the violation counter
                    // is re-armed, and stopSound releases and reloads the alarm so the next
                    // violation plays it from the start.
                    relativeLayout.setBackgroundColor(defaultColor);
                    isMoreSpeed = false;
                    stopSound();
                }

                //Current trip summary
                if (intSpeedKMH > maxSpeedTrip) {
                    maxSpeedTrip = intSpeedKMH;
                }
                // Readings of 3 or less are not sampled, which keeps standing still out of the
                // trip average.
                if (speedKMH > 3) {
                    avSpeedTrip.add(intSpeedKMH);
                }
                // When there are more than 300000 samples, the list is replaced by 150000 copies
                // of their integer average, which keeps the average while halving the list; for
                // example 300001 samples averaging 72 become 150000 entries of 72.
                if (avSpeedTrip.size() > 300000) {
                    int averageSpeedSum = 0;

                    for (Integer i : avSpeedTrip) {
                        averageSpeedSum += i;
                    }

                    averageSpeedSum /= avSpeedTrip.size();

                    avSpeedTrip.clear();

                    for (int i = 0; i < 150000; i++) {
                        avSpeedTrip.add(averageSpeedSum);
                    }
                }

            }

            // Redraws the layout after every update, whatever its provider.
            relativeLayout.invalidate();
        }

        /**
         * Reads the tracker's flag, so it reflects the state GPSTracker last recorded.
         */
        private void updateGpsNetworkTextFields() {
            if( isGpsEnabled() ) {
                tvEnabledGPS.setText(getResources().getString(R.string.gps_on));
            } else {
                tvEnabledGPS.setText(getResources().getString(R.string.gps_off));
            }
        }

        //Set specific maximum speed limit on speed plus button press
        public void onClickPlus(View view) {
            // There is no upper bound; with a step of 5 a limit of 60 becomes 65.
            maxSpeed += speedMore;
            tvMaxSpeed.setText(getResources().getString(R.string.maxSpeed1));
            String sMaxSpeed = ((int) maxSpeed) + " " + speedUnit;
            tvMaxSpeedKm_MPH.setText(sMaxSpeed);
            relativeLayout.invalidate();
        }

        //Set specific maximum speed limit on speed minus button press
        public void onClickMinus(View view) {
            // Never goes below 0: with a step of 5 a limit of 3 becomes 0, and a limit equal to
            // the step also becomes 0.
            if (maxSpeed > speedMore) {
                maxSpeed -= speedMore;
            } else {
                maxSpeed = 0;
            }
            tvMaxSpeed.setText(getResources().getString(R.string.maxSpeed1));
            String sMaxSpeed = ((int) maxSpeed) + " " + speedUnit;
            tvMaxSpeedKm_MPH.setText(sMaxSpeed);
            relativeLayout.invalidate();
        }

        //Set specific minimum speed limit on speed plus button press
        public void onClickPlusMin(View view) {
            // Raises the lower limit by the same step used for the upper limit, with no bound
            // above.
            minSpeed += speedMore;
            tvMinSpeed.setText(getResources().getString(R.string.minSpeed1));
            String sMinSpeed = ((int) minSpeed) + " " + speedUnit;
            tvMinSpeedKm_MPH.setText(sMinSpeed);
            relativeLayout.invalidate();
        }

        //Set specific minimum speed limit on speed minus button press
        public void onClickMinusMin(View view) {
            // Clamps the lower limit at 0 in the same way as onClickMinus.
            if (minSpeed > speedMore) {
                minSpeed -= speedMore;
            } else {
                minSpeed = 0;
            }
            tvMinSpeed.setText(getResources().getString(R.string.minSpeed1));
            String sMinSpeed = ((int) minSpeed) + " " + speedUnit;
            tvMinSpeedKm_MPH.setText(sMinSpeed);
            relativeLayout.invalidate();
        }

        //Set specific maximum speed limit on Button1 press
        public void onClick1(View view) {
            // Presets are taken as numbers in the unit currently shown; no conversion is applied,
            // so 60 means 60 mph while mph is selected.
            maxSpeed = numberButton1;
            tvMaxSpeed.setText(getResources().getString(R.string.maxSpeed1));
            String sMaxSpeed = ((int) maxSpeed) + " " + speedUnit;
            tvMaxSpeedKm_MPH.setText(sMaxSpeed);
            relativeLayout.invalidate();
        }

        //Set specific maximum speed limit on Button2 press
        public void onClick2(View view) {
            maxSpeed = numberButton2;
            tvMaxSpeed.setText(getResources().getString(R.string.maxSpeed1));
            String sMaxSpeed = ((int) maxSpeed) + " " + speedUnit;
            tvMaxSpeedKm_MPH.setText(sMaxSpeed);
            relativeLayout.invalidate();
        }

        //Set specific maximum speed limit on Button3 press
        public void onClick3(View view) {
            maxSpeed = numberButton3;
            tvMaxSpeed.setText(getResources().getString(R.string.maxSpeed1));
            String sMaxSpeed = ((int) maxSpeed) + " " + speedUnit;
            tvMaxSpeedKm_MPH.setText(sMaxSpeed);
            relativeLayout.invalidate();
        }

        //Set specific maximum speed limit on Button4 press
        public void onClick4(View view) {
            maxSpeed = numberButton4;
            tvMaxSpeed.setText(getResources().getString(R.string.maxSpeed1));
            String sMaxSpeed = ((int) maxSpeed) + " " + speedUnit;
            tvMaxSpeedKm_MPH.setText(sMaxSpeed);
            relativeLayout.invalidate();
        }

        //Action bar
        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            // Kept so onResume can change the exit item's flags after the settings screen is left.
            this.menu = menu;
            //Inflate the menu, this adds items to the action bar if the latter is present
            getMenuInflater().inflate(R.menu.main, menu);
            MenuItem exit = menu.findItem(R.id.exit);
            if (exitButtonIsVisible == true) {
                exit.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            } else {
                exit.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
            return true;
        }

        //Process actions on action bar item clicks
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            //Handle item selection
            if (item.getItemId() == R.id.action_settings) {
                Intent intent = new Intent();
                intent.setClass(this, SettingsActivity.class);
                startActivity(intent);
                return true;
            } else if (item.getItemId() == R.id.full_screen) {
                // Full screen hides every control and the normal readout and shows only the large
                // one; INVISIBLE keeps their layout space. isInFullScreen is not persisted, so
                // each new instance starts in the normal view.
                if (isInFullScreen == false) {
                    plusButton.setVisibility(View.INVISIBLE);
                    minusButton.setVisibility(View.INVISIBLE);
                    button1.setVisibility(View.INVISIBLE);
                    button2.setVisibility(View.INVISIBLE);
                    button3.setVisibility(View.INVISIBLE);
                    button4.setVisibility(View.INVISIBLE);
                    tvEnabledGPS.setVisibility(View.INVISIBLE);
                    tvMaxSpeed.setVisibility(View.INVISIBLE);
                    tvMaxSpeedKm_MPH.setVisibility(View.INVISIBLE);
                    plusMinButton.setVisibility(View.INVISIBLE);
                    minusMinButton.setVisibility(View.INVISIBLE);
                    tvMinSpeed.setVisibility(View.INVISIBLE);
                    tvMinSpeedKm_MPH.setVisibility(View.INVISIBLE);
                    tvSpeedGPS.setVisibility(View.INVISIBLE);
                    tvSpeedGPSFullScreen.setVisibility(View.VISIBLE);
                    isInFullScreen = true;
                } else {
                    plusButton.setVisibility(View.VISIBLE);
                    minusButton.setVisibility(View.VISIBLE);
                    button1.setVisibility(View.VISIBLE);
                    button2.setVisibility(View.VISIBLE);
                    button3.setVisibility(View.VISIBLE);
                    button4.setVisibility(View.VISIBLE);
                    tvEnabledGPS.setVisibility(View.VISIBLE);
                    tvMaxSpeed.setVisibility(View.VISIBLE);
                    tvMaxSpeedKm_MPH.setVisibility(View.VISIBLE);
                    // The lower-limit controls come back only when that option is enabled,
                    // matching what onResume shows.
                    if (isMinLimitCheck == true) {
                        plusMinButton.setVisibility(View.VISIBLE);
                        minusMinButton.setVisibility(View.VISIBLE);
                        tvMinSpeed.setVisibility(View.VISIBLE);
                        tvMinSpeedKm_MPH.setVisibility(View.VISIBLE);
                    }
                    tvSpeedGPS.setVisibility(View.VISIBLE);
                    tvSpeedGPSFullScreen.setVisibility(View.INVISIBLE);
                    isInFullScreen = false;
                }
                return true;
            } else if (item.getItemId() == R.id.speed_settings) {
                // SumActivity receives the preferences through a static field that has to be
                // assigned before it starts.
                SumActivity.prefs = prefs;
                Intent intent = new Intent();
                intent.setClass(this, SumActivity.class);
                startActivity(intent);
                return true;
            } else if (item.getItemId() == R.id.rate_settings) {
                rateTheApp("First click");
                return true;
            } else if (item.getItemId() == R.id.more_apps) {
                // Saves before handing off to the external viewer, then logs the choice.
                saving();
                Bundle bundle0 = new Bundle();
                bundle0.putString(FirebaseAnalytics.Param.ITEM_ID, "More apps");
                bundle0.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Menu");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle0);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer"));
                startActivity(intent);
                return true;
            } else if (item.getItemId() == R.id.map) {
                Intent intent = new Intent();
                intent.setClass(this, MapsActivity.class);
                startActivity(intent);
                return true;
            } else if (item.getItemId() == R.id.exit) {
                // Cleans up and finishes; finishing passes through onPause, which calls saving.
                appClosingPreparation();
                finish();
            }
            return super.onOptionsItemSelected(item);
        }

        /**
         * Shows a two-step dialog: yes to the first question opens a second that offers the store
         * listing, no opens an email chooser. Every answer logs a SELECT_CONTENT event whose
         * ITEM_ID names the answer; entryPoint is only the ID logged for where it was opened.
         */
        private void rateTheApp(final String entryPoint) {
            final Bundle bundle0 = new Bundle();
            bundle0.putString(FirebaseAnalytics.Param.ITEM_ID, entryPoint);
            bundle0.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Rating");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle0);
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.dialog_about_title);
            // Captured because inside the listener this refers to the listener, and the second
            // dialog needs the activity context.
            final Context con = this;
            dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int i) {
                    final Bundle bundle1 = new Bundle();
                    bundle1.putString(FirebaseAnalytics.Param.ITEM_ID, "Like the app");
                    bundle1.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Rating");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle1);

                    AlertDialog.Builder dialog2 = new AlertDialog.Builder(con);
                    dialog2.setTitle(R.string.dialog_rate_title);

                    dialog2.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int i) {
                            final Bundle bundle2 = new Bundle();
                            bundle2.putString(FirebaseAnalytics.Param.ITEM_ID, "Want to star");
                            bundle2.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Rating");
                            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle2);

                            //Remember that the rating dialog was answered
                            SharedPreferences.Editor ed = prefs.edit();
                            // Marks the prompt answered so the launch counter in onCreate never
                            // shows it again.
                            ed.putBoolean("wasRated", true);
                            ed.apply();

                            dlg.dismiss();

                            // Saves before the store page takes the user away from this screen.
                            saving();

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.melnovio.location.AntonKlimakov"));
                            startActivity(intent);
                        }
                    });

                    dialog2.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int i) {
                            final Bundle bundle3 = new Bundle();
                            bundle3.putString(FirebaseAnalytics.Param.ITEM_ID, "Do not want to star");
                            bundle3.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Rating");
                            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle3);

                            dlg.dismiss();
                        }
                    });

                    dialog2.create().show();
                    // The first dialog is dismissed after the second one has been shown.
                    dlg.dismiss();
                }
            });
            dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dlg, int i) {
                    final Bundle bundle4 = new Bundle();
                    bundle4.putString(FirebaseAnalytics.Param.ITEM_ID, "Do not like the app");
                    bundle4.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Rating");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle4);

                    //Remember that the rating dialog was answered
                    SharedPreferences.Editor ed = prefs.edit();
                    // The negative answer counts as answered too, so the launch prompt is not
                    // repeated.
                    ed.putBoolean("wasRated", true);
                    ed.apply();

                    dlg.dismiss();

                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});
                    // The message/rfc822 type narrows the chooser to apps that can send email, and
                    // EXTRA_EMAIL prefills the recipient.
                    emailIntent.setType("message/rfc822");
                    startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
                }
            });
            dialog.create().show();
        }

        /**
         * Removes both tracker listeners so no more updates call into this activity, releases the
         * alarm, and cancels all notifications including the ongoing one. gpsTracker is set by
         * init in onResume, which runs before back or exit can be pressed.
         */
        private void appClosingPreparation () {
            gpsTracker.deleteOnStatusChangedListener();
            gpsTracker.deleteSpeedOnEventListener();

            releaseSoundResources();

            // cancelAll removes every notification this app posted, including the one
            // showNotification marks as ongoing.
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();

            final Bundle bundle7 = new Bundle();
            bundle7.putString(FirebaseAnalytics.Param.ITEM_ID, "Exit");
            bundle7.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Menu");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle7);
        }

        private static final int NOTIFICATION_ID = 1;
        private static final String NOTIFICATION_CHANNEL_ID = "my_notification_channel";

        /**
         * Builds an ongoing notification that reopens this activity when tapped; on Android 8 and
         * later it first creates the channel it posts to.
         */
        public void showNotification() {
            // Get the NotificationManager system service
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);

            // Channels exist only from API 26; creating one with an ID that already exists does
            // not add a second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;

                NotificationChannel mChannel = new NotificationChannel(
                        NOTIFICATION_CHANNEL_ID, "My Notifications", importance);
                // Configure the notification channel.
                mChannel.setDescription("Channel description");

                if (mNotificationManager != null) {
                    mNotificationManager.createNotificationChannel(mChannel);
                }
            }

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                            .setSmallIcon(R.drawable.ic_directions_car_white_24dp)
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setContentText(getResources().getString(R.string.notif_text))
                            .setOngoing(true);

            // Creates an Intent for the Activity
            Intent notifyIntent = new Intent(this, MainActivity.class);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            // The PendingIntent carries this activity's parent stack, and FLAG_UPDATE_CURRENT
            // makes a repeat call update the existing PendingIntent instead of making a new one.
            stackBuilder.addParentStack(MainActivity.class);

            // Adds the Intent to the top of the stack
            stackBuilder.addNextIntent(notifyIntent);
            // Gets a PendingIntent containing the entire back stack
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            mBuilder.setContentIntent(resultPendingIntent);

            // Issue the notification
            if (mNotificationManager != null) {
                // The fixed NOTIFICATION_ID means every call replaces the same notification.
                mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
            }
        }

        /**
         * Reads the tracker's field, so it needs init to have assigned gpsTracker first.
         */
        private boolean isGpsEnabled() {
            return gpsTracker.isGPSEnabled;
        }

        protected boolean isGpsPermissionGranted(Activity activity) {
            if ( ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
                return true;
            }
            return false;
        }

        protected void requestGpsPermission(Activity activity) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }

        /**
         * The rationale call is true when the user denied the permission before without blocking
         * further requests; then this explains and sends them to the app settings instead of
         * asking again.
         */
        protected void checkGpsPermissionAndRequestIfNeeded(Activity activity) {
            if ( !isGpsPermissionGranted(activity) ) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.ACCESS_FINE_LOCATION)) {

                    displayPromptForEnablingGPSPermission(activity);

                } else {

                    requestGpsPermission(activity);

                }

            }
        }

        public void displayPromptForEnablingGPSPermission(final Activity activity) {

            final AlertDialog.Builder builder =  new AlertDialog.Builder(activity);

            builder.setTitle(R.string.gpsPermissionTitle)
                    .setMessage(R.string.gpsPermissionAllow)
                    .setPositiveButton(R.string.action_settings, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            startInstalledAppDetailsActivity(activity);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
            builder.create().show();
        }

        /**
         * Start Installed App Details Activity showing current app
         */
        public static void startInstalledAppDetailsActivity(final Activity activity) {

            // A null activity just returns, so callers need not check.
            if (activity == null) return;

            final Intent i = new Intent();
            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.setData(Uri.parse("package:" + activity.getPackageName()));
            // The app details screen opens in its own task and is kept out of history and the
            // recents list.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            activity.startActivity(i);
        }

        public void displayPromptForEnablingGPS(final Activity activity) {

            final AlertDialog.Builder builder =  new AlertDialog.Builder(activity);

            builder.setTitle(R.string.gpsTitle)
                    .setMessage(R.string.gpsAllow)
                    .setPositiveButton(R.string.action_settings, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            // Opens the system location settings, where GPS can be turned on; the
                            // label updates on the next status change.
                            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
            // The dialog is shown only if the activity is not finishing, because the delayed
            // callback in onResume can run after it has been left; any failure to show is logged
            // and reported.
            try {
                if ( !activity.isFinishing() ) {
                    builder.create().show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                final Bundle bundle8 = new Bundle();
                bundle8.putString(FirebaseAnalytics.Param.ITEM_ID, "Gps opening dialog exception");
                bundle8.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Error");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle8);
            }
        }

        /**
         * Result of requestGpsPermission; after a grant it asks to turn GPS on if it is off. A
         * denial or cancellation does nothing here, and the next onResume checks again.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
            switch (requestCode) {
                case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {

                        if ( !isGpsEnabled() ) {
                            displayPromptForEnablingGPS(MainActivity.this);
                        }
                    }

                }
            }
        }

        /**
         * Loads the alarm if none is loaded, then starts it only when it is not already playing;
         * any failure to start is logged.
         */
        private void playSound() {
            if (mediaPlayer == null) {
                stopIfPossibleAndReloadSound();
            }

            try {
                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Stopping is done by releasing the player and building a freshly prepared one, so the
         * next start plays from the beginning.
         */
        private void stopSound() {
            stopIfPossibleAndReloadSound();
        }

        private void stopIfPossibleAndReloadSound() {
            releaseSoundResources();

            loadSongFromUrl();
        }

        /**
         * Stops only a playing player, always releases it, and then sets the field to null so
         * playSound loads a new one on demand.
         */
        private void releaseSoundResources() {
            if(mediaPlayer != null) {
                if(mediaPlayer.isPlaying()) {
                    try {
                        mediaPlayer.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    mediaPlayer.release();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            mediaPlayer = null;
        }

        private void loadSongFromUrl() {
            // Uses the saved song URI when one was picked, and otherwise a resource URI inside
            // this package.
            Uri pickedSong = Uri.parse(prefs.getString(APP_PREFERENCES_PICKED_SONG, "android.resource://com.melnovio.location.AntonKlimakov/" + R.raw.shot));
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                mediaPlayer.setDataSource(getApplicationContext(), pickedSong);
                // Looping keeps the alarm going until stopSound; prepare is synchronous, so the
                // player is ready to start when this method returns.
                mediaPlayer.setLooping(true);
                mediaPlayer.prepare();
            } catch (Exception e) {
                // On failure the user sees a toast and an error event is logged; the field still
                // holds the new player, not prepared, so a later start in playSound fails inside
                // its try.
                e.printStackTrace();
                Toast.makeText(this, R.string.songException, Toast.LENGTH_LONG).show();

                final Bundle bundle9 = new Bundle();
                bundle9.putString(FirebaseAnalytics.Param.ITEM_ID, "Sound load exception");
                bundle9.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Error");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle9);
            }
        }

        private void loadSongPredefined() {
            mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.shot);
            mediaPlayer.setLooping(true);
        }

    }
