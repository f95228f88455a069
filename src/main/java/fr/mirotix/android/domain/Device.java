/*
 * Device registration data with the inherited error field: registration id and type, a badge
 * count, a version, and an outdated flag with a store URL.
 */
package fr.mirotix.android.domain;

import fr.mirotix.android.domain.requestbody.ErrorResponse;

public class Device extends ErrorResponse{
    public int badge;
    public String message;
    public boolean outdated;
    public String registrationId;
    public String registrationType;
    public String storeUrl;
    public String version;
}
