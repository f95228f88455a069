/*
 * Serializable pairing of a postal Address with a latitude and longitude Position.
 */
package fr.mirotix.android.domain;

import java.io.Serializable;

public class Location implements Serializable {
    public Address address;
    public Position position;
}
