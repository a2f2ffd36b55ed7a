package io.realm.internal;

/**
 * Stand-in for Realm's io.realm.internal.RealmObjectProxy, the interface of the proxy subclasses
 * that Realm's annotation processor generates for managed objects. This stand-in generates none,
 * so no object implements it; the model constructors test for it.
 */
public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
