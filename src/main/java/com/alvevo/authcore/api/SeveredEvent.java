/*
 * Forge bus event pairing two living entities, both final and set together by the constructor;
 * listeners read the cutter and its target through separate getters.
 */
package com.alvevo.authcore.api;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

/**
 * Event naming a cutter and the target it severed.
 */
public class SeveredEvent extends Event {
    private final LivingEntity cutter;
    private final LivingEntity target;

    public SeveredEvent(LivingEntity cutter, LivingEntity target) {
        this.cutter = cutter;
        this.target = target;
    }

    public LivingEntity getCutter() { return cutter; }

    public LivingEntity getTarget() { return target; }
}
