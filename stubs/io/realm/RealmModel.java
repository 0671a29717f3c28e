// In-memory stand-in for Realm's io.realm API (Realm's native core cannot load on this JVM).
// Replaces io.realm.RealmModel: the marker interface of storable classes.
package io.realm;

public interface RealmModel {
}
