// In-memory stand-in for Realm's io.realm API (Realm's native core cannot load on this JVM).
// Replaces io.realm.RealmConfiguration and its Builder. The in-memory store has no schema versions
// and no thread checks, so the options are accepted and not used.
package io.realm;

public class RealmConfiguration {

    private RealmConfiguration() {
    }

    public static class Builder {

        /**
         * This works before Realm.init is called, while the library's Builder throws until init
         * has run.
         */
        public Builder() {
        }

        public Builder schemaVersion(long schemaVersion) {
            return this;
        }

        public Builder allowWritesOnUiThread(boolean allowWritesOnUiThread) {
            return this;
        }

        public Builder allowQueriesOnUiThread(boolean allowQueriesOnUiThread) {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
