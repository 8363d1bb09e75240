// Stand-in for Realm Java's RealmConfiguration (in-memory Realm stub); configurations with the same path share one in-memory store.
package io.realm;

/**
 * Settings of a Realm. Its path is the app's files directory (captured when the Builder is made)
 * plus the file name; configurations with the same path open the same in-memory store.
 */
public class RealmConfiguration {

    static final String DEFAULT_REALM_NAME = "default.realm";

    final String name;
    final String path;
    final boolean allowQueriesOnUiThread;
    final boolean allowWritesOnUiThread;
    final boolean deleteRealmIfMigrationNeeded;

    private RealmConfiguration(Builder builder) {
        this.name = builder.name;
        this.path = builder.directory + java.io.File.separator + builder.name;
        this.allowQueriesOnUiThread = builder.allowQueriesOnUiThread;
        this.allowWritesOnUiThread = builder.allowWritesOnUiThread;
        this.deleteRealmIfMigrationNeeded = builder.deleteRealmIfMigrationNeeded;
    }

    public static class Builder {
        /**
         * Fixed in this stub, which has no name(String) as Realm's Builder does, so every
         * configuration gets the same path and store.
         */
        private final String name = DEFAULT_REALM_NAME;
        private final String directory;
        private boolean allowQueriesOnUiThread = true;
        private boolean allowWritesOnUiThread = false;
        private boolean deleteRealmIfMigrationNeeded;

        public Builder() {
            if (!Realm.isInitialized()) {
                throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            }
            this.directory = Realm.filesDirectory();
        }

        /** Recorded only; the stand-in makes no thread checks. */
        public Builder allowQueriesOnUiThread(boolean allow) {
            this.allowQueriesOnUiThread = allow;
            return this;
        }

        /** Recorded only; the stand-in makes no thread checks. */
        public Builder allowWritesOnUiThread(boolean allow) {
            this.allowWritesOnUiThread = allow;
            return this;
        }

        /** Recorded only; an in-memory store never needs a migration. */
        public Builder deleteRealmIfMigrationNeeded() {
            this.deleteRealmIfMigrationNeeded = true;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
