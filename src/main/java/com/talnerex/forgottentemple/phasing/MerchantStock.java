/*
 * Holds the per-player merchant stock store and wires up the barter-shop NPC action. `register`
 * must run first: it builds the store and registers the action. After that, `stock()` hands the
 * store out and `shutdown` closes it. `isActive` is the gate callers check before using per-player
 * stock: the mod's setting must be on and the world must be the temple world.
 */
package com.talnerex.forgottentemple.phasing;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.talnerex.forgottentemple.ForgottenTempleMod;
import com.talnerex.forgottentemple.lab.TempleLabState;

import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Gate for the per-player Goblin Merchant stock.
 *
 * <p>Everything is keyed on {@link ForgottenTempleMod#isPerPlayerMerchantStock()} <em>and</em>
 * temple-world membership. What this class owns:
 * <ul>
 *   <li>the stock store ({@link BarterStock});</li>
 *   <li>the {@code ForgottenTemple_OpenBarterShop} NPC action
 *       ({@link MerchantOpenBarterShopBuilder}).</li>
 * </ul>
 */
public final class MerchantStock {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * Volatile so a store set by `register` on one thread is seen by readers on others; it stays
     * null until `register` runs.
     */
    private static volatile BarterStock stock;

    private MerchantStock() {}

    /** Set up the store and register the ForgottenTemple_OpenBarterShop NPC action. */
    static void register(@Nonnull final JavaPlugin plugin) {
        // The store lives in the plugin's data directory as merchant_stock.json, and its warnings
        // go to this class's logger at WARNING level.
        stock = new BarterStock(plugin.getDataDirectory().resolve("merchant_stock.json"),
                message -> LOGGER.at(Level.WARNING).log("%s", message));
        try {
            // Registration throws IllegalArgumentException when the action name is already taken;
            // it is caught so the store set up above still stays in place.
            NPCPlugin.get().registerCoreComponentType(
                    "ForgottenTemple_OpenBarterShop", MerchantOpenBarterShopBuilder::new);
        } catch (final IllegalArgumentException alreadyRegistered) {
            LOGGER.at(Level.WARNING).log("NPC action %s is already registered (plugin reloaded?); restart the server to load the new one",
                    "ForgottenTemple_OpenBarterShop");
        }
    }

    /** Flush the store, if one was registered. */
    static void shutdown() {
        // Reads the volatile once into a local so the null check and the close act on the same
        // instance.
        final BarterStock current = stock;
        if (current != null) current.close();
    }

    /** True when per-player stock is on AND {@code world} is the temple world. */
    static boolean isActive(@Nullable final World world) {
        final ForgottenTempleMod mod = ForgottenTempleMod.getInstance();
        // A missing mod instance counts as inactive, so this returns false rather than throwing.
        return mod != null && mod.isPerPlayerMerchantStock() && TempleLabState.isTempleWorld(world);
    }

    /** The registered store. Only meaningful after {@link #register}. */
    @Nonnull
    static BarterStock stock() {
        final BarterStock current = stock;
        // Calling this before `register` fails fast here instead of handing back null.
        if (current == null) throw new IllegalStateException("merchant stock not registered");
        return current;
    }
}
