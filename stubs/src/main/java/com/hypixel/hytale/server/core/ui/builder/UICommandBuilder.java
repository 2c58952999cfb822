/* Stand-in for the game server's API, not the server itself: collects the commands that build or update a page. */
package com.hypixel.hytale.server.core.ui.builder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class UICommandBuilder {

    /**
     * One command. APPEND: {@code path} is a document appended at the root ({@code selector}
     * null) or into the element {@code selector}. SET: the property {@code selector} gets
     * {@code value}.
     */
    public record Command(Kind kind, String selector, String path, Object value) {
    }

    public enum Kind { APPEND, SET }

    private final List<Command> commands = new ArrayList<>();

    /** Appends the document at {@code path} (relative to Common/UI/Custom/) to the page root. */
    public UICommandBuilder append(String path) {
        commands.add(new Command(Kind.APPEND, null, path, null));
        return this;
    }

    /** Appends the document at {@code path} as a child of the element {@code selector}. */
    public UICommandBuilder append(String selector, String path) {
        commands.add(new Command(Kind.APPEND, selector, path, null));
        return this;
    }

    /** Sets a property, e.g. {@code "#Row[0] #Label.Text"}, to a string, boolean or entry list. */
    public UICommandBuilder set(String selector, Object value) {
        commands.add(new Command(Kind.SET, selector, null, value));
        return this;
    }

    public List<Command> commands() {
        return Collections.unmodifiableList(commands);
    }
}
