/*
 * Declares the app's Maps receive permission name as a string constant.
 */
package com.evralix.familysafe;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String MAPS_RECEIVE = "com.evralix.familysafe.permission.MAPS_RECEIVE";
    }
}
