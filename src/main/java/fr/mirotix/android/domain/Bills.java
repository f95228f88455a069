/*
 * Wraps a list of Bill objects together with the inherited error field.
 */
package fr.mirotix.android.domain;

import fr.mirotix.android.domain.requestbody.ErrorResponse;

import java.util.List;

public class Bills extends ErrorResponse {
    public List<Bill> bills;
}
