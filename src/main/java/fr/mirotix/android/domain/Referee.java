/*
 * Serializable referee entry with names, a key, a link, and created and activated times as
 * strings.
 */
package fr.mirotix.android.domain;

import java.io.Serializable;

public class Referee implements Serializable {
    public String activatedAt;
    public String createdAt;
    public String firstName;
    public String href;
    public String key;
    public String lastName;
}
