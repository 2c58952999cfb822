/* Stand-in for the game server's API, not the server itself: ECS events around an entity crafting a recipe. */
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.system.CancellableEcsEvent;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;

public abstract class CraftRecipeEvent extends CancellableEcsEvent {
    private final CraftingRecipe craftedRecipe;

    protected CraftRecipeEvent(CraftingRecipe craftedRecipe) {
        this.craftedRecipe = craftedRecipe;
    }

    public CraftingRecipe getCraftedRecipe() {
        return craftedRecipe;
    }

    /** Invoked on the crafting entity before the craft is queued; cancelling refuses it. */
    public static final class Pre extends CraftRecipeEvent {
        public Pre(CraftingRecipe craftedRecipe) {
            super(craftedRecipe);
        }
    }
}
