/*
 * It has no assertions, so it passes unless a step throws. Its output is one line of readouts per
 * speed and a screenshot, and it relies on AppTestBase to space the fixes one second apart.
 */
package com.melnovio.location.AntonKlimakov;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric: MainActivity through its real lifecycle, one GPS fix for each
 * speed in -Dspeeds (m/s), what the screen shows after each, and the screen saved as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends AppTestBase {

    @Test
    public void start() throws Exception {
        MainActivity activity = launch().get();
        // With the default list the speeds are 5, 20 and 30 m/s, which the screen shows as 18, 72
        // and 108 km/h at a factor of 3.6.
        for (String speed : System.getProperty("speeds", "5,20,30").split(",")) {
            fix(Float.parseFloat(speed.trim()));
            int background = ((ColorDrawable) activity.findViewById(R.id.relativeLayout).getBackground()).getColor();
            // Masking with 0xFFFFFF drops the alpha byte so the colour prints as six hex digits;
            // for example, opaque black 0xFF000000 prints as #000000.
            System.out.printf("%s m/s: speed %s %s, upper limit %s, %s, background #%06X, alarm %s%n",
                    speed.trim(), text(activity, R.id.tvSpeedGPS), activity.speedUnit,
                    text(activity, R.id.textMaxSpeedKm_MPH), text(activity, R.id.tvEnabledGPS),
                    background & 0xFFFFFF, MainActivity.mediaPlayer.isPlaying() ? "playing" : "silent");
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        File png = new File("target/speed-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved as " + png.getAbsolutePath());
    }
}
