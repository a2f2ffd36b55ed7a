package io.realm;

/**
 * Stand-in for Realm's io.realm.RealmObject, the base class of the model classes. An object that a
 * query hands out is managed by its realm file's store; deleteFromRealm removes it from there.
 */
public abstract class RealmObject implements RealmModel {

    /** The store that holds this object; null while it is unmanaged. */
    transient RealmStore realmStore;

    public final void deleteFromRealm() {
        if (realmStore == null) {
            throw new IllegalStateException("This object is not managed by a Realm");
        }
        realmStore.delete(this);
    }
}
