/*
 * Immutable name and timestamp pair. Equality and hashing use both fields, and a null name is
 * allowed.
 */
package com.calravik.retail.android.internal.model;

public final class Token {
    public final String name;
    public final long timestamp;

    public Token(String name, long timestamp) {
        this.name = name;
        this.timestamp = timestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Token token = (Token) o;

        if (timestamp != token.timestamp) return false;
        // Two null names count as equal.
        return name != null ? name.equals(token.name) : token.name == null;

    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        // Folds the 64-bit timestamp into 32 bits by XOR-ing its high and low halves.
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        return result;
    }
}
