/* Stand-in for the game server's API, not the server itself: marks a world as an instance and says where its players return to. */
package com.hypixel.hytale.builtin.instances.config;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;

import javax.annotation.Nullable;

/**
 * Kept in the world config's "Plugin" document under "Instance", e.g.
 * {@code "Plugin": {"Instance": {"ReturnPoint": {"World": "<uuid>", "ReturnPoint": {"X": 0, ...}}}}},
 * or set with {@code config.getPluginConfig().put(InstanceWorldConfig.class, new InstanceWorldConfig(point))}.
 */
public class InstanceWorldConfig {
    public static final BuilderCodec<InstanceWorldConfig> CODEC = BuilderCodec.builder(InstanceWorldConfig.class, InstanceWorldConfig::new)
            .append(new KeyedCodec<>("ReturnPoint", WorldReturnPoint.CODEC), (c, v) -> c.returnPoint = v, c -> c.returnPoint).add()
            .build();

    static {
        WorldConfig.registerPluginConfig("Instance", InstanceWorldConfig.class, CODEC);
    }

    private WorldReturnPoint returnPoint;

    private InstanceWorldConfig() {
    }

    public InstanceWorldConfig(@Nullable WorldReturnPoint returnPoint) {
        this.returnPoint = returnPoint;
    }

    /** The instance settings of the world, or null when it is not an instance. */
    @Nullable
    public static InstanceWorldConfig get(WorldConfig config) {
        return config.getPluginConfig().get(InstanceWorldConfig.class);
    }

    /** Where players leaving the instance go, or null when it has no return point. */
    @Nullable
    public WorldReturnPoint getReturnPoint() {
        return returnPoint;
    }
}
