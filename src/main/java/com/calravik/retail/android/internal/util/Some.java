package com.calravik.retail.android.internal.util;

import java.util.Objects;

/**
 * An {@link Option} holding a value.
 */
public final class Some<T> extends Option<T> {

    private final T value;

    /**
     * Holds the value as given. A null is kept too (a settings row holding NULL reads as
     * Some(null)); Options.optionOf is the null-to-None form.
     */
    public Some(T value) {
        this.value = value;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public T get() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Some)) {
            return false;
        }
        return Objects.equals(value, ((Some<?>) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return "Some(" + value + ")";
    }
}
