/*
 * Serializable statistics: a float distance and integer sales per day, week and month.
 */
package fr.mirotix.android.domain;

import java.io.Serializable;

public class Statistics implements Serializable {
    public float distance;
    public int salesDay;
    public int salesMonth;
    public int salesWeek;
}
