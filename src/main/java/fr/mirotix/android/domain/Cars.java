/*
 * Wraps a list of Car objects together with the inherited error field.
 */
package fr.mirotix.android.domain;

import fr.mirotix.android.domain.requestbody.ErrorResponse;

import java.util.List;

public class Cars extends ErrorResponse{
    public List<Car> cars;
}
