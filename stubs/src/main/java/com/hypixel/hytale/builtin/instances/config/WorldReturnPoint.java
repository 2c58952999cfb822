/* Stand-in for the game server's API, not the server itself: where a player leaving an instance world goes (a world and a transform there). */
package com.hypixel.hytale.builtin.instances.config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.validation.Validators;
import com.hypixel.hytale.math.vector.Transform;

import java.util.UUID;

public class WorldReturnPoint {
    /** Keys World (the world's UUID) and ReturnPoint (the transform in it); both required. */
    public static final BuilderCodec<WorldReturnPoint> CODEC = BuilderCodec.builder(WorldReturnPoint.class, WorldReturnPoint::new)
            .append(new KeyedCodec<>("World", Codec.UUID_BINARY), (p, v) -> p.world = v, p -> p.world)
            .addValidator(Validators.nonNull()).add()
            .append(new KeyedCodec<>("ReturnPoint", Transform.CODEC), (p, v) -> p.returnPoint = v, p -> p.returnPoint)
            .addValidator(Validators.nonNull()).add()
            .build();

    private UUID world;
    private Transform returnPoint;

    private WorldReturnPoint() {
    }

    public WorldReturnPoint(UUID world, Transform returnPoint) {
        this.world = world;
        this.returnPoint = returnPoint.clone();
    }

    /** The UUID of the world to return to. */
    public UUID getWorld() {
        return world;
    }

    /** A copy of the transform to return to. */
    public Transform getReturnPoint() {
        return returnPoint.clone();
    }
}
