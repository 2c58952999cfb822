/* Stand-in for the game server's API, not the server itself: a chat message (raw text or translation key) with parameters, colour and appended parts. */
package com.hypixel.hytale.server.core;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Renders to plain text with {@link #toPlainText()}: raw text as is, a translation as its key
 * followed by its params in brackets ({@code key[name=value, ...]}), then every inserted part.
 */
public class Message {
    private final String text;
    private final boolean translation;
    private final Map<String, String> params = new LinkedHashMap<>();
    private final List<Message> children = new ArrayList<>();

    private Message(String text, boolean translation) {
        this.text = text;
        this.translation = translation;
    }

    public static Message raw(String text) {
        return new Message(text, false);
    }

    public static Message translation(String key) {
        return new Message(key, true);
    }

    /** Sets a translation parameter; returns this message. */
    public Message param(String name, String value) {
        params.put(name, value);
        return this;
    }

    /** Colours the message for a client; plain text has no colour, so it stays as it is. Returns this message. */
    public Message color(Color color) {
        return this;
    }

    /** Appends another message after this one's text; returns this message. */
    public Message insert(Message child) {
        children.add(child);
        return this;
    }

    /** Appends raw text; returns this message. */
    public Message insert(String text) {
        return insert(raw(text));
    }

    public String toPlainText() {
        StringBuilder out = new StringBuilder(text == null ? "" : text);
        if (translation && !params.isEmpty()) {
            out.append('[');
            String sep = "";
            for (Map.Entry<String, String> p : params.entrySet()) {
                out.append(sep).append(p.getKey()).append('=').append(p.getValue());
                sep = ", ";
            }
            out.append(']');
        }
        for (Message child : children) {
            out.append(child.toPlainText());
        }
        return out.toString();
    }

    @Override
    public String toString() {
        return toPlainText();
    }
}
