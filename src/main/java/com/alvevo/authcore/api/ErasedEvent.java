/*
 * Forge bus event carrying one living entity, set once by the constructor and read by listeners
 * through its getter.
 */
package com.alvevo.authcore.api;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

/**
 * Event naming an entity that was erased.
 */
public class ErasedEvent extends Event {
    private final LivingEntity entity;

    public ErasedEvent(LivingEntity entity) {
        this.entity = entity;
    }

    public LivingEntity getEntity() {
        return entity;
    }
}
