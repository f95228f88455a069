/*
 * Wraps a list of Message objects together with the inherited error field.
 */
package fr.mirotix.android.domain;

import fr.mirotix.android.domain.requestbody.ErrorResponse;

import java.util.List;

public class MessageList extends ErrorResponse {
    public List<Message> messages;
}
