/* Stand-in for the game server's API, not the server itself: a way out of a stage: when all its conditions hold, its actions run and the event moves to the next stage (or ends). */
package com.hypixel.hytale.builtin.adventure.worldevents.event;

import com.hypixel.hytale.builtin.adventure.worldevents.action.EventAction;
import com.hypixel.hytale.builtin.adventure.worldevents.condition.EventCondition;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.List;

public final class Fork {
    private final List<EventCondition> conditions;
    private final List<EventAction> actions;
    private final Stage next;

    Fork(List<EventCondition> conditions, List<EventAction> actions, Stage next) {
        this.conditions = List.copyOf(conditions);
        this.actions = List.copyOf(actions);
        this.next = next;
    }

    public List<EventCondition> conditions() {
        return conditions;
    }

    public List<EventAction> actions() {
        return actions;
    }

    /** The stage it leads to, or null when taking it ends the event. */
    public Stage next() {
        return next;
    }

    /** {"Conditions": [...], "Actions": [...], "Next": stage id (absent: the event ends)}. */
    public static class Config {
        public static final BuilderCodec<Config> CODEC = BuilderCodec.builder(Config.class, Config::new)
                .append(new KeyedCodec<>("Conditions", WorldEvent.listCodec(EventCondition.Config.TYPE_CODEC)), (c, v) -> c.conditions = v, c -> c.conditions).add()
                .append(new KeyedCodec<>("Actions", WorldEvent.listCodec(EventAction.TYPE_CODEC)), (c, v) -> c.actions = v, c -> c.actions).add()
                .append(new KeyedCodec<>("Next", Codec.INTEGER), (c, v) -> c.next = v, c -> c.next).add()
                .build();

        List<EventCondition.Config> conditions = List.of();
        List<EventAction> actions = List.of();
        Integer next;
    }
}
