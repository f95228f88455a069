/*
 * Serializable news item with separate list and detail illustration strings, a promoted flag, and
 * a string publishedAt time.
 */
package fr.mirotix.android.domain;

import java.io.Serializable;

public class News implements Serializable {
    public String category;
    public String content;
    public String illustrationDetail;
    public String illustrationList;
    public String key;
    public boolean promoted;
    public String publishedAt;
    public String subtitle;
    public String title;
}
