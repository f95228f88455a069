/*
 * Plain class holding one confirmationToken string.
 */
package fr.mirotix.android.domain.requestbody;

public class ConfirmationCode {
    public String confirmationToken;
}
