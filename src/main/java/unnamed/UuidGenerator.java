/*
 * Shared singleton that returns a fresh random (version 4) UUID on each call; nextUuid equals
 * generate.
 */
package unnamed;

import java.util.UUID;

public class UuidGenerator {
    private static final UuidGenerator instance = new UuidGenerator();

    public static UuidGenerator getInstance() {
        return instance;
    }

    public UUID generate() {
        return UUID.randomUUID();
    }

    public UUID nextUuid() {
        return generate();
    }
}
