/*
 * Tests the per-player merchant stock: with /ft phasing merchant on, two players at the same temple
 * merchant each see and use up their own stock, a failed exchange gives the stock back, the
 * counters survive a restart in merchant_stock.json and restock on the real clock while the
 * temple's game time stands still; with the setting off the merchant's shared stock is used. A
 * barter while the stock closes is still saved, and neither waits on the other.
 */
package com.talnerex.forgottentemple.phasing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.builtin.adventure.shop.barter.BarterShopAsset;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.corecomponents.ActionBase;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.Role;
import com.talnerex.forgottentemple.TempleServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MerchantStockTest {

    private static final String SHOP = "MerchantStockTest_Shop";
    private static final String STOCK = "#Trades[0] #Stock.Text";

    @TempDir
    Path root;

    /** A merchant NPC in the temple and the plugin's action built from its definition. */
    private record Merchant(World world, Ref<EntityStore> ref, Role role, ActionBase action) {}

    @Test
    void eachPlayerUsesUpTheirOwnStockWhichSurvivesARestartAndTheSettingOffSharesIt() throws IOException {
        // One trade, a coin for a gem, twice between restocks, restocking every day at 00:00 UTC.
        BarterShopAsset.getAssetMap().register(new BarterShopAsset(SHOP, List.of(new BarterShopAsset.Trade(
                List.of(new MaterialQuantity("Coin", 1)), new ItemStack("Gem", 1), 2)), 1, 0));
        UUID first;
        try (TempleServer server = TempleServer.boot(root)) {
            Merchant merchant = merchant(server);
            PlayerRef ann = enter(server, "Ann", 5);
            PlayerRef bob = enter(server, "Bob", 1);
            first = ann.getUuid();
            server.asAdmin("/ft phasing merchant on");

            assertEquals("2", open(merchant, ann));
            assertEquals("1", trade(ann));
            assertEquals("0", trade(ann));
            assertEquals("0", trade(ann)); // none left: refused, no coin taken
            assertEquals(3, coins(server.temple(), ann));
            assertEquals("2", open(merchant, bob));
            assertEquals("1", trade(bob));
            assertEquals("1", trade(bob)); // no coin left: the stock taken is given back
        }
        // Ann's restock time lies in the past; the temple's game clock stays frozen at 08:00.
        Path file = root.resolve("mods/Talnerex_ForgottenTemple/merchant_stock.json");
        JsonObject stored = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        stored.getAsJsonObject(first.toString()).getAsJsonObject(SHOP).addProperty("nextRefresh", 0);
        Files.writeString(file, stored.toString());

        try (TempleServer server = TempleServer.boot(root)) {
            Merchant merchant = merchant(server);
            PlayerRef ann = enter(server, "Ann", 5);
            PlayerRef bob = enter(server, "Bob", 5);
            assertEquals("2", open(merchant, ann));
            assertEquals("1", open(merchant, bob));

            server.asAdmin("/ft phasing merchant off");
            assertEquals("2", open(merchant, ann));
            assertEquals("1", trade(ann));
            assertEquals("0", trade(ann));
            assertEquals("0", open(merchant, bob));
        }
    }

    @Test
    void aBarterWhileTheStockClosesIsSavedAndNeitherWaitsForever() {
        Path file = root.resolve("merchant_stock.json");
        BarterStock stock = new BarterStock(file, line -> {});
        UUID ann = TempleServer.uuid("Ann");
        Thread[] closer = new Thread[1];
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            // The first roll starts close and waits until close waits for this barter's monitor.
            stock.current(ann, SHOP, Instant.now(), 1, 0, seed -> {
                if (closer[0] == null) {
                    closer[0] = new Thread(stock::close);
                    closer[0].start();
                    while (closer[0].getState() != Thread.State.BLOCKED) Thread.onSpinWait();
                }
                return new int[] {2};
            }, () -> 7L);
            closer[0].join();
        });
        assertEquals(2, new BarterStock(file, line -> {}).peek(ann, SHOP).stock[0]);
    }

    private static Merchant merchant(TempleServer server) {
        World temple = server.temple();
        ActionBase action = (ActionBase) NPCPlugin.get().createBuilder("ForgottenTemple_OpenBarterShop",
                JsonParser.parseString("{\"Shop\": \"" + SHOP + "\"}")).build();
        Role role = new Role("Temple_Merchant", true);
        Holder<EntityStore> holder = new Holder<>();
        holder.putComponent(NPCEntity.getComponentType(), new NPCEntity(role));
        Ref<EntityStore> ref = CompletableFuture.supplyAsync(
                () -> temple.getEntityStore().getStore().addEntity(holder, AddReason.SPAWN), temple).join();
        return new Merchant(temple, ref, role, action);
    }

    /** Connects a player into the temple with {@code coins} coins. */
    private static PlayerRef enter(TempleServer server, String name, int coins) {
        World temple = server.temple();
        PlayerRef player = server.universe.connectPlayer(TempleServer.uuid(name), name, temple, null, null).join();
        CompletableFuture.runAsync(() -> {
            InventoryComponent inventory = new InventoryComponent(9, 0);
            inventory.getHotbar()[0] = new ItemStack("Coin", coins);
            temple.getEntityStore().getStore().putComponent(
                    player.getReference(), InventoryComponent.getComponentType(), inventory);
        }, temple).join();
        return player;
    }

    /** The merchant's action runs for the player; returns the stock the page shows. */
    private static String open(Merchant merchant, PlayerRef player) {
        CompletableFuture.runAsync(() -> {
            merchant.role().setInteractionTarget(player.getReference());
            merchant.action().execute(merchant.ref(), merchant.role(), merchant.world().getEntityStore().getStore());
        }, merchant.world()).join();
        return (String) TempleServer.pages(player).getValue(STOCK);
    }

    /** The player presses the page's trade button; returns the stock the page shows after it. */
    private static String trade(PlayerRef player) {
        PageManager pages = TempleServer.pages(player);
        pages.receiveData("{\"Trade\": \"0\"}").join();
        return (String) pages.getValue(STOCK);
    }

    private static int coins(World world, PlayerRef player) {
        return CompletableFuture.supplyAsync(() -> {
            ItemStack stack = world.getEntityStore().getStore().getComponent(
                    player.getReference(), InventoryComponent.getComponentType()).getHotbar()[0];
            return stack == null ? 0 : stack.getQuantity();
        }, world).join();
    }
}
