/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package de.torlerel.gpsStatusFree;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="de.torlerel.gpsStatusFree.permission.C2D_MESSAGE";
    }
}
