/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package fr.mirotix.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="fr.mirotix.android.permission.C2D_MESSAGE";
    }
}
