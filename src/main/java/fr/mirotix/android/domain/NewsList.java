/*
 * Wraps a list of News items together with the inherited error field.
 */
package fr.mirotix.android.domain;

import fr.mirotix.android.domain.requestbody.ErrorResponse;

import java.util.List;

public class NewsList extends ErrorResponse {
    public List<News> news;
}
