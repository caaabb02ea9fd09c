/*
 * Callback that receives each Location fix; MapsActivity implements one for map updates.
 */
package com.melnovio.location.AntonKlimakov;

import android.location.Location;

public interface OnEventListener {
    void onEvent(Location location);
}
