/* Stand-in for the game server's API, not the server itself: the bench a block type works as (id and type). */
package com.hypixel.hytale.server.core.asset.type.blocktype.config.bench;

import com.hypixel.hytale.protocol.BenchType;

public class Bench {
    private final String id;
    private final BenchType type;

    public Bench(String id, BenchType type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public BenchType getType() {
        return type;
    }
}
