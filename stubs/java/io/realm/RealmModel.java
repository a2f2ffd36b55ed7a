package io.realm;

/**
 * Stand-in for Realm's io.realm.RealmModel: the type of every object a realm stores.
 */
public interface RealmModel {
}
