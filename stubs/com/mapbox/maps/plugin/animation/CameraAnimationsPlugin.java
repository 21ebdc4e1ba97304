// Stand-in for the Mapbox Maps SDK v11 (not served): CameraAnimationsPlugin. Nothing is animated: easeTo
// sets the end camera at once.
package com.mapbox.maps.plugin.animation;

import android.animation.Animator;

import com.mapbox.common.Cancelable;
import com.mapbox.maps.CameraOptions;
import com.mapbox.maps.MapboxMap;

public final class CameraAnimationsPlugin {

    private final MapboxMap mapboxMap;

    public CameraAnimationsPlugin(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    /** Sets the camera to the options; the animation options and listener are not used. */
    public Cancelable easeTo(CameraOptions cameraOptions, MapAnimationOptions animationOptions,
                             Animator.AnimatorListener animatorListener) {
        mapboxMap.setCamera(cameraOptions);
        return () -> { };
    }
}
