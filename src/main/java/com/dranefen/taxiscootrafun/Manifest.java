/*
 * Holds the app's custom permission names for cloud-to-device messaging and map receiving as
 * string constants.
 */
package com.dranefen.taxiscootrafun;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dranefen.taxiscootrafun.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.dranefen.taxiscootrafun.permission.MAPS_RECEIVE";
    }
}
