package io.realm;

/**
 * Stand-in for Realm's io.realm.RealmList (a list field of a model). No model has one; only the Rx
 * factory names the type.
 */
public class RealmList<E> {
}
