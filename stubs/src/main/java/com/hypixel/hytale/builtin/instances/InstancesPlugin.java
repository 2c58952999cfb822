/* Stand-in for the game server's API, not the server itself: takes players out of instance worlds through their return point. */
package com.hypixel.hytale.builtin.instances;

import com.hypixel.hytale.builtin.instances.config.InstanceWorldConfig;
import com.hypixel.hytale.builtin.instances.config.WorldReturnPoint;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class InstancesPlugin {
    private InstancesPlugin() {
    }

    /**
     * Queues a Teleport of the entity to the return point of the instance world it is in; the
     * move happens on the world's next tick.
     *
     * @throws IllegalArgumentException when the entity's world is not an instance with a return point
     * @throws IllegalStateException when the return point's world is not loaded
     */
    public static void exitInstance(Ref<EntityStore> ref, CommandBuffer<EntityStore> commandBuffer) {
        World world = commandBuffer.getExternalData().getWorld();
        InstanceWorldConfig instance = InstanceWorldConfig.get(world.getWorldConfig());
        WorldReturnPoint point = instance == null ? null : instance.getReturnPoint();
        if (point == null) {
            throw new IllegalArgumentException("World " + world.getName() + " is not an instance with a return point");
        }
        World target = Universe.get().getWorld(point.getWorld());
        if (target == null) {
            throw new IllegalStateException("Return world " + point.getWorld() + " of instance " + world.getName()
                    + " is not loaded");
        }
        commandBuffer.addComponent(ref, Teleport.getComponentType(), Teleport.createForPlayer(target, point.getReturnPoint()));
    }
}
