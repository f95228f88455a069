/*
 * Serializable payment with an integer amount, its CreditCard, a mode and a transaction id.
 */
package fr.mirotix.android.domain;

import java.io.Serializable;

public class Payment implements Serializable {
    public int amount;
    public CreditCard creditCard;
    public String key;
    public String mode;
    public String transactionId;
}
