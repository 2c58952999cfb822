/* Stand-in for the game server's API, not the server itself: what a portal key item opens: a portal type and its time limit. */
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.asset.type.portalworld.PortalType;

public class PortalKey {
    public static final BuilderCodec<PortalKey> CODEC = BuilderCodec.builder(PortalKey.class, PortalKey::new)
            .append(new KeyedCodec<>("PortalType", Codec.STRING), (k, v) -> k.portalType = v, k -> k.portalType).add()
            .append(new KeyedCodec<>("TimeLimitSeconds", Codec.INTEGER), (k, v) -> k.timeLimitSeconds = v, k -> k.timeLimitSeconds).add()
            .build();

    private String portalType;
    private int timeLimitSeconds;

    private PortalKey() {
    }

    public PortalKey(String portalType, int timeLimitSeconds) {
        this.portalType = portalType;
        this.timeLimitSeconds = timeLimitSeconds;
    }

    /** The portal type asset, or null when none is registered under the key's type name. */
    public PortalType getPortalType() {
        return portalType == null ? null : PortalType.getAssetMap().getAsset(portalType);
    }

    public int getTimeLimitSeconds() {
        return timeLimitSeconds;
    }
}
