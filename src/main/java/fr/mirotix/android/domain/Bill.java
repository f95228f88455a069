/*
 * Serializable bill record that can also carry an error string through the ErrorResponse field it
 * inherits.
 */
package fr.mirotix.android.domain;

import fr.mirotix.android.domain.requestbody.ErrorResponse;

import java.io.Serializable;

public class Bill extends ErrorResponse implements Serializable {
    public Address address;
    public String company;
    public String createdAt;
    public String email;
    public String href;
    public int key;
    public String number;
    public int price;
}
