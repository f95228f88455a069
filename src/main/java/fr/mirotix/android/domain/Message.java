/*
 * One chat message, with a boolean author flag and createdAt kept as a string.
 */
package fr.mirotix.android.domain;

public class Message {
    public boolean author;
    public String avatar;
    public String content;
    public String createdAt;
    public String name;
}
