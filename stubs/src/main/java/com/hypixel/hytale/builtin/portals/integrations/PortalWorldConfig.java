/* Stand-in for the game server's API, not the server itself: world plugin config ("Portal"): the portal key a portal world was opened with. */
package com.hypixel.hytale.builtin.portals.integrations;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.asset.type.item.config.PortalKey;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;

/** Registered as a world plugin config when this class is initialized (PortalWorld.setup does). */
public class PortalWorldConfig {
    public static final BuilderCodec<PortalWorldConfig> CODEC = BuilderCodec.builder(PortalWorldConfig.class, PortalWorldConfig::new)
            .append(new KeyedCodec<>("PortalKey", PortalKey.CODEC), (c, v) -> c.config = v, c -> c.config).add()
            .build();

    static {
        WorldConfig.registerPluginConfig("Portal", PortalWorldConfig.class, CODEC);
    }

    private PortalKey config;

    private PortalWorldConfig() {
    }

    public PortalWorldConfig(PortalKey config) {
        this.config = config;
    }

    public PortalKey getConfig() {
        return config;
    }
}
