package io.realm;

/**
 * Stand-in for Realm's io.realm.Sort: the order of a query's sort.
 */
public enum Sort {
    ASCENDING,
    DESCENDING
}
