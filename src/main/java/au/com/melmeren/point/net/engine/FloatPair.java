/*
 * Mutable, serializable holder for two float values; the constructor assigns both through the
 * setters, so any rule added to a setter also applies at construction.
 */
package au.com.melmeren.point.net.engine;

import java.io.Serializable;

final class FloatPair implements Serializable {
    private float first;
    private float second;

    public FloatPair(float first, float second) {
        setFirst(first);
        setSecond(second);
    }

    public float getFirst() {
        return first;
    }

    public void setFirst(float first) {
        this.first = first;
    }

    public void setSecond(float second) {
        this.second = second;
    }
}
