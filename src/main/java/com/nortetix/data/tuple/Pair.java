/*
 * Holds two values side by side in the public final fields a and b.
 */
package com.nortetix.data.tuple;

public class Pair<A, B> {
    public final A a;
    public final B b;

    public Pair(A a, B b) {
        this.a = a;
        this.b = b;
    }
}
