/* Stand-in for the game server's API, not the server itself: ready-made field validators. */
package com.hypixel.hytale.codec.validation;

public final class Validators {
    private Validators() {
    }

    /** Refuses a missing (null) value. */
    public static <T> Validator<T> nonNull() {
        return (field, value) -> {
            if (value == null) {
                throw new IllegalArgumentException("Field '" + field + "' must be set");
            }
        };
    }
}
