/*
 * Carries one contact with a living target through the Forge event bus: the acting being, the
 * authority and ability behind it, a kind string and an optional body region, all fixed at
 * construction. The static post builds the event and sends it only when the target's level is not
 * client side. Kinds are plain strings, so is matches by exact spelling and a kind outside the
 * listed constants still works.
 */
package com.alvevo.authcore.api;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.common.MinecraftForge;

/**
 * A contact one being makes with another's body, reported by the authority
 * or ability that made it.
 */
public class TouchEvent extends Event {

    /**
     * These first four spellings equal the Seize constants, so a kind string given to Seize can be
     * passed here unchanged.
     */
    public static final String GRAB = "grab";
    public static final String LINK = "link";
    public static final String IMPLANT = "implant";
    public static final String TAKE = "take";
    public static final String WRING = "wring";
    public static final String SEVER = "sever";
    public static final String PRESS = "press";
    public static final String TRANSFIGURE = "transfigure";
    public static final String EMOTION = "emotion";
    public static final String ERASE = "erase";
    public static final String BURN = "burn";
    public static final String MEND = "mend";

    @Nullable
    private final LivingEntity by;
    @Nullable
    private final ResourceLocation authority;
    @Nullable
    private final ResourceLocation ability;
    private final String kind;
    private final LivingEntity target;
    @Nullable
    private final Vec3 where;

    /**
     * The constructor stores its arguments without checks, so building the event directly skips
     * the null and side checks that post makes.
     */
    public TouchEvent(@Nullable LivingEntity by, @Nullable ResourceLocation authority,
            @Nullable ResourceLocation ability, String kind, LivingEntity target, @Nullable Vec3 where) {
        this.by = by;
        this.authority = authority;
        this.ability = ability;
        this.kind = kind;
        this.target = target;
        this.where = where;
    }

    @Nullable
    public LivingEntity by() { return by; }

    @Nullable
    public ResourceLocation authority() { return authority; }

    /** The ability that did the reaching, where there is one. */
    @Nullable
    public ResourceLocation ability() { return ability; }

    public String kind() { return kind; }

    public LivingEntity target() { return target; }

    @Nullable
    public Vec3 where() { return where; }

    /**
     * Case-sensitive; a null argument gives false, but a null stored kind throws
     * NullPointerException.
     */
    public boolean is(String kind) { return this.kind.equals(kind); }

    /** Posts the event on the server side only; a null target posts nothing. */
    public static void post(@Nullable LivingEntity by, @Nullable ResourceLocation authority,
            @Nullable ResourceLocation ability, String kind, LivingEntity target, @Nullable Vec3 where) {
        // The null check must come before level(), which would otherwise throw on a null target.
        if (target == null || target.level().isClientSide) return;
        MinecraftForge.EVENT_BUS.post(new TouchEvent(by, authority, ability, kind, target, where));
    }
}
