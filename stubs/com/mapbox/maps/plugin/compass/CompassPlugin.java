// Stand-in for the Mapbox Maps SDK v11 (not served): CompassPlugin. It draws nothing; it keeps its settings
// and click listeners, and performClick() stands for a tap on the compass.
package com.mapbox.maps.plugin.compass;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CompassPlugin {

    private final List<OnCompassClickListener> clickListeners = new CopyOnWriteArrayList<>();
    private boolean enabled = true;
    private boolean visibility = true;
    private boolean fadeWhenFacingNorth = true;
    private int position;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setVisibility(boolean visibility) {
        this.visibility = visibility;
    }

    public boolean getVisibility() {
        return visibility;
    }

    public void setFadeWhenFacingNorth(boolean fadeWhenFacingNorth) {
        this.fadeWhenFacingNorth = fadeWhenFacingNorth;
    }

    /** @param position a android.view.Gravity value */
    public void setPosition(int position) {
        this.position = position;
    }

    public void addCompassClickListener(OnCompassClickListener listener) {
        clickListeners.add(listener);
    }

    /** Test hook: a tap on the compass, which calls the click listeners while it is enabled. */
    public void performClick() {
        if (!enabled) {
            return;
        }
        for (OnCompassClickListener listener : clickListeners) {
            listener.onCompassClick();
        }
    }
}
