/*
 * Contract for checks that report whether Realm files are present.
 */
package jp.co.galrotra.daction360.database.migration;

public interface RealmFileCheck {
    boolean exists();
}
