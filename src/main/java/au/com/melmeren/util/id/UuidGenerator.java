/*
 * Hands out one shared, stateless instance whose generate call returns a fresh random UUID string
 * each time.
 */
package au.com.melmeren.util.id;

import java.util.UUID;

/**
 * Generates random UUID strings, such as "3f1c8a52-0d4e-4b7a-9c1e-5a2b6d7e8f90".
 */
public final class UuidGenerator implements IdGenerator
{
    private static final UuidGenerator INSTANCE = new UuidGenerator();

    private UuidGenerator()
    {
    }

    public static UuidGenerator getInstance()
    {
        return INSTANCE;
    }

    @Override
    public String generate()
    {
        // Uniqueness is probabilistic; no earlier values are tracked.
        return UUID.randomUUID().toString();
    }
}
