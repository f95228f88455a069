/*
 * Serializable User with driver-specific data: address, company, identity and banking strings, the
 * Car driven, Statistics, and an available flag alongside the string time it last changed.
 */
package fr.mirotix.android.domain;

import java.io.Serializable;

public class Driver extends User implements Serializable {
    public Address address;
    public String apc;
    public String apcDate;
    public String availabilityChangedAt;
    public boolean available;
    public String bic;
    public String birthDate;
    public Car car;
    public String company;
    public String creditorFirstName;
    public String creditorLastName;
    public String drivingLicence;
    public String iban;
    public String siret;
    public Statistics statistics;
}
