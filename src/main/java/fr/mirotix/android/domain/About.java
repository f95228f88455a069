/*
 * Serializable holder for about content: a title, text content and a URL.
 */
package fr.mirotix.android.domain;

import java.io.Serializable;

public class About implements Serializable {
    public String content;
    public String title;
    public String url;
}
