package com.arubanetworks.meridian.location;

import android.graphics.PointF;

import com.arubanetworks.meridian.editor.EditorKey;

/**
 * Stand-in for a Meridian SDK location fix, written from the app's callers: a map key and a point
 * on that map.
 */
public class MeridianLocation {

    private final EditorKey mMap;
    private final PointF mPoint;

    public MeridianLocation(EditorKey map, PointF point) {
        mMap = map;
        mPoint = point;
    }

    public EditorKey getMap() {
        return mMap;
    }

    public PointF getPoint() {
        return mPoint;
    }
}
