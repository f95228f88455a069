/*
 * Wraps a list of Order objects together with the inherited error field.
 */
package fr.mirotix.android.domain;

import fr.mirotix.android.domain.requestbody.ErrorResponse;

import java.util.List;

public class OrdersHistory extends ErrorResponse {
    public List<Order> orders;
}
