/*
 * Latitude, longitude and radius, all held as strings rather than numbers.
 */
package fr.mirotix.android.domain.requestbody;

public class SurroundingsTarget {
    public String latitude;
    public String longitude;
    public String radius;
}
