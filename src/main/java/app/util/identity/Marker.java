/*
 * Marker interface with no members; IdentityKey implements it.
 */
package app.util.identity;

public interface Marker {
}
