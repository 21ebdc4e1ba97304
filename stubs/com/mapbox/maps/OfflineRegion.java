// Stand-in for the Mapbox Maps SDK v11 (not served): OfflineRegion, an offline area of the older offline API,
// which the app still names but nothing of the stand-in makes.
package com.mapbox.maps;

public final class OfflineRegion {

    private final long identifier;
    private final byte[] metadata;

    OfflineRegion(long identifier, byte[] metadata) {
        this.identifier = identifier;
        this.metadata = metadata;
    }

    public long getIdentifier() {
        return identifier;
    }

    public byte[] getMetadata() {
        return metadata;
    }
}
