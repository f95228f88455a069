/*
 * Wraps a list of Marker objects together with the inherited error field.
 */
package fr.mirotix.android.domain;

import fr.mirotix.android.domain.requestbody.ErrorResponse;

import java.util.List;

public class Surroundings extends ErrorResponse {
    public List<Marker> markers;
}
