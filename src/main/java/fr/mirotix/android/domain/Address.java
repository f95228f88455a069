/*
 * Serializable postal address of street, zip code, city and country, all strings.
 */
package fr.mirotix.android.domain;

import java.io.Serializable;

public class Address implements Serializable {
    public String city;
    public String country;
    public String street;
    public String zipCode;
}
