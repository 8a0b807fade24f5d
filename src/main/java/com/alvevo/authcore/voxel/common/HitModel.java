package com.alvevo.authcore.voxel.common;

import java.util.BitSet;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.Vec3;

/**
 * Wound-track model. A sharp hit on a limb tracks along the projectile's travel direction through
 * the voxels of the struck part. Armour resists penetration; the angle of incidence decides whether
 * it glances off. Piercing is carved as a continuous channel, and a vital organ struck along the
 * track makes the hit fatal.
 */
public final class HitModel {

    /** Outcome of striking a surface at an angle, relative to its penetrating depth. */
    public enum Outcome { DEFLECTED, GRAZED, WOUNDED, PIERCED, FATAL }

    /** Which face of the limb the projectile struck (model +z is forward, +y is down). */
    public enum Face { FRONT, BACK, RIGHT, LEFT, TOP, BOTTOM }

    /** Kind of damage source, used to decide whether a wound track forms. */
    public enum Kind { SHARP, BLUNT, OTHER }

    /** Depth cap for a frontal head hit that lacks the energy to break through the skull. */
    public static final double FRONT_SKULL_DEPTH = 1.6;
    /** Energy beyond the armour resistance needed for a frontal head hit to go past the skull cap. */
    private static final double SKULL_BREAKER = 20.0;

    /** Incidence (0 grazing .. 1 head-on) below which a hit skates off the armour. */
    private static final double GLANCING = 0.30;

    private HitModel() {}

    /** Maps the damage source to a wound/channel model. */
    public static Kind kind(DamageSource source, Entity direct) {
        // Explosive sources are checked first, so an explosive projectile never becomes SHARP or
        // BLUNT.
        if (source.m_269533_(DamageTypeTags.f_268415_) || DamageImpactProfiles.isDirectExplosiveProjectile(source, direct)) {
            return Kind.OTHER;
        }
        if (direct instanceof AbstractArrow) return Kind.SHARP;
        if (direct instanceof Projectile) {
            ResourceLocation key = BuiltInRegistries.f_256780_.m_7981_(direct.m_6095_());
            // A missing registry key yields an empty path, so the projectile falls through to
            // BLUNT.
            String path = key == null ? "" : key.m_135815_().toLowerCase();
            if (path.contains("bullet") || path.contains("knife") || path.contains("dagger")
                || path.contains("kunai") || path.contains("spear") || path.contains("dart")
                || path.contains("shuriken")) return Kind.SHARP;
            // Other projectiles fracture rather than puncture.
            return Kind.BLUNT;
        }
        return Kind.OTHER;
    }

    /** Armour resistance 0..0.95 absorbed by worn armour on the struck limb, by piece weight. */
    public static double armorAbsorb(LivingEntity player, VoxelBodyPart part, double voxelY, Face face, boolean projectile) {
        EquipmentSlot wanted = switch (part) {
            case HEAD -> EquipmentSlot.HEAD;
            case BODY, RIGHT_ARM, LEFT_ARM -> EquipmentSlot.CHEST;
            // The three bottom rows of a leg (+y is down) count as the feet slot.
            case RIGHT_LEG, LEFT_LEG -> voxelY >= part.sizeY() - 3 ? EquipmentSlot.FEET : EquipmentSlot.LEGS;
        };
        ItemStack stack = player.m_6844_(wanted);
        if (!(stack.m_41720_() instanceof ArmorItem armor)) {
            // No armour piece in the slot: modest absorption from the armour attribute.
            double armorPoints = player.m_21133_(Attributes.f_22284_);
            // With no armour item, an attribute value of 10 gives 0.2 absorption, capped at 0.5.
            return Mth.m_14008_(armorPoints * 0.02, 0.0, 0.5);
        }
        double max = switch (wanted) {
            case HEAD -> 3.0;
            case FEET -> 3.0;
            case CHEST -> 8.0;
            default -> 6.0;
        };
        // Weight is measured against the slot maximum. A chest piece of weight 8 or more saturates
        // at 0.85 before enchantments.
        double weight = armor.m_40404_() + 0.7 * armor.m_40405_();
        double unblocked = Math.min(1.0, weight / max);
        double absorb = 0.85 * unblocked;
        // Protection enchantments add resistance.
        absorb += 0.025 * EnchantmentHelper.m_44843_(Enchantments.f_44965_, stack);
        // The second enchantment applies only when the damage comes from a Projectile.
        if (projectile) absorb += 0.040 * EnchantmentHelper.m_44843_(Enchantments.f_44969_, stack);
        // The helmet stops the skull but not the face/jaw below it.
        if (part == VoxelBodyPart.HEAD && face == Face.FRONT && voxelY > 2.0) absorb *= 0.35;
        // The cap at 0.95 means armour never absorbs a hit completely.
        return Mth.m_14008_(absorb, 0.0, 0.95);
    }

    /** Which face a hit struck, from the dominant step axis (model +z forward, +y down). */
    public static Face face(VoxelHitResolver.ResolvedHit hit) {
        double ax = Math.abs(hit.stepX());
        double ay = Math.abs(hit.stepY());
        double az = Math.abs(hit.stepZ());
        // Ties prefer z, then x. An all-zero step reports BACK.
        if (az >= ax && az >= ay) return hit.stepZ() > 0 ? Face.FRONT : Face.BACK;
        if (ax >= ay) return hit.stepX() > 0 ? Face.RIGHT : Face.LEFT;
        return hit.stepY() > 0 ? Face.TOP : Face.BOTTOM;
    }

    /** World projectile velocity expressed in the limb's yaw frame (model space), so the
     *  x'y'z' the channel is carved along matches the limb's faces. Returns the unit ray, or null. */
    public static double[] rayInVoxelSpace(LivingEntity target, VoxelBodyPart part, Vec3 worldDir) {
        // Body/arms rotate with body yaw; the head with its own head yaw.
        float yaw = (part == VoxelBodyPart.HEAD ? target.m_6080_() : target.f_20883_) * 0.017453292F;
        // World->limb-frame rotation: x_v = dx*cos + dz*sin ; z_v = dx*sin - dz*cos.
        Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        // The negated basis turns the travel direction into the model's axes: +z forward, +y down.
        double vx = worldDir.m_82526_(right.m_82490_(-1.0));
        double vy = -worldDir.f_82480_;
        double vz = worldDir.m_82526_(fwd.m_82490_(-1.0));
        double len = Math.sqrt(vx * vx + vy * vy + vz * vz);
        // A zero-length direction returns null, and callers then treat the hit as head-on.
        if (len < 1.0e-6) return null;
        return new double[]{vx / len, vy / len, vz / len};
    }

    /** Angle of incidence in [0,1]: 1 = head-on (the ray travels INTO the struck face), 0 = grazing. */
    public static double incidence(double[] ray, Face face) {
        if (ray == null) return 1.0;
        double into = switch (face) {
            case FRONT -> ray[2];
            case BACK -> -ray[2];
            case RIGHT -> ray[0];
            case LEFT -> -ray[0];
            case TOP -> ray[1];
            case BOTTOM -> -ray[1];
        };
        // A ray leaving through the struck face clamps to 0, which counts as glancing.
        return Mth.m_14008_(into, 0.0, 1.0);
    }

    /** Wound assessment: front-end impact profile, channel depth, and possible fatal organ. */
    public record Assessment(VoxelDamageState.ImpactProfile profile, double depth, double[] ray,
                             String organ, Face face, Kind kind, double absorbed, double incidence,
                             Outcome outcome) {
        /** A channel that reaches a vital organ is a fatal hit. */
        public boolean fatal() { return outcome == Outcome.FATAL; }
    }

    /** Computes the wound for a damage event from its energy, armour and angle of incidence:
     *  a glancing shot barely penetrates, a square shot carries the full depth. */
    public static Assessment assess(LivingEntity target, DamageSource source, Entity direct,
                                    float amount, VoxelHitResolver.ResolvedHit hit) {
        Kind kind = kind(source, direct);
        Face face = face(hit);
        boolean ranged = direct instanceof Projectile;
        double armor = armorAbsorb(target, hit.part(), hit.voxelY(), face, ranged);
        boolean explosive = source.m_269533_(DamageTypeTags.f_268415_);

        if (kind == Kind.OTHER) {
            // Blunt/explosive: no wound track. Armour still absorbs non-explosive damage.
            float blunt = explosive ? amount : (float) (amount * (1.0 - armor));
            return new Assessment(DamageImpactProfiles.fromSource(source, direct, blunt, false),
                    0.0, null, null, face, kind, explosive ? 0.0 : armor, 1.0, Outcome.WOUNDED);
        }

        Vec3 v = direct == null ? Vec3.f_82478_ : direct.m_20184_();
        double speed = v.m_82553_();
        // A direct entity that is null or barely moving gives no ray, and incidence defaults to 1.
        double[] ray = speed < 1.0e-4 ? null : rayInVoxelSpace(target, hit.part(), v.m_82490_(1.0 / speed));
        double incidence = incidence(ray, face);

        // Sharp piercing: angle decides glance vs puncture; armour reduces the depth.
        boolean glancing = incidence < GLANCING;
        // The speed factor is clamped at 1.5, so energy ranges from 0.6x to 1.2x damage. Amount 10
        // at speed 3 gives 10.
        double energy = amount * (0.6 + 0.4 * Mth.m_14008_(speed / 3.0, 0.0, 1.5));
        double along = energy * (0.35 + 0.65 * incidence);   // energy carried along the struck face's normal
        double armorResistance = 9.0 * armor;                // extra resistance from armour
        // Penetration only AFTER armour.
        double penetration = Math.max(0.0, along - (1.5 + armorResistance));
        // A BLUNT hit never penetrates, so it can only end DEFLECTED or GRAZED.
        if (kind == Kind.BLUNT) penetration = 0.0;
        // A grazing hit may ricochet and leave no track at all.
        Outcome outcome = glancing
            ? (armor > 0.20 ? Outcome.DEFLECTED : Outcome.GRAZED)
            : (penetration <= 0 ? (armor > 0.20 ? Outcome.DEFLECTED : Outcome.GRAZED)
                : (penetration >= 1.5 ? Outcome.PIERCED : Outcome.WOUNDED));

        double depth = penetration;
        if (glancing) depth = 0.0;
        // A frontal head hit without enough energy left to break the skull stops at the skull cap.
        if (hit.part() == VoxelBodyPart.HEAD && face == Face.FRONT) {
            // Any frontal head hit whose surplus over armour is below 20 stops at 1.6 voxels, even
            // with deeper penetration.
            if (along - (1.5 + armorResistance) < SKULL_BREAKER) depth = Math.min(depth, FRONT_SKULL_DEPTH);
        }
        // A glancing hit keeps 15% of its post-armour energy against heavy armour and 45%
        // otherwise.
        float energyLeft = (float) (amount * (1.0 - armor) * (glancing ? (armor > 0.20 ? 0.15 : 0.45) : 1.0));
        VoxelDamageState.ImpactProfile profile = kind == Kind.SHARP && depth > 0.0
            ? VoxelDamageState.ImpactProfile.piercing(energyLeft)
            : DamageImpactProfiles.fromSource(source, direct, energyLeft, false);
        // An organ found on the track overrides every other outcome with FATAL.
        String organ = depth > 0.0 && ray != null ? organOnPath(hit, ray, depth) : null;
        if (organ != null) outcome = Outcome.FATAL;
        return new Assessment(profile, depth, ray, organ, face, kind, armor, incidence, outcome);
    }

    /** Simplified model-space organ volumes (voxels, all inside the struck part). The heart sits
     *  off-centre in the body. */
    private static boolean inOrgan(VoxelBodyPart part, double x, double y, double z) {
        return switch (part) {
            case HEAD -> x >= 2 && x < 6 && y >= 2 && y < 6 && z >= 2 && z < 6;            // brain
            case BODY -> x >= 4 && x < 7 && y >= 1 && y < 4 && z >= 1 && z < 3;            // heart
            default -> false;
        };
    }

    private static String organName(VoxelBodyPart part) {
        // Names are non-null only for the parts that inOrgan gives a volume.
        return switch (part) { case HEAD -> "cervello"; case BODY -> "cuore"; default -> null; };
    }

    private static String organOnPath(VoxelHitResolver.ResolvedHit hit, double[] ray, double depth) {
        // The track is sampled every quarter voxel, from the entry point up to and including
        // depth.
        for (double d = 0.0; d <= depth; d += 0.25) {
            if (inOrgan(hit.part(), hit.voxelX() + ray[0] * d, hit.voxelY() + ray[1] * d,
                    hit.voxelZ() + ray[2] * d)) return organName(hit.part());
        }
        return null;
    }

    /** Carves the wound channel in the struck part: a tube of shell and flesh voxels along the
     *  travel direction, widened (and including bone) wherever the track passes through an organ. */
    public static boolean carveChannel(VoxelDamageState state, VoxelHitResolver.ResolvedHit hit,
                                       Assessment a) {
        // With no ray or no depth there is no channel to carve.
        if (a.ray() == null || a.depth() <= 0.0) return false;
        VoxelBodyPart part = hit.part();
        boolean changed = false;
        double reach = a.depth();
        // Steps of 0.5 with a radius of 0.6 make consecutive spheres overlap into a continuous
        // tube.
        for (double d = 0.0; d <= reach; d += 0.5) {
            changed |= clearAround(state, part,
                hit.voxelX() + a.ray()[0] * d, hit.voxelY() + a.ray()[1] * d, hit.voxelZ() + a.ray()[2] * d,
                0.6, false);
        }
        if (a.organ() != null) {
            // Organ hit: clear a wider volume around every track point inside the organ, bone included.
            for (double d = 0; d <= reach; d += 0.25) {
                double cx = hit.voxelX() + a.ray()[0] * d, cy = hit.voxelY() + a.ray()[1] * d,
                       cz = hit.voxelZ() + a.ray()[2] * d;
                if (inOrgan(part, cx, cy, cz)) changed |= clearAround(state, part, cx, cy, cz, 1.5, true);
            }
        }
        // The part is marked damaged only when at least one bit was actually cleared.
        if (changed) state.markDamaged();
        return changed;
    }

    private static boolean clearAround(VoxelDamageState state, VoxelBodyPart part,
                                       double cx, double cy, double cz, double radius, boolean breakBone) {
        boolean changed = false;
        BitSet shell = state.shell(part);
        BitSet flesh = state.flesh(part);
        BitSet bone = state.skeleton(part);
        // The cube of half-width ceil(radius) bounds the sphere, which is tested against voxel
        // centres (+0.5).
        int r = (int) Math.ceil(radius);
        for (int x = -r; x <= r; x++) for (int y = -r; y <= r; y++) for (int z = -r; z <= r; z++) {
            int vx = Mth.m_14107_(cx) + x, vy = Mth.m_14107_(cy) + y, vz = Mth.m_14107_(cz) + z;
            // Voxels outside the part are skipped, so the channel never indexes out of range.
            if (vx < 0 || vy < 0 || vz < 0 || vx >= part.sizeX() || vy >= part.sizeY() || vz >= part.sizeZ()) continue;
            double dx = vx + 0.5 - cx, dy = vy + 0.5 - cy, dz = vz + 0.5 - cz;
            if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
            int idx = part.index(vx, vy, vz);
            if (shell.get(idx)) { shell.clear(idx); changed = true; }
            if (flesh.get(idx)) { flesh.clear(idx); changed = true; }
            if (breakBone && bone.get(idx)) { bone.clear(idx); changed = true; }
        }
        return changed;
    }
}
