/* Stand-in for the game server's API, not the server itself: one dropdown entry, its shown label and its value. */
package com.hypixel.hytale.server.core.ui;

public record DropdownEntryInfo(LocalizableString label, String value) {
}
