/* Stand-in for the game server's API, not the server itself: several slot arrays used as one container, in order. */
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Works on the given arrays in place. */
public class CombinedItemContainer {
    private final ItemStack[][] containers;

    public CombinedItemContainer(ItemStack[]... containers) {
        this.containers = containers;
    }

    /** The result of a removal: whether it succeeded and what was taken. */
    public record MaterialTransaction(boolean succeeded, List<MaterialQuantity> removed) {
    }

    /** How many of the item all slots hold. */
    public int count(String itemId) {
        int total = 0;
        for (ItemStack[] slots : containers) {
            for (ItemStack stack : slots) {
                if (stack != null && !stack.isEmpty() && stack.getItemId().equals(itemId)) total += stack.getQuantity();
            }
        }
        return total;
    }

    /**
     * @param allOrNothing every material must be removable (else: any one)
     * @param exactAmount  a material is removable only in its full quantity (else: when any is held)
     */
    public boolean canRemoveMaterials(List<MaterialQuantity> materials, boolean allOrNothing, boolean exactAmount) {
        Map<String, Integer> needed = total(materials);
        boolean any = false;
        for (Map.Entry<String, Integer> need : needed.entrySet()) {
            int held = count(need.getKey());
            boolean ok = exactAmount ? held >= need.getValue() : held > 0;
            if (!ok && allOrNothing) return false;
            any |= ok;
        }
        return any || needed.isEmpty();
    }

    /**
     * Takes the materials from the slots in container order. With {@code allOrNothing} nothing is
     * taken unless all can be; it succeeds when everything asked (with {@code exactAmount}) or
     * anything (without) was taken. {@code filter} would honour slot filters; these slots have none.
     */
    public MaterialTransaction removeMaterials(List<MaterialQuantity> materials, boolean allOrNothing, boolean exactAmount, boolean filter) {
        if (allOrNothing && !canRemoveMaterials(materials, true, exactAmount)) {
            return new MaterialTransaction(false, List.of());
        }
        List<MaterialQuantity> removed = new ArrayList<>();
        boolean complete = true;
        for (Map.Entry<String, Integer> need : total(materials).entrySet()) {
            int taken = take(need.getKey(), need.getValue());
            if (taken > 0) removed.add(new MaterialQuantity(need.getKey(), taken));
            complete &= taken == need.getValue();
        }
        return new MaterialTransaction(exactAmount ? complete : !removed.isEmpty() || materials.isEmpty(), removed);
    }

    /** Puts the stack onto a slot holding the same item, else into the first empty slot; false when there is no room. */
    public boolean addItemStack(ItemStack stack) {
        for (ItemStack[] slots : containers) {
            for (int i = 0; i < slots.length; i++) {
                if (slots[i] != null && !slots[i].isEmpty() && slots[i].getItemId().equals(stack.getItemId())) {
                    slots[i] = new ItemStack(stack.getItemId(), slots[i].getQuantity() + stack.getQuantity());
                    return true;
                }
            }
        }
        for (ItemStack[] slots : containers) {
            for (int i = 0; i < slots.length; i++) {
                if (slots[i] == null || slots[i].isEmpty()) {
                    slots[i] = stack;
                    return true;
                }
            }
        }
        return false;
    }

    private int take(String itemId, int amount) {
        int taken = 0;
        for (ItemStack[] slots : containers) {
            for (int i = 0; i < slots.length && taken < amount; i++) {
                ItemStack stack = slots[i];
                if (stack == null || stack.isEmpty() || !stack.getItemId().equals(itemId)) continue;
                int n = Math.min(amount - taken, stack.getQuantity());
                slots[i] = n == stack.getQuantity() ? null : new ItemStack(itemId, stack.getQuantity() - n);
                taken += n;
            }
        }
        return taken;
    }

    private static Map<String, Integer> total(List<MaterialQuantity> materials) {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (MaterialQuantity m : materials) out.merge(m.getItemId(), m.getQuantity(), Integer::sum);
        return out;
    }
}
