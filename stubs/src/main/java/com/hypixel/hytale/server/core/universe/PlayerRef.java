/* Stand-in for the game server's API, not the server itself: a connected player: long-lived handle and component on the player's entity. */
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.io.handlers.game.GamePacketHandler;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.player.ChunkTracker;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stays the same object while the player is online, across world changes; {@link #getReference()}
 * and {@link #getWorldUuid()} follow the entity. Messages sent to the player are printed with the
 * player's name and kept for {@link #sentMessages()}.
 */
public class PlayerRef implements Component<EntityStore>, CommandSender {
    private static final ComponentType<EntityStore, PlayerRef> TYPE =
            EntityStore.REGISTRY.registerComponent(PlayerRef.class, () -> {
                throw new IllegalStateException("A PlayerRef is created by the universe only");
            });

    private final UUID uuid;
    private final String username;
    private final GamePacketHandler packetHandler;
    private final ChunkTracker chunkTracker;
    private final List<String> messages = new ArrayList<>();
    private volatile Ref<EntityStore> reference;
    private volatile UUID worldUuid;

    public PlayerRef(UUID uuid, String username) {
        this.uuid = uuid;
        this.username = username;
        this.packetHandler = new GamePacketHandler(this);
        this.chunkTracker = new ChunkTracker(this);
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() {
        return TYPE;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getUsername() {
        return username;
    }

    /** The player's entity, or null while it is in no world. */
    public Ref<EntityStore> getReference() {
        return reference;
    }

    /** The UUID of the world the entity is in, or null. */
    public UUID getWorldUuid() {
        return worldUuid;
    }

    /** Called by the universe when the entity enters a world (ref and world set) or leaves (nulls). */
    public void setReference(Ref<EntityStore> reference, UUID worldUuid) {
        this.reference = reference;
        this.worldUuid = worldUuid;
    }

    public GamePacketHandler getPacketHandler() {
        return packetHandler;
    }

    public ChunkTracker getChunkTracker() {
        return chunkTracker;
    }

    /** A copy of the entity's transform, or null while it has none. */
    public Transform getTransform() {
        Ref<EntityStore> ref = reference;
        if (ref == null || !ref.isValid()) return null;
        TransformComponent transform = ref.getStore().getComponent(ref, TransformComponent.getComponentType());
        return transform == null ? null : transform.getTransform().clone();
    }

    @Override
    public void sendMessage(Message message) {
        String text = message.toPlainText();
        synchronized (messages) {
            messages.add(text);
        }
        System.out.println("[to " + username + "] " + text);
    }

    /** Every message sent to this player so far, as plain text, oldest first. */
    public List<String> sentMessages() {
        synchronized (messages) {
            return List.copyOf(messages);
        }
    }

    /** Whether the player was granted {@code permission}. */
    @Override
    public boolean hasPermission(String permission) {
        return PermissionsModule.get().hasPermission(uuid, permission);
    }

    /** Whether the player was granted {@code permission}; else {@code defaultValue}. */
    public boolean hasPermission(String permission, boolean defaultValue) {
        return PermissionsModule.get().hasPermission(uuid, permission, defaultValue);
    }

    @Override
    public String toString() {
        return "PlayerRef[" + username + "]";
    }
}
