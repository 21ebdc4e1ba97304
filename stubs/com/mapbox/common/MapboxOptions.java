// Stand-in for Mapbox Common (not served): MapboxOptions, where the app sets its access token.
package com.mapbox.common;

/**
 * Holds the access token. The stand-in never goes to the network, so the token is only kept.
 */
public final class MapboxOptions {

    private static String accessToken;

    private MapboxOptions() {
    }

    public static void setAccessToken(String token) {
        accessToken = token;
    }
}
