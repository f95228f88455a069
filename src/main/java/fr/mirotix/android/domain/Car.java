/*
 * Serializable car description, with a String key and an integer seat count.
 */
package fr.mirotix.android.domain;

import java.io.Serializable;

public class Car implements Serializable {
    public String brand;
    public String key;
    public String licencePlate;
    public String model;
    public int seats;
    public String title;
}
