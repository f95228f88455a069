/*
 * A User with client-only data: address, credit, a bill count, favorite Marker entries and
 * referees.
 */
package fr.mirotix.android.domain;

import java.util.List;

public class Client extends User {
    public Address address;
    public int billsCount;
    public String birthDate;
    public String company;
    public Credit credit;
    public List<Marker> favorites;
    public List<Referee> referees;

}
