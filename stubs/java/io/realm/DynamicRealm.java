// Stand-in for Realm Java's DynamicRealm (in-memory Realm stub); only the type is needed by RealmMigration.
package io.realm;

/** The schema-level view of a Realm handed to a migration. The in-memory store has no schema to change. */
public final class DynamicRealm {
    DynamicRealm() {
    }
}
