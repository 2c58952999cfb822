/* Stand-in for the game server's API, not the server itself: an entity's inventory: hotbar (with the active slot) and storage. */
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Slots hold an ItemStack or null; the arrays are live, so tests fill them directly. */
public class InventoryComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, InventoryComponent> TYPE =
            EntityStore.REGISTRY.registerComponent(InventoryComponent.class, () -> new InventoryComponent(9, 36));

    /** {@link #getCombined} order: hotbar slots first, then storage (any other value: storage first). */
    public static final int HOTBAR_FIRST = 0;

    private final ItemStack[] hotbar;
    private final ItemStack[] storage;

    public InventoryComponent(int hotbarSize, int storageSize) {
        this.hotbar = new ItemStack[hotbarSize];
        this.storage = new ItemStack[storageSize];
    }

    public static ComponentType<EntityStore, InventoryComponent> getComponentType() {
        return TYPE;
    }

    public ItemStack[] getHotbar() {
        return hotbar;
    }

    /** The stack in the entity's active hotbar slot (the first: nothing here switches slots), or null. */
    public static ItemStack getItemInHand(Store<EntityStore> store, Ref<EntityStore> ref) {
        InventoryComponent inventory = store.getComponent(ref, TYPE);
        return inventory == null || inventory.hotbar.length == 0 ? null : inventory.hotbar[0];
    }

    /** Hotbar and storage as one container in the given order (empty for an entity without inventory). */
    public static CombinedItemContainer getCombined(CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> ref, int order) {
        InventoryComponent inventory = commandBuffer.getComponent(ref, TYPE);
        if (inventory == null) return new CombinedItemContainer();
        return order == HOTBAR_FIRST
                ? new CombinedItemContainer(inventory.hotbar, inventory.storage)
                : new CombinedItemContainer(inventory.storage, inventory.hotbar);
    }
}
