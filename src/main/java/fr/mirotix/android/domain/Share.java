/*
 * Serializable share data: a URL plus email, facebook and twitter strings.
 */
package fr.mirotix.android.domain;

import java.io.Serializable;

public class Share implements Serializable {
    public String email;
    public String facebook;
    public String twitter;
    public String url;
}
