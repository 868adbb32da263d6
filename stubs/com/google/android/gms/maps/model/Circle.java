// Stand-in for Google Maps' Circle: a circle kept on the map until remove().
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {

    private final List<Circle> mOwner;

    public Circle(List<Circle> owner) {
        mOwner = owner;
    }

    public void remove() {
        mOwner.remove(this);
    }
}
