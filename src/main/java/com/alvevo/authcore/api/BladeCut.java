package com.alvevo.authcore.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ShulkerBullet;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.phys.Vec3;

/**
 * What happens when a blade crosses a projectile, four ways.
 *
 * <ol>
 * <li>{@link #register(Splitter)} / {@link #split} — a spell too big to send back is split</li>
 * <li>{@link #register(Sweepable)} / {@link #sweep} — other mods' things along the blade's line are hit</li>
 * <li>{@link #returnable} / {@link #sendBack} — an ordinary projectile is sent back</li>
 * <li>{@link #beam(DamageSource)} / {@link #sendBackBeam} — a beam is not a projectile, and is sent back as a beam</li>
 * </ol>
 */
public final class BladeCut {
    private BladeCut() {}

    /**
     * Recognises spells too big to send back, and splits them.
     */
    public interface Splitter {
        boolean huge(Entity spell);
        boolean split(Entity spell, Entity cutter, float k, float degrees);
    }

    private static final List<Splitter> SPLITTERS = new CopyOnWriteArrayList<>();

    public static void register(Splitter splitter) { SPLITTERS.add(splitter); }

    /**
     * Hits whatever lies along a blade's sweep, returning how many were hit.
     */
    public interface Sweepable {
        int sweep(Entity by, Vec3 from, Vec3 to, float damage);
    }

    private static final List<Sweepable> SWEEPABLES = new CopyOnWriteArrayList<>();

    public static void register(Sweepable s) { SWEEPABLES.add(s); }

    /**
     * How much was hit, down the whole line.
     */
    public static int sweep(Entity by, Vec3 from, Vec3 to, float damage) {
        int n = 0;
        // Every sweepable is asked, and the counts are summed.
        for (Sweepable s : SWEEPABLES) n += s.sweep(by, from, to, damage);
        return n;
    }

    /**
     * Whether any splitter claims this spell.
     */
    public static boolean huge(Entity spell) {
        if (spell == null) return false;
        // A null spell is never huge.
        for (Splitter s : SPLITTERS) if (s.huge(spell)) return true;
        return false;
    }

    /**
     * Splits with the first splitter that claims the spell; false where none does.
     */
    public static boolean split(Entity spell, Entity cutter, float k, float degrees) {
        // Only the first splitter claiming the spell is used. Its result is returned even when
        // false, and later splitters are not tried.
        for (Splitter s : SPLITTERS) if (s.huge(spell)) return s.split(spell, cutter, k, degrees);
        return false;
    }

    /**
     * Any projectile except shulker bullets, fireworks and fishing hooks.
     */
    public static boolean returnable(Entity e) {
        // A projectile subclass of any of these three is refused too.
        return e instanceof Projectile
                && !(e instanceof ShulkerBullet)
                && !(e instanceof FireworkRocketEntity)
                && !(e instanceof FishingHook);
    }

    /**
     * Sends it back the way it came, and makes {@code by} its owner.
     */
    public static boolean sendBack(Entity e, Entity by) {
        if (!returnable(e)) return false;
        Projectile pr = (Projectile) e;

        Vec3 movement = pr.getDeltaMovement();
        // A floor of 0.6 blocks per tick, so a slow or stopped projectile still leaves at speed.
        // For example, 0.2 becomes 0.6 and 1.5 stays 1.5.
        double speed = Math.max(0.6, movement.length());
        Entity owner = pr.getOwner();

        // Aim at the owner while it is alive, nearby and not the cutter.
        Vec3 back = owner != null && owner.isAlive() && owner != by
                && owner.distanceTo(by) < 64f
                ? owner.getEyePosition().subtract(pr.position()).normalize()
                // Back down the line it came
                : movement.lengthSqr() > 1.0E-6 ? movement.scale(-1.0).normalize()
                : by.getLookAngle();

        // back is normalised, so speed alone sets how fast it leaves. The fallbacks are, in order,
        // aim at the owner, reverse the motion (if it is longer than about 0.001), then the
        // cutter's look.
        pr.setDeltaMovement(back.scale(speed));
        if (pr instanceof AbstractHurtingProjectile h) h.accelerationPower = 0.1;

        // An ender pearl keeps its owner.
        if (!(pr instanceof ThrownEnderpearl)) pr.setOwner(by);

        // Nudge it clear along its new direction.
        pr.setPos(pr.position().add(back.scale(0.5)));
        // Marks the entity so its new velocity is sent to clients.
        pr.hurtMarked = true;
        return true;
    }

    /**
     * Whether this damage is a beam (a sonic boom).
     */
    public static boolean beam(DamageSource s) {
        return s.is(DamageTypes.SONIC_BOOM);
    }

    /**
     * Set for the whole of the hurt call, so a beam sent back from inside that call does not deal
     * damage again.
     */
    private static boolean sendingBack;

    /**
     * Sends the beam back at the shooter: draws the trail, plays the sound,
     * and hurts and knocks back the shooter. A beam sent back while one is
     * already being sent back draws but deals no damage, so two reflectors
     * can't bounce it forever.
     */
    public static void sendBackBeam(LivingEntity by, Entity shooter, float dmg) {
        // Off the server, or at a shooter that is dead or not living, nothing happens at all, not
        // even the trail.
        if (!(by.level() instanceof ServerLevel sl) || !(shooter instanceof LivingEntity t) || !t.isAlive()) return;

        Vec3 from = by.getEyePosition();
        Vec3 d = t.getBoundingBox().getCenter().subtract(from);
        Vec3 n = d.normalize();
        // One particle per block, from 1 to floor(distance) + 6, so the trail runs about 6 blocks
        // past the target. A distance of 10.4 draws 16.
        for (int i = 1; i < Mth.floor(d.length()) + 7; i++) {
            Vec3 q = from.add(n.scale(i));
            sl.sendParticles(ParticleTypes.SONIC_BOOM, q.x, q.y, q.z, 1, 0, 0, 0, 0);
        }
        sl.playSound(null, by.getX(), by.getY(), by.getZ(),
                SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 3.0f, 1.0f);

        // Trail and sound come before this guard, so a nested send still draws.
        if (sendingBack) return;
        sendingBack = true;
        try {
            if (t.hurt(sl.damageSources().sonicBoom(by), dmg)) {
                // Full knockback resistance gives no push. A resistance of 0.4 leaves 60% of it.
                double kb = 1.0 - t.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
                // Horizontal push is 2.5 and vertical 0.5, both scaled by the resistance factor.
                t.push(n.x * 2.5 * kb, n.y * 0.5 * kb, n.z * 2.5 * kb);
            }
        } finally {
            // Cleared even if hurt throws, or no later beam would ever deal damage.
            sendingBack = false;
        }
    }
}
