/*
 * Callback through which ColorPickerDialog hands back the confirmed colour together with its key.
 */
package com.melnovio.location.AntonKlimakov.color.picker;

public interface OnColorChangedListener {
    void colorChanged(int color, String key);
}
