/* Stand-in for the game server's API, not the server itself: a barter shop asset: its trades with their stock limits, and when the stock restocks. */
package com.hypixel.hytale.builtin.adventure.shop.barter;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BarterShopAsset {

    private static final AssetMap ASSET_MAP = new AssetMap();

    private final String id;
    private final List<Trade> trades;
    private final int refreshIntervalDays;
    private final int restockHour;

    /**
     * @param refreshIntervalDays days between restocks; zero or less never restocks
     * @param restockHour the hour of the day (UTC) the restock happens at
     */
    public BarterShopAsset(String id, List<Trade> trades, int refreshIntervalDays, int restockHour) {
        this.id = id;
        this.trades = List.copyOf(trades);
        this.refreshIntervalDays = refreshIntervalDays;
        this.restockHour = restockHour;
    }

    public String getId() {
        return id;
    }

    /** The trades, in the order the shop lists them; a trade's index is its place here. */
    public List<Trade> getTrades() {
        return trades;
    }

    public int getRefreshIntervalDays() {
        return refreshIntervalDays;
    }

    public int getRestockHour() {
        return restockHour;
    }

    /** The registry of all barter shops, filled by the launcher or a test. */
    public static AssetMap getAssetMap() {
        return ASSET_MAP;
    }

    /**
     * One trade: the player gives {@code input} and gets {@code output}; {@code maxStock} is how
     * many times it can be made between restocks.
     */
    public record Trade(List<MaterialQuantity> input, ItemStack output, int maxStock) {
        public Trade {
            input = List.copyOf(input);
        }
    }

    /** Barter shops by id. */
    public static final class AssetMap {
        private final Map<String, BarterShopAsset> byId = new ConcurrentHashMap<>();

        /** Adds a shop, replacing the one with the same id. */
        public void register(BarterShopAsset shop) {
            byId.put(shop.getId(), shop);
        }

        /** The shop {@code id}, or null. */
        public BarterShopAsset getAsset(String id) {
            return byId.get(id);
        }
    }
}
