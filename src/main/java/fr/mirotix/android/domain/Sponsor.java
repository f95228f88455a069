/*
 * Serializable sponsor texts: an introduction, an email subject and body, an SMS text, and
 * facebook and twitter strings.
 */
package fr.mirotix.android.domain;

import java.io.Serializable;

public class Sponsor implements Serializable {
    public String emailBody;
    public String emailSubject;
    public String facebook;
    public String introduction;
    public String sms;
    public String twitter;
}
