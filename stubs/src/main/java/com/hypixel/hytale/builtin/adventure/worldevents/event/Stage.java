/* Stand-in for the game server's API, not the server itself: one stage of a running world event: the forks that lead on from it. */
package com.hypixel.hytale.builtin.adventure.worldevents.event;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

public final class Stage {
    private final int id;
    private final List<Fork> forks = new ArrayList<>();

    Stage(int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }

    public List<Fork> forks() {
        return Collections.unmodifiableList(forks);
    }

    /**
     * Visits {@code root} and every stage reachable through forks, each once, depth first;
     * stops at the first non-null result of {@code visitor} and returns it (else null).
     */
    public static <C, R> R walk(Stage root, C context, BiFunction<Stage, C, R> visitor) {
        Set<Stage> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Deque<Stage> todo = new ArrayDeque<>();
        if (root != null) todo.push(root);
        while (!todo.isEmpty()) {
            Stage stage = todo.pop();
            if (!seen.add(stage)) continue;
            R result = visitor.apply(stage, context);
            if (result != null) return result;
            for (int i = stage.forks.size() - 1; i >= 0; i--) {
                if (stage.forks.get(i).next() != null) todo.push(stage.forks.get(i).next());
            }
        }
        return null;
    }

    void addFork(Fork fork) {
        forks.add(fork);
    }

    /** {"Id": n, "Forks": [...]} in an event asset. */
    public static class Config {
        public static final BuilderCodec<Config> CODEC = BuilderCodec.builder(Config.class, Config::new)
                .append(new KeyedCodec<>("Id", Codec.INTEGER), (c, v) -> c.id = v, c -> c.id).add()
                .append(new KeyedCodec<>("Forks", WorldEvent.listCodec(Fork.Config.CODEC)), (c, v) -> c.forks = v, c -> c.forks).add()
                .build();

        int id;
        List<Fork.Config> forks = List.of();
    }
}
