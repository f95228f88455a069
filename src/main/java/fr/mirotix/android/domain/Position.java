/*
 * Serializable coordinate pair held as double latitude and longitude.
 */
package fr.mirotix.android.domain;

import java.io.Serializable;

public class Position implements Serializable {
    public double latitude;
    public double longitude;
}
