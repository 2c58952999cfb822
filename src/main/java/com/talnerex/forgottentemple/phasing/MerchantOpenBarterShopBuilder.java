/*
 * Builds the ForgottenTemple_OpenBarterShop NPC action that MerchantStock registers. readConfig
 * takes the shop id from the NPC definition's "Shop" field, and build hands out an action bound to
 * it. When run, the action finds the player the merchant is interacting with and opens the barter
 * page for that player. Where MerchantStock.isActive holds for the NPC's world it opens a page
 * backed by the player's own counters in BarterStock; anywhere else it opens the server's own page
 * with the shop's shared stock.
 */
package com.talnerex.forgottentemple.phasing;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.builtin.adventure.shop.barter.BarterPage;
import com.hypixel.hytale.builtin.adventure.shop.barter.BarterShopAsset;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.asset.builder.Builder;
import com.hypixel.hytale.server.npc.corecomponents.ActionBase;
import com.hypixel.hytale.server.npc.role.Role;

import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;

/**
 * Builder of the {@code ForgottenTemple_OpenBarterShop} NPC action: the server's barter action,
 * with per-player stock in the temple world when {@link MerchantStock#isActive} says so.
 */
public final class MerchantOpenBarterShopBuilder extends Builder<ActionBase> {

    /** The field of the NPC definition that names the barter shop asset. */
    static final String SHOP_FIELD = "Shop";

    /**
     * Set by readConfig; stays null until then.
     */
    private String shopId;

    public MerchantOpenBarterShopBuilder() {}

    @Override
    public void readConfig(@Nonnull JsonElement data) {
        JsonObject object = data.isJsonObject() ? data.getAsJsonObject() : null;
        JsonElement shop = object == null ? null : object.get(SHOP_FIELD);
        // A definition without a shop can never open anything, so it is refused while loading
        // rather than on every interaction.
        if (shop == null || !shop.isJsonPrimitive() || shop.getAsString().isEmpty()) {
            throw new IllegalStateException("ForgottenTemple_OpenBarterShop needs a \"" + SHOP_FIELD + "\" id");
        }
        shopId = shop.getAsString();
    }

    @Nonnull
    @Override
    public ActionBase build() {
        if (shopId == null) throw new IllegalStateException("readConfig has not run");
        return new OpenBarterShop(shopId);
    }

    /** Opens the shop for the player the merchant is interacting with. */
    static final class OpenBarterShop extends ActionBase {

        private final String shopId;

        OpenBarterShop(@Nonnull String shopId) {
            this.shopId = shopId;
        }

        /** False when there is no player to serve or the shop asset is unknown. */
        @Override
        public boolean execute(@Nonnull Ref<EntityStore> ref, @Nonnull Role role,
                               @Nonnull Store<EntityStore> store) {
            Ref<EntityStore> target = role.getInteractionTarget();
            if (target == null || !target.isValid()) return false;
            Player player = store.getComponent(target, Player.getComponentType());
            PlayerRef playerRef = store.getComponent(target, PlayerRef.getComponentType());
            // Only players trade; any other interaction target is ignored.
            if (player == null || playerRef == null) return false;
            BarterShopAsset shop = BarterShopAsset.getAssetMap().getAsset(shopId);
            if (shop == null) return false;
            // Decided once per opening: a page already open keeps the stock it was opened with.
            BarterPage page = MerchantStock.isActive(store.getExternalData().getWorld())
                    ? new PlayerStockPage(playerRef, shop)
                    : new BarterPage(playerRef, shop);
            player.getPageManager().openCustomPage(target, store, page);
            return true;
        }
    }

    /**
     * The server's barter page over one player's counters in {@link MerchantStock#stock()}. The
     * restock runs on the real UTC clock, not the world's game clock: the temple's game time is
     * frozen by default, and BarterStock counts its days and restock hour in UTC.
     */
    static final class PlayerStockPage extends BarterPage {

        private final UUID player;

        PlayerStockPage(@Nonnull PlayerRef playerRef, @Nonnull BarterShopAsset shop) {
            super(playerRef, shop);
            this.player = playerRef.getUuid();
        }

        /** The player's counters, restocked first when the restock time has passed. */
        @Nonnull
        @Override
        public int[] getStock() {
            return MerchantStock.stock().current(player, shop.getId(), Instant.now(),
                    shop.getRefreshIntervalDays(), shop.getRestockHour(),
                    seed -> maxStock(), () -> ThreadLocalRandom.current().nextLong()).stock;
        }

        /**
         * The full counters: each trade's stock limit. The shop's limits are fixed, so every seed
         * gives the same counters.
         */
        private int[] maxStock() {
            return shop.getTrades().stream().mapToInt(BarterShopAsset.Trade::maxStock).toArray();
        }

        /** Takes the stock first and gives it back when the item exchange fails. */
        @Override
        protected boolean trade(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                int index, int quantity) {
            // Brings the counters up to date (restock, new barters) before drawing on them.
            getStock();
            BarterStock stock = MerchantStock.stock();
            // Too little stock left refuses the trade before any item moves.
            if (!stock.take(player, shop.getId(), index, quantity)) return false;
            if (exchange(ref, store, index, quantity)) return true;
            stock.giveBack(player, shop.getId(), index, quantity);
            return false;
        }
    }
}
