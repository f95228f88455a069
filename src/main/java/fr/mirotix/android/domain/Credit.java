/*
 * Serializable set of four integer credit amounts: balance, loyalty, purchased and sponsor.
 */
package fr.mirotix.android.domain;

import java.io.Serializable;

public class Credit implements Serializable {
    public int balance;
    public int loyalty;
    public int purchased;
    public int sponsor;
}
