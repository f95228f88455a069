/*
 * One class holding request parameters for login, password reset, device, status, licence plate,
 * price and rating.
 */
package fr.mirotix.android.domain.requestbody;

import fr.mirotix.android.domain.Device;

public class JSONParams {
    public String login;
    public String password;
    public Device device;
    public String status;
    public String passwordConfirmation;
    public String resetPasswordToken;
    public String licencePlate;
    public int price;
    public int ratingScore;
    public String ratingcomment;

    public JSONParams() {}

    /**
     * Sets only login and password. Every other field keeps its default value of null or 0.
     */
    public JSONParams(String login, String password) {
        this.login = login;
        this.password  = password;
    }
}
