package com.alvevo.authcore.devspec.knight;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;

/**
 * Who is the Knight and in which state: the Black Knife and the world attack ask here. Kept per
 * player UUID on the server (the client learns the form from RkNet "form").
 */
@EventBusSubscriber(modid = "reauthcore")
public final class KnightSpec {
    private KnightSpec() {}

    /** Players who are the Knight. */
    public static final Set<UUID> KNIGHTS = new HashSet<>();
    /** Knights currently in form. */
    static final Set<UUID> FORM = new HashSet<>();
    /** Knights currently rolled into the orb. */
    static final Set<UUID> ORBED = new HashSet<>();
    /** Knights whose world attack deals the full (canon) damage. */
    public static final Set<UUID> CANON = new HashSet<>();

    public static boolean is(Player p) { return KNIGHTS.contains(p.getUUID()); }

    public static boolean inForm(Player p) { return FORM.contains(p.getUUID()); }

    public static boolean orbed(ServerPlayer p) { return ORBED.contains(p.getUUID()); }

    public static boolean canonDamage(ServerPlayer p) { return CANON.contains(p.getUUID()); }

    /**
     * Switches the form away from {@code wasInForm}; a non-Knight, or one in battle, keeps his
     * form. Everyone tracking him (and he) hears "form" with the transform effect.
     */
    public static void toggleForm(ServerPlayer p, boolean wasInForm) {
        if (!is(p) || RkBattle.of(p) != null) return;
        if (wasInForm) { FORM.remove(p.getUUID()); ORBED.remove(p.getUUID()); }
        else FORM.add(p.getUUID());
        RkNet.around(p, "form", new int[]{p.getId(), wasInForm ? 0 : 1, 1}, null, null);
    }

    /** Who starts seeing a Knight in form learns it, without the transform effect. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getTarget() instanceof ServerPlayer k && inForm(k) && event.getEntity() instanceof ServerPlayer viewer)
            RkNet.to(viewer, "form", new int[]{k.getId(), 1, 0}, null, null);
    }

    /** Form and orb end with his session, as his client forgets them. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        FORM.remove(event.getEntity().getUUID());
        ORBED.remove(event.getEntity().getUUID());
    }

    /** Sneak-use of the knife in form: a battle against the living entity he looks at. */
    public static void engage(ServerPlayer p, int mode) {
        if (!is(p) || !inForm(p)) return;
        LivingEntity target = looked(p, 16f);
        if (target != null) RkBattle.start(p, target);
    }

    /** The living entity he looks at within reach, picked on the server. */
    public static LivingEntity looked(ServerPlayer p, float reach) {
        Vec3 eye = p.getEyePosition();
        Vec3 end = eye.add(p.getLookAngle().scale(reach));
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(p, eye, end,
                p.getBoundingBox().expandTowards(p.getLookAngle().scale(reach)).inflate(1.5),
                e -> e instanceof LivingEntity && e.isAlive(), (double) reach * reach);
        return hit == null ? null : (LivingEntity) hit.getEntity();
    }
}
