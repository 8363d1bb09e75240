// Stand-in for Realm Java's Sort (in-memory Realm stub).
package io.realm;

/** Order used by RealmQuery.sort. */
public enum Sort {
    ASCENDING,
    DESCENDING
}
