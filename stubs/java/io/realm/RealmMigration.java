// Stand-in for Realm Java's RealmMigration (in-memory Realm stub; migrations are never run).
package io.realm;

/** Upgrades a stored schema from oldVersion to newVersion. */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
