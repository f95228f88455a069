/*
 * Serializable order record that also carries the inherited error field. Its start, finish and
 * driver are Marker objects, and notifiedDrivers is a list of them. It nests a Bill and a Payment,
 * and its status and every timestamp, such as createdAt, expiresAt and terminatedAt, are Strings.
 */
package fr.mirotix.android.domain;

import fr.mirotix.android.domain.requestbody.ErrorResponse;

import java.io.Serializable;
import java.util.List;

public class Order extends ErrorResponse implements Serializable {
    public Bill bill;
    public String comment;
    public String createdAt;
    public float distance;
    public Marker driver;
    public String expiresAt;
    public Marker finish;
    public String href;
    public String key;
    public boolean latest;
    public String messages;
    public List<Marker> notifiedDrivers;
    public String number;
    public Payment payment;
    public int price;
    public String ratingComment;
    public int ratingInStore;
    public int ratingScore;
    public String ride;
    public String runningAt;
    public Marker start;
    public String startedAt;
    public String status;
    public String terminatedAt;
}
