/*
 * Serializable map point that can also carry the inherited error field. Its Location holds both an
 * address and coordinates, and Order reuses this type for start, finish and driver.
 */
package fr.mirotix.android.domain;

import fr.mirotix.android.domain.requestbody.ErrorResponse;

import java.io.Serializable;

public class Marker extends ErrorResponse implements Serializable {
    public boolean available;
    public String href;
    public String icon;
    public String key;
    public Location location;
    public String subtitle;
    public String title;
    public String type;
}
