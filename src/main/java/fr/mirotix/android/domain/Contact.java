/*
 * Serializable contact details: an email and a messages string.
 */
package fr.mirotix.android.domain;

import java.io.Serializable;

public class Contact implements Serializable {
    public String email;
    public String messages;
}
