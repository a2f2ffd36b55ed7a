package io.realm.exceptions;

/**
 * Stand-in for Realm's io.realm.exceptions.RealmException: a failed Realm operation.
 */
public class RealmException extends RuntimeException {
    public RealmException(String detailMessage) {
        super(detailMessage);
    }
}
