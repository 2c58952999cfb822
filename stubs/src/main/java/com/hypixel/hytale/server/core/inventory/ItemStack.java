/* Stand-in for the game server's API, not the server itself: an immutable stack of one item. */
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.server.core.asset.type.item.config.Item;

public class ItemStack {
    private final String itemId;
    private final int quantity;

    public ItemStack(String itemId, int quantity) {
        this.itemId = itemId;
        this.quantity = quantity;
    }

    public String getItemId() {
        return itemId;
    }

    public int getQuantity() {
        return quantity;
    }

    public boolean isEmpty() {
        return itemId == null || quantity <= 0;
    }

    /** The item asset, or null when no item is registered under the id. */
    public Item getItem() {
        return itemId == null ? null : Item.getAssetMap().getAsset(itemId);
    }
}
