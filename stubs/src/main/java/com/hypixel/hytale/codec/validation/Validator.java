/* Stand-in for the game server's API, not the server itself: a check a decoded field value must pass. */
package com.hypixel.hytale.codec.validation;

@FunctionalInterface
public interface Validator<T> {
    /** Throws IllegalArgumentException naming the field when the value is not acceptable. */
    void validate(String field, T value);
}
