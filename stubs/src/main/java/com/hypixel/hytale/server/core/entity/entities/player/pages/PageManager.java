/* Stand-in for the game server's API, not the server itself: the player's open custom page, what its client shows, and the client's replies. */
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bson.BsonDocument;

/**
 * Holds a player's open custom page. A page is shown only if every document it appends exists
 * under {@code Common/UI/Custom/} on the page's class path and every {@code #Id} its selectors
 * name occurs in those documents (outside comments). Values set on the page are kept as the client would show them.
 */
public final class PageManager {

    private static final String UI_ROOT = "Common/UI/Custom/";
    private static final Pattern ID = Pattern.compile("#([A-Za-z0-9_]+)");
    /** A {@code //} comment in a document, whose {@code #Ids} define nothing. */
    private static final Pattern COMMENT = Pattern.compile("//[^\n]*");

    private InteractiveCustomUIPage<?> page;
    private Ref<EntityStore> ref;
    private Store<EntityStore> store;
    private Set<String> ids = Set.of();
    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * Builds {@code page} and shows it in place of any open page; throws
     * {@link IllegalStateException} (and shows nothing new) if a document is missing or a
     * selector names an unknown element.
     */
    public synchronized void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store,
                                            InteractiveCustomUIPage<?> page) {
        UICommandBuilder cmd = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        page.build(ref, cmd, events, store);
        Set<String> pageIds = new HashSet<>();
        Map<String, Object> pageValues = new LinkedHashMap<>();
        apply(page, cmd, pageIds, pageValues);
        for (UIEventBuilder.Binding binding : events.bindings()) {
            check(binding.selector(), pageIds);
            for (Map.Entry<String, String> e : binding.data().entries().entrySet()) {
                if (e.getKey().startsWith("@")) {
                    check(e.getValue(), pageIds);
                }
            }
        }
        if (this.page != null) {
            this.page.manager = null;
        }
        this.page = page;
        this.ref = ref;
        this.store = store;
        this.ids = pageIds;
        values.clear();
        values.putAll(pageValues);
        page.manager = this;
    }

    /** The open page, or null. */
    public synchronized InteractiveCustomUIPage<?> getCustomPage() {
        return page;
    }

    /** What the client shows for a property, e.g. {@code "#Rows[0] #CheckBox.Value"}; null if never set. */
    public synchronized Object getValue(String selector) {
        return values.get(selector);
    }

    /**
     * The client sends event data (a JSON object) for the open page: on the world thread it is
     * decoded with the page's codec and handed to {@code handleDataEvent}. The future completes
     * after that call, exceptionally if no page is open or it failed.
     */
    public CompletableFuture<Void> receiveData(String json) {
        InteractiveCustomUIPage<?> target;
        Ref<EntityStore> at;
        synchronized (this) {
            target = page;
            at = ref;
        }
        if (target == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("No custom page is open"));
        }
        BsonDocument document = BsonDocument.parse(json);
        return CompletableFuture.runAsync(() -> deliver(target, at, document), task -> world(at).execute(task));
    }

    /** The player closes the page: it is told through {@code onDismiss} on the world thread. */
    public CompletableFuture<Void> dismiss() {
        InteractiveCustomUIPage<?> target;
        Ref<EntityStore> at;
        Store<EntityStore> in;
        synchronized (this) {
            target = page;
            at = ref;
            in = store;
            if (target == null) {
                return CompletableFuture.completedFuture(null);
            }
            page.manager = null;
            page = null;
            values.clear();
        }
        return CompletableFuture.runAsync(() -> target.onDismiss(at, in), task -> world(at).execute(task));
    }

    synchronized void update(InteractiveCustomUIPage<?> from, UICommandBuilder cmd, boolean clear) {
        if (from != page) {
            return;
        }
        Set<String> nextIds = new HashSet<>(clear ? Set.of() : ids);
        Map<String, Object> nextValues = new LinkedHashMap<>(clear ? Map.of() : values);
        apply(from, cmd, nextIds, nextValues);
        ids = nextIds;
        values.clear();
        values.putAll(nextValues);
    }

    private static <T> void deliver(InteractiveCustomUIPage<T> page, Ref<EntityStore> ref, BsonDocument document) {
        if (page.manager == null) {
            throw new IllegalStateException("The page was closed before its data arrived");
        }
        page.handleDataEvent(ref, ref.getStore(), page.codec.decode(document));
    }

    private static java.util.concurrent.Executor world(Ref<EntityStore> ref) {
        return ref.getStore().getExternalData().getWorld()::execute;
    }

    /** Loads appended documents (collecting their ids) and records set values, checking every selector. */
    private static void apply(InteractiveCustomUIPage<?> page, UICommandBuilder cmd, Set<String> ids,
                              Map<String, Object> values) {
        for (UICommandBuilder.Command c : cmd.commands()) {
            if (c.selector() != null) {
                check(c.selector(), ids);
            }
            if (c.kind() == UICommandBuilder.Kind.APPEND) {
                Matcher m = ID.matcher(COMMENT.matcher(load(page, c.path())).replaceAll(""));
                while (m.find()) {
                    ids.add(m.group(1));
                }
            } else {
                values.put(c.selector(), c.value());
            }
        }
    }

    private static String load(InteractiveCustomUIPage<?> page, String path) {
        try (InputStream in = page.getClass().getClassLoader().getResourceAsStream(UI_ROOT + path)) {
            if (in == null) {
                throw new IllegalStateException("UI document not found: " + UI_ROOT + path);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read UI document " + UI_ROOT + path, e);
        }
    }

    private static void check(String selector, Set<String> ids) {
        Matcher m = ID.matcher(selector);
        while (m.find()) {
            if (!ids.contains(m.group(1))) {
                throw new IllegalStateException("Selector " + selector + " names #" + m.group(1)
                        + ", which no appended document defines");
            }
        }
    }
}
