package app.util.pair;

/**
 * Holds two public, mutable values. Equality and hash are computed from their current contents, so
 * changing a field while the pair is a map key loses that entry.
 */
public class Pair<F, S> {
    public F first;
    public S second;

    /**
     * Null-safe on both fields: two pairs with null in the same slot are equal. Any Pair compares
     * equal regardless of its type parameters.
     */
    public boolean equals(Object obj) {
        boolean z = false;
        if (!(obj instanceof Pair)) {
            return false;
        }
        Pair pair = (Pair) obj;
        Object f = pair.first;
        F f2 = this.first;
        if ((f == f2 || (f != null && f.equals(f2))) && (pair.second == this.second || (pair.second != null && pair.second.equals(this.second)))) {
            z = true;
        }
        return z;
    }

    public Pair(F f, S s) {
        this.first = f;
        this.second = s;
    }

    /**
     * XOR of the two hashes. A null field contributes 0, and equal hashes cancel out, so a pair
     * whose two fields hash to 7 and 7 gets hash 0.
     */
    public int hashCode() {
        int i;
        F f = this.first;
        int i2 = 0;
        if (f == null) {
            i = 0;
        } else {
            i = f.hashCode();
        }
        S s = this.second;
        if (s != null) {
            i2 = s.hashCode();
        }
        return i ^ i2;
    }

    public String toString() {
        return "Pair{" + this.first + " " + this.second + "}";
    }
}
