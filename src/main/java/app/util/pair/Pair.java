/*
 * Mutable pair of two values with null-safe equality and hashing; two pairs are equal when both
 * their first and both their second values are equal.
 */
package app.util.pair;

public class Pair<F, S> {
    public F first;
    public S second;

    public boolean equals(Object obj) {
        boolean equal = false;
        if (!(obj instanceof Pair)) {
            return false;
        }
        Pair pair = (Pair) obj;
        Object otherFirst = pair.first;
        F thisFirst = this.first;
        // A null value matches only another null; otherwise equals is called on the other pair's
        // value with this pair's value as the argument.
        if ((otherFirst == thisFirst || (otherFirst != null && otherFirst.equals(thisFirst))) && (pair.second == this.second || (pair.second != null && pair.second.equals(this.second)))) {
            equal = true;
        }
        return equal;
    }

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public int hashCode() {
        // XOR of the two hashes, with null counting as 0, so (a, b) and (b, a) share a hash, and a
        // pair of two equal values hashes to 0. The fields are public and mutable, so changing
        // them while a pair is a hash key changes its hash.
        int firstHash;
        F first = this.first;
        int secondHash = 0;
        if (first == null) {
            firstHash = 0;
        } else {
            firstHash = first.hashCode();
        }
        S second = this.second;
        if (second != null) {
            secondHash = second.hashCode();
        }
        return firstHash ^ secondHash;
    }

    public String toString() {
        return "Pair{" + this.first + " " + this.second + "}";
    }
}
