/* Stand-in for the game server's API, not the server itself: a UI text, here always a literal string. */
package com.hypixel.hytale.server.core.ui;

/** A UI text given as literal text. */
public record LocalizableString(String text) {

    public static LocalizableString fromString(String text) {
        return new LocalizableString(text);
    }

    @Override
    public String toString() {
        return text;
    }
}
