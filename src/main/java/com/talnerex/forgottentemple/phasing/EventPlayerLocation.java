/*
 * A wilderness event location that limits which players an event may spawn near. find puts an
 * allowed UUID set in the targets field, runs the base search and clears the field in finally.
 * While the field is set, the collectWilderness override gives only allowed players a random score
 * and keeps the best non-empty wilderness. Config adds a Mode and an optional vertical distance
 * override that is applied after decoding, and create passes on any owner PhasedEvents has
 * pending. HAS_HEIGHTMAP_FIT is checked once by reflection when the class is initialized.
 */
package com.talnerex.forgottentemple.phasing;

import com.hypixel.hytale.builtin.adventure.wilderness.component.Wilderness;
import com.hypixel.hytale.builtin.adventure.wilderness.component.WildernessLocation;
import com.hypixel.hytale.builtin.adventure.worldevents.condition.location.EventLocation;
import com.hypixel.hytale.builtin.adventure.worldevents.util.Vector3iList;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.EnumCodec;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A wilderness event location that, while phasing is enabled in the default world, only picks
 * among the players allowed to take part: the owner in {@link Mode#Owner}, powered players
 * otherwise.
 */
public class EventPlayerLocation extends WildernessLocation {
    public static final String ID = "ForgottenTemple_PlayerLocation";

    public enum Mode {
        Owner,
        Powered
    }

    /**
     * Fixed at construction; bindOwner is refused when this is Powered.
     */
    private final Mode mode;
    /** The owner bound at creation or by {@link #bindOwner}; only used in {@link Mode#Owner}. */
    private volatile @Nullable UUID owner;
    /** Players allowed during the current {@link #find} call, or null for no restriction. */
    private @Nullable Set<UUID> targets;

    EventPlayerLocation(@Nonnull Config config, @Nonnull Mode mode, @Nullable UUID owner) {
        this.config = config;
        this.mode = mode;
        this.owner = owner;
    }

    /** Binds the owner; only applies in {@link Mode#Owner}. */
    boolean bindOwner(@Nonnull UUID player) {
        if (mode != Mode.Owner) {
            return false;
        }
        owner = player;
        return true;
    }

    @Override
    public @Nonnull CompletableFuture<Vector3iList> find(@Nonnull Store<EntityStore> store) {
        World world = store.getExternalData().getWorld();
        // Set before super.find and cleared in finally even if the call throws, so the restriction
        // never outlives this call.
        targets = targets(world);
        try {
            return super.find(store);
        } finally {
            targets = null;
        }
    }

    /** Null leaves the base implementation to choose among everyone. */
    private @Nullable Set<UUID> targets(@Nonnull World world) {
        // Outside phasing, or in any world but the default one, every player remains eligible.
        if (!Phasing.isEnabled() || world != Universe.get().getDefaultWorld()) {
            return null;
        }
        Set<UUID> present = new HashSet<>();
        for (PlayerRef player : world.getPlayerRefs()) {
            present.add(player.getUuid());
        }
        if (mode == Mode.Owner) {
            // A bound owner always counts, even when absent. The PhasedEvents fallback counts only
            // if present in this world or online according to Universe.getPlayer.
            UUID who = owner != null ? owner : PhasedEvents.firstOwner();
            // a fallback owner only counts while that player is in this world or online
            if (who != null && (owner != null || present.contains(who) || Universe.get().getPlayer(who) != null)) {
                return Set.of(who);
            }
            // With no usable owner, Owner mode falls back to the powered players present, just as
            // Powered mode does.
            return PhasedEvents.poweredAmong(present);
        }
        return PhasedEvents.poweredAmong(present);
    }

    /** Picks a random wilderness among the players in {@link #targets}. */
    @Override
    protected void collectWilderness(@Nonnull ArchetypeChunk<EntityStore> table,
                                     @Nonnull CommandBuffer<EntityStore> buffer) {
        Set<UUID> allowed = targets;
        if (allowed == null) {
            super.collectWilderness(table, buffer);
            return;
        }
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // Each allowed player gets a fresh random score, and the highest score with a non-empty
        // wilderness wins. The result goes into the inherited selected and selectedBestScore
        // fields.
        for (int i = 0; i < table.size(); i++) {
            PlayerRef player = table.getComponent(i, PlayerRef.getComponentType());
            if (player != null && allowed.contains(player.getUuid())) {
                int score = random.nextInt();
                if (score > selectedBestScore) {
                    Wilderness wilderness = table.getComponent(i, Wilderness.getComponentType());
                    if (wilderness != null && !wilderness.empty()) {
                        selected = wilderness;
                        selectedBestScore = score;
                    }
                }
            }
        }
    }

    /** The stock wilderness location config with an extra {@code Mode} and {@code ReleaseMaxVerticalDistance}. */
    public static class Config extends WildernessLocation.Config {
        public static final BuilderCodec<Config> CODEC = BuilderCodec.builder(
                        Config.class, Config::new, WildernessLocation.Config.CODEC)
                .append(new KeyedCodec<>("Mode", new EnumCodec<>(Mode.class)),
                        (config, value) -> config.mode = value, config -> config.mode).add()
                .append(new KeyedCodec<>("ReleaseMaxVerticalDistance", Codec.INTEGER),
                        (config, value) -> config.releaseMaxVerticalDistance = value,
                        config -> config.releaseMaxVerticalDistance).add()
                .afterDecode(Config::applyRelease)
                .build();

        /**
         * Owner is the default when the Mode key is absent.
         */
        protected Mode mode = Mode.Owner;
        /** Replaces the maximum vertical distance on servers without heightmap fitting. */
        protected @Nullable Integer releaseMaxVerticalDistance;

        /** Only applied where the server has no heightmap fitting. */
        private void applyRelease() {
            if (releaseMaxVerticalDistance != null && !HAS_HEIGHTMAP_FIT) {
                // Takes the absolute value and keeps it at least the minimum. For example, min 5
                // with release -20 gives max 20, and release 2 gives max 5.
                maxVerticalDistance = Math.max(minVerticalDistance, Math.abs(releaseMaxVerticalDistance));
            }
        }

        @Override
        public @Nonnull EventLocation create() {
            // Negative squared distances are taken to mean an undecoded config, and create refuses
            // it.
            if (minDistanceSq < 0 || maxDistanceSq < 0) {
                throw new IllegalStateException("EventPlayerLocation.Config not fully decoded");
            }
            // pendingOwner may be null, which leaves the owner to bindOwner or to the fallback in
            // targets.
            return new EventPlayerLocation(this, mode, PhasedEvents.pendingOwner());
        }
    }

    /** Whether this server's wilderness location config has heightmap fitting. */
    static final boolean HAS_HEIGHTMAP_FIT = hasField(WildernessLocation.Config.class, "fitToHeightmap");

    private static boolean hasField(Class<?> type, String name) {
        try {
            type.getDeclaredField(name);
            return true;
        } catch (NoSuchFieldException | LinkageError missing) {
            return false;
        }
    }
}
