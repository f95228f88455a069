/*
 * Empty class that declares no fields and no methods.
 */
package fr.mirotix.android.domain;

public class Favorites {
}
