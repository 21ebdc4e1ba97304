// Stand-in for the Mapbox Maps SDK v11 (not served): ScaleBarPlugin. It draws nothing; it keeps whether it is on.
package com.mapbox.maps.plugin.scalebar;

public final class ScaleBarPlugin {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
