/*
 * Key type whose instances are all equal to one another: equals accepts any IdentityKey, and
 * hashCode is the constant 37, which keeps the two consistent.
 */
package app.util.identity;

import java.util.IdentityHashMap;

public class IdentityKey implements Marker {
    public static class IdentityHolder<K> {
        public IdentityHolder() {
            new IdentityHashMap<K, K>();
        }
    }

    public boolean equals(Object obj) {
        return obj instanceof IdentityKey;
    }

    /**
     * Because every instance is equal and hashes alike, all IdentityKeys used as keys in a hash
     * map land on one single entry.
     */
    public int hashCode() {
        return 37;
    }

    public IdentityKey(boolean ignored) {
        new ThreadLocal<IdentityHolder<Object>>() {
            @Override
            public IdentityHolder<Object> initialValue() {
                return new IdentityHolder<>();
            }
        };
        new ThreadLocal<IdentityHolder<Object>>() {
            @Override
            public IdentityHolder<Object> initialValue() {
                return new IdentityHolder<>();
            }
        };
        new ThreadLocal<IdentityHolder<Object>>() {
            @Override
            public IdentityHolder<Object> initialValue() {
                return new IdentityHolder<>();
            }
        };
    }
}
