/*
 * An event action for the end of the first breach. For any event other than the copy event, it
 * stops the first event and starts the perpetual one through GlobalWorldEventManager. It always
 * reports success.
 */
package com.talnerex.forgottentemple.phasing;

import com.hypixel.hytale.builtin.adventure.worldevents.GlobalWorldEventManager;
import com.hypixel.hytale.builtin.adventure.worldevents.action.EventAction;
import com.hypixel.hytale.builtin.adventure.worldevents.event.WorldEvent;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/** Stops the first event and starts the perpetual one. */
public class FirstBreachEndAction implements EventAction {
    public static final String ID = "ForgottenTemple_FirstBreachEnd";
    /**
     * There are no fields to decode, so the codec only constructs the action.
     */
    public static final BuilderCodec<FirstBreachEndAction> CODEC =
            BuilderCodec.builder(FirstBreachEndAction.class, FirstBreachEndAction::new).build();

    @Override
    public boolean apply(@Nonnull Ref<EntityStore> ref,
                         @Nonnull CommandBuffer<EntityStore> commandBuffer,
                         @Nonnull WorldEvent worldEvent) {
        // the copy event does not hand over to the perpetual event
        if (!"ForgottenTemple_Goblin_Breach_Copy_Event".equals(worldEvent.asset)) {
            GlobalWorldEventManager.stopEvent(PhasedEvents.FIRST_EVENT_ID);
            GlobalWorldEventManager.startEvent(PhasedEvents.PERPETUAL_EVENT_ID);
        }
        // Also returns true for the copy event, even though nothing was stopped or started.
        return true;
    }
}
