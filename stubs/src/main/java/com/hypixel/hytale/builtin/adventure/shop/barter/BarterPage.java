/* Stand-in for the game server's API, not the server itself: the barter page a merchant opens, listing the shop's trades with their shared stock. */
package com.hypixel.hytale.builtin.adventure.shop.barter;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;
import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shows {@code Pages/BarterPage.ui} with one {@code Pages/BarterTradeRow.ui} per trade in
 * {@code #Trades}; a row's {@code #Trade} button sends {@code {"Trade": "<index>"}} (an optional
 * {@code "Quantity"} makes several at once). The shared stock is one set of counters per shop
 * for the whole server, filled to each trade's maximum when the shop is first opened.
 */
public class BarterPage extends InteractiveCustomUIPage<BarterPage.TradeData> {

    private static final Map<String, int[]> SHARED_STOCK = new ConcurrentHashMap<>();

    protected final BarterShopAsset shop;

    public BarterPage(PlayerRef playerRef, BarterShopAsset shop) {
        super(playerRef, CustomPageLifetime.CanDismiss, TradeData.CODEC);
        this.shop = shop;
    }

    /** What is left of each trade, by trade index: here, the shop's shared stock. */
    public int[] getStock() {
        return shared().clone();
    }

    /**
     * Makes trade {@code index} {@code quantity} times for the player at {@code ref}: refused when
     * the stock can't cover it, otherwise the items are exchanged and the stock drawn down.
     */
    protected boolean trade(Ref<EntityStore> ref, Store<EntityStore> store, int index, int quantity) {
        int[] stock = shared();
        synchronized (stock) {
            if (index < 0 || index >= stock.length || quantity <= 0 || stock[index] < quantity) return false;
            if (!exchange(ref, store, index, quantity)) return false;
            stock[index] -= quantity;
            return true;
        }
    }

    /**
     * Takes trade {@code index}'s input {@code quantity} times from the player's inventory and
     * gives its output as many times; false, with nothing moved, when the player lacks the input
     * or has no room for the output.
     */
    protected final boolean exchange(Ref<EntityStore> ref, Store<EntityStore> store, int index, int quantity) {
        if (index < 0 || index >= shop.getTrades().size() || quantity <= 0) return false;
        BarterShopAsset.Trade trade = shop.getTrades().get(index);
        List<MaterialQuantity> input = trade.input().stream()
                .map(m -> new MaterialQuantity(m.getItemId(), m.getQuantity() * quantity)).toList();
        CombinedItemContainer inventory = InventoryComponent.getCombined(new CommandBuffer<>(store), ref,
                InventoryComponent.HOTBAR_FIRST);
        if (!inventory.removeMaterials(input, true, true, true).succeeded()) return false;
        if (inventory.addItemStack(new ItemStack(trade.output().getItemId(), trade.output().getQuantity() * quantity))) {
            return true;
        }
        // No room for the output: the input goes back into the inventory.
        for (MaterialQuantity m : input) inventory.addItemStack(new ItemStack(m.getItemId(), m.getQuantity()));
        return false;
    }

    private int[] shared() {
        return SHARED_STOCK.computeIfAbsent(shop.getId(),
                id -> shop.getTrades().stream().mapToInt(BarterShopAsset.Trade::maxStock).toArray());
    }

    @Override
    public void build(Ref<EntityStore> ref, UICommandBuilder cmd, UIEventBuilder events, Store<EntityStore> store) {
        cmd.append("Pages/BarterPage.ui");
        List<BarterShopAsset.Trade> trades = shop.getTrades();
        for (int i = 0; i < trades.size(); i++) {
            String row = "#Trades[" + i + "]";
            cmd.append("#Trades", "Pages/BarterTradeRow.ui");
            BarterShopAsset.Trade trade = trades.get(i);
            cmd.set(row + " #Output.Text", trade.output().getQuantity() + " " + trade.output().getItemId());
            cmd.set(row + " #Input.Text", String.join(", ", trade.input().stream()
                    .map(m -> m.getQuantity() + " " + m.getItemId()).toList()));
            events.addEventBinding(CustomUIEventBindingType.Activating, row + " #Trade",
                    EventData.of(TradeData.KEY_TRADE, Integer.toString(i)), false);
        }
        setStock(cmd);
    }

    private void setStock(UICommandBuilder cmd) {
        int[] stock = getStock();
        for (int i = 0; i < stock.length; i++) cmd.set("#Trades[" + i + "] #Stock.Text", Integer.toString(stock[i]));
    }

    /** Makes the trade the client asked for, then shows the stock as it now stands. */
    @Override
    public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, TradeData data) {
        if (data.trade == null) return;
        int index, quantity;
        try {
            index = Integer.parseInt(data.trade);
            quantity = data.quantity == null ? 1 : Integer.parseInt(data.quantity);
        } catch (NumberFormatException e) {
            return;
        }
        trade(ref, store, index, quantity);
        UICommandBuilder cmd = new UICommandBuilder();
        setStock(cmd);
        sendUpdate(cmd, false);
    }

    @Override
    public void onDismiss(Ref<EntityStore> ref, Store<EntityStore> store) {
    }

    /** What the client sends: the trade's index and, optionally, how many times to make it. */
    public static final class TradeData {
        static final String KEY_TRADE = "Trade";
        static final String KEY_QUANTITY = "Quantity";
        static final BuilderCodec<TradeData> CODEC = BuilderCodec.builder(TradeData.class, TradeData::new)
                .append(new KeyedCodec<>(KEY_TRADE, Codec.STRING), (d, v) -> d.trade = v, d -> d.trade).add()
                .append(new KeyedCodec<>(KEY_QUANTITY, Codec.STRING), (d, v) -> d.quantity = v, d -> d.quantity).add()
                .build();

        String trade;
        String quantity;
    }
}
