/*
 * Serializable settings response that groups About, Contact, Share, Sponsor and SettingsUrls
 * sections with the inherited error field.
 */
package fr.mirotix.android.domain;

import fr.mirotix.android.domain.requestbody.ErrorResponse;

import java.io.Serializable;

public class Settings extends ErrorResponse implements Serializable{
    public About about;
    public Contact contact;
    public Share share;
    public Sponsor sponsor;
    public SettingsUrls urls;
}
