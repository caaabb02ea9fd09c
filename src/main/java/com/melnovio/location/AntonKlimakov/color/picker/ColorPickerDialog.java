package com.melnovio.location.AntonKlimakov.color.picker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Plain colour picker: a preview of the colour above one bar each for red, green and blue, all
 * starting from the initial colour. OK hands the colour and the key to the listener and closes.
 */
public class ColorPickerDialog extends AlertDialog {

    private final OnColorChangedListener mListener;
    private final String mKey;
    private int mColor;

    public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor, String key) {
        super(context);
        mListener = listener;
        mColor = initialColor;
        mKey = key;

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final View preview = new View(context);
        preview.setBackgroundColor(mColor);
        layout.addView(preview, LinearLayout.LayoutParams.MATCH_PARENT, 150);

        // Red, green and blue sit at these bit offsets of the colour; alpha is kept as it is.
        for (final int shift : new int[]{16, 8, 0}) {
            SeekBar bar = new SeekBar(context);
            bar.setMax(255);
            bar.setProgress((mColor >> shift) & 0xFF);
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    mColor = (mColor & ~(0xFF << shift)) | (progress << shift);
                    preview.setBackgroundColor(mColor);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            layout.addView(bar);
        }
        setView(layout);

        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mListener.colorChanged(mColor, mKey);
            }
        });
    }
}
