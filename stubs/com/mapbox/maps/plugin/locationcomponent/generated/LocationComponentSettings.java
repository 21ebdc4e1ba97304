// Stand-in for the Mapbox Maps SDK v11 (not served): LocationComponentSettings, the settings of the location
// component that the app changes.
package com.mapbox.maps.plugin.locationcomponent.generated;

public final class LocationComponentSettings {

    private boolean enabled;
    private boolean pulsingEnabled;

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getPulsingEnabled() {
        return pulsingEnabled;
    }

    public void setPulsingEnabled(boolean pulsingEnabled) {
        this.pulsingEnabled = pulsingEnabled;
    }
}
