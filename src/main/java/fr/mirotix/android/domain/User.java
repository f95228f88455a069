/*
 * Serializable base account record extended by Client and Driver, which also carries the inherited
 * error field. It holds password, confirmation and token strings, profile fields, an avatar with
 * its encoded form, a nested Device and an order count.
 */
package fr.mirotix.android.domain;

import fr.mirotix.android.domain.requestbody.ErrorResponse;

import java.io.Serializable;

public class User extends ErrorResponse implements Serializable {
    public String authenticationToken;
    public String avatar;
    public String avatarEncoded;
    public String confirmPassword;
    public String confirmedAt;
    public Device device;
    public String email;
    public String firstName;
    public String key;
    public String lastName;
    public int ordersCount;
    public String password;
    public String phone;
    public String sponsor;
    public String sponsorLogin;
}
