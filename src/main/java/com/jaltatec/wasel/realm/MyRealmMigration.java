/*
 * Realm migration whose migrate method changes nothing for any pair of versions.
 */
package com.jaltatec.wasel.realm;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;

public class MyRealmMigration implements RealmMigration {

  @Override public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
  }
}
