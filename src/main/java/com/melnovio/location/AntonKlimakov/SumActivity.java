package com.melnovio.location.AntonKlimakov;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Trip summary: shows the maximum speed, the average speed and the number of limit violations
 * that MainActivity saved, in the unit the speed screen shows.
 */
public class SumActivity extends Activity {

    /**
     * Assigned by MainActivity before it starts this screen.
     */
    static SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sum);

        String speedUnit = getResources().getString(R.string.km_h);
        if (prefs.getString("change_speed", "km").equals("mp")) {
            speedUnit = getResources().getString(R.string.mp_h);
        }

        TextView tvMaxSpeedSum = findViewById(R.id.textMaxSpeedSum);
        TextView tvAverageSpeedSum = findViewById(R.id.textAverageSpeedSum);
        TextView tvNumberSpeeding = findViewById(R.id.textNumberSpeeding);

        tvMaxSpeedSum.setText(prefs.getInt(MainActivity.APP_PREFERENCES_MAX_SPEED_SUM, 0) + " " + speedUnit);
        tvAverageSpeedSum.setText(prefs.getInt(MainActivity.APP_PREFERENCES_AVERAGE_SPEED_SUM, 0) + " " + speedUnit);
        tvNumberSpeeding.setText(prefs.getInt(MainActivity.APP_PREFERENCES_NUMBER_OF_SPEEDING, 0) + "");
    }
}
