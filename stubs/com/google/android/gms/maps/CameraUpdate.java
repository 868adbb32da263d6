// Stand-in for Google Maps' CameraUpdate: a camera move, which this map does not draw.
package com.google.android.gms.maps;

public final class CameraUpdate {

    CameraUpdate() {
    }
}
