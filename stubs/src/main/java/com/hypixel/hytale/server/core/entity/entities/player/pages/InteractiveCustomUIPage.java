/* Stand-in for the game server's API, not the server itself: a custom UI page that is built once and answers the client's event data. */
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** A page whose event payloads decode with {@code codec} into a {@code T}. */
public abstract class InteractiveCustomUIPage<T> {

    protected final PlayerRef playerRef;
    final CustomPageLifetime lifetime;
    final BuilderCodec<T> codec;
    /** The page manager showing this page, set when it opens. */
    volatile PageManager manager;

    protected InteractiveCustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime, BuilderCodec<T> codec) {
        this.playerRef = playerRef;
        this.lifetime = lifetime;
        this.codec = codec;
    }

    /** Fills the page: documents and values into {@code cmd}, event bindings into {@code events}. */
    public abstract void build(Ref<EntityStore> ref, UICommandBuilder cmd, UIEventBuilder events, Store<EntityStore> store);

    /** One decoded payload the client sent for this page; called on the world thread. */
    public abstract void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, T data);

    /** The player closed the page. */
    public abstract void onDismiss(Ref<EntityStore> ref, Store<EntityStore> store);

    /**
     * Sends {@code cmd} to the client as an update of this page; {@code clear} drops what the page
     * showed first. Refused with an exception if the update names an element the page lacks.
     * Nothing is sent once another page has replaced this one.
     */
    protected void sendUpdate(UICommandBuilder cmd, boolean clear) {
        PageManager shown = manager;
        if (shown != null) {
            shown.update(this, cmd, clear);
        }
    }
}
