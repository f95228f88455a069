/*
 * Serializable holder for one URL string named itunesUrl.
 */
package fr.mirotix.android.domain;

import java.io.Serializable;

public class SettingsUrls implements Serializable {
    public String itunesUrl;
}
