package com.solmevan.wnycmap;

/**
 * Manifest class for the application.
 */
public final class Manifest {
    /**
     * Permission name, prefixed with the app package.
     */
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.solmevan.wnycmap.permission.MAPS_RECEIVE";
    }
}
