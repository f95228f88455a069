/*
 * Serializable card data. Month, year and cvv are strings, so a value such as 05 keeps its leading
 * zero.
 */
package fr.mirotix.android.domain;

import java.io.Serializable;

public class CreditCard implements Serializable {
    public String cvv;
    public String firstName;
    public String lastName;
    public String month;
    public String number;
    public String year;
}
