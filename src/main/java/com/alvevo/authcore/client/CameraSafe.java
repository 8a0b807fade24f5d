package com.alvevo.authcore.client;

import com.alvevo.authcore.toolkit.WorldMath;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Keeps the camera out of the things that must never contain it:
 *
 * <ul>
 *   <li><b>terrain</b> &mdash; pulled back off a hit by {@link #CLEARANCE} so the camera
 *       never sits flush against a face;</li>
 *   <li><b>the viewer&rsquo;s eye</b> &mdash; never closer than {@link #MIN_EYE_DISTANCE};</li>
 *   <li><b>reach</b> &mdash; horizontally within the render reach of the eye;</li>
 *   <li><b>unloaded chunks</b> &mdash; pulled toward the eye until loaded;</li>
 *   <li><b>the ground</b> &mdash; optionally at least {@link #MIN_ABOVE_GROUND} over it.</li>
 * </ul>
 */
public final class CameraSafe {

    /** How far the camera stands off a surface it would otherwise hit. */
    public static final double CLEARANCE = 0.4;

    /** Never lower than this over the ground beneath. */
    public static final double MIN_ABOVE_GROUND = 1.4;

    /** How close to the eye the camera may come. */
    public static final double MIN_EYE_DISTANCE = 0.8;

    /** Half-extent of the probe box the camera must fit inside. */
    public static final double BOX = 0.3;

    private CameraSafe() {}

    /**
     * How far the camera may be placed from the eye: 80% of the effective render distance
     * in blocks, never under 40.
     */
    public static double renderReach() {
        // Falls back to 8 chunks when the client or its options cannot be read. A read value is
        // never taken below 2.
        int radius = 8;
        try {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            if (mc != null && mc.options != null) {
                radius = Math.max(2, mc.options.getEffectiveRenderDistance());
            }
        } catch (RuntimeException ignored) {}
        // Render distance 12 gives 12 × 16 × 0.8 = 153.6 blocks. Render distance 2 gives 25.6,
        // which is raised to 40.
        return Math.max(40.0, radius * 16.0 * 0.8);
    }

    /** Secures {@code desired} with the ground rule on. */
    public static Vec3 secure(Vec3 desired, @Nullable Vec3 anchor) {
        return secure(desired, anchor, true);
    }

    /**
     * Secures {@code desired} against the local player's eye. {@code groundRule} keeps the
     * camera at least {@link #MIN_ABOVE_GROUND} above what stands under its column.
     */
    public static Vec3 secure(Vec3 desired, @Nullable Vec3 anchor, boolean groundRule) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null || mc.player == null || desired == null) return desired;
        Vec3 eye = mc.player.getEyePosition(mc.getTimer().getGameTimeDeltaPartialTick(false));
        return secure(mc.level, mc.player, desired, anchor, eye, renderReach(), groundRule);
    }

    public static Vec3 secure(ClientLevel level, @Nullable Entity viewer, Vec3 desired,
                              @Nullable Vec3 anchor, Vec3 eye, double reach, boolean groundRule) {
        if (level == null || eye == null) return desired;

        // A non-finite target starts from the eye.
        Vec3 pos = finite(desired) ? desired : eye;

        // Bring the position inside reach, loaded chunks and the height limits before any ray is cast.
        pos = limitReach(pos, eye, reach);
        // Reach is limited first, so stepping toward loaded chunks begins inside reach.
        pos = keepLoaded(level, pos, eye);
        pos = clampHeight(level.getMinBuildHeight(), level.getMaxBuildHeight(), pos);

        // Raising is done before clipping, so the raised point is still clipped against terrain.
        if (groundRule) pos = aboveGround(level, pos);

        // Clip against terrain from the anchor, or from the eye where there is none.
        Vec3 wallAnchor = anchor != null && finite(anchor) ? anchor : eye;
        Vec3 clipped = clip(level, viewer, wallAnchor, pos);
        // This is a reference comparison: clip returns its own from argument when the hit lies
        // within CLEARANCE of the start. It only falls back when the anchor differs from the eye.
        if (clipped == wallAnchor && wallAnchor != eye) {
            // No room from the anchor: clip from the eye instead.
            wallAnchor = eye;
            clipped = clip(level, viewer, eye, pos);
        }
        // A ray that starts inside solid shortens to nothing; re-cast from the eye.
        if (insideBlock(level, clipped)) {
            clipped = clip(level, viewer, eye, clipped);
        }

        // Walk back toward the anchor until the box is clear.
        Vec3 safe = settle(level, clipped, wallAnchor, eye);
        // Keep off the eye, unless that would put the box into collision.
        Vec3 out = awayFromEyes(safe, eye);
        // Also a reference comparison: awayFromEyes returns the same instance when the camera is
        // already far enough.
        if (out != safe && !clearAt(level, out)) out = safe;
        return out;
    }

    /** Never farther from the eye than {@code reach}, measured horizontally. */
    public static Vec3 limitReach(Vec3 pos, Vec3 eye, double reach) {
        double dx = pos.x - eye.x;
        double dz = pos.z - eye.z;
        // Only the horizontal offset is scaled; y is kept.
        double scale = WorldMath.reachScale(dx, dz, reach);
        if (scale >= 1.0) return pos;
        return new Vec3(eye.x + dx * scale, pos.y, eye.z + dz * scale);
    }

    /**
     * Never closer to the eye than {@link #MIN_EYE_DISTANCE}; a zero-length offset is
     * pushed straight up.
     */
    public static Vec3 awayFromEyes(Vec3 pos, Vec3 eye) {
        Vec3 offset = pos.subtract(eye);
        double len = offset.length();
        if (len >= MIN_EYE_DISTANCE) return pos;
        // An offset under 0.0001 has no usable direction.
        if (len < 1d / 10_000) return eye.add(0, MIN_EYE_DISTANCE, 0);
        // An offset of length 0.4 is scaled by 0.8 / 0.4 = 2, giving 0.8 along the same direction.
        return eye.add(offset.scale(MIN_EYE_DISTANCE / len));
    }

    /** Keeps the camera above the world floor and below a ceiling over the build limit. */
    public static Vec3 clampHeight(int minBuild, int maxBuild, Vec3 pos) {
        // With build limits -64 and 320, the height ends up between -63 and 480.
        double floor = minBuild + 1;
        // Allowed well above the build ceiling.
        double ceiling = maxBuild + 160;
        if (pos.y < floor) return new Vec3(pos.x, floor, pos.z);
        if (pos.y > ceiling) return new Vec3(pos.x, ceiling, pos.z);
        return pos;
    }

    public static boolean finite(@Nullable Vec3 v) {
        return v != null && Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
    }

    /** Step {@code pos} toward the eye a chunk at a time until it rests in a loaded chunk. */
    public static Vec3 keepLoaded(ClientLevel level, Vec3 pos, Vec3 eye) {
        Vec3 current = pos;
        for (int step = 0; step < 32; step++) {
            // Shifting right by 4 gives the chunk coordinate. Flooring first keeps negatives
            // right: x = -0.5 lands in chunk -1.
            if (level.hasChunk(Mth.floor(current.x) >> 4, Mth.floor(current.z) >> 4)) return current;
            double dx = eye.x - current.x;
            double dz = eye.z - current.z;
            double len = Math.sqrt(dx * dx + dz * dz);
            // Under 16 blocks from the eye, stand over the eye, at least 2 above eye height.
            if (len < 16) {
                // Too close to step again: stand over the eye instead.
                return new Vec3(eye.x, Math.max(current.y, eye.y + 2), eye.z);
            }
            current = new Vec3(current.x + dx * 16 / len, current.y, current.z + dz * 16 / len);
        }
        // After 32 steps (512 blocks) the point is returned even if still unloaded.
        return current;
    }

    /**
     * Ensure the camera stands at least {@link #MIN_ABOVE_GROUND} above whatever stands
     * under its column; this only ever raises it.
     */
    public static Vec3 aboveGround(ClientLevel level, Vec3 pos) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(
                Mth.floor(pos.x), Mth.floor(pos.y), Mth.floor(pos.z));
        // With no floor found in the column, the position is left where it is.
        double floor = pos.y - MIN_ABOVE_GROUND;
        // Scans at most 64 blocks down, and stops before reaching the minimum build height.
        for (int i = 0; i < 64 && cursor.getY() > level.getMinBuildHeight(); i++) {
            BlockState state = level.getBlockState(cursor);
            if (!state.getCollisionShape(level, cursor).isEmpty()) {
                // A solid block at y=63 gives floor 64, so the camera is at least 65.4.
                floor = cursor.getY() + 1; // the block's top surface
                break;
            }
            cursor.move(0, -1, 0);
        }
        return pos.y < floor + MIN_ABOVE_GROUND ? new Vec3(pos.x, floor + MIN_ABOVE_GROUND, pos.z) : pos;
    }

    /** Raycast {@code from}&rarr;{@code to}; on a hit, return the point {@link #CLEARANCE}
     *  short of it along the ray. */
    public static Vec3 clip(ClientLevel level, @Nullable Entity viewer, Vec3 from, Vec3 to) {
        Vec3 delta = to.subtract(from);
        double distance = delta.length();
        // Start and end within 0.0001 cast no ray.
        if (distance < 1e-4) return to;
        BlockHitResult hit = level.clip(new ClipContext(
                from, to, ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, viewer));
        if (hit == null || hit.getType() == HitResult.Type.MISS) return to;
        double safe = hit.getLocation().distanceTo(from) - CLEARANCE;
        // Returns the same from instance; secure relies on that identity.
        if (safe <= 0) return from;
        if (safe >= distance) return to;
        return from.add(delta.scale(safe / distance));
    }

    /** Is the block at {@code point} loaded and solid? */
    public static boolean insideBlock(@Nullable ClientLevel level, @Nullable Vec3 point) {
        if (level == null || point == null) return false;
        BlockPos at = BlockPos.containing(point);
        // A block in an unloaded chunk counts as not solid.
        if (!level.hasChunk(at.getX() >> 4, at.getZ() >> 4)) return false;
        return !level.getBlockState(at).getCollisionShape(level, at).isEmpty();
    }

    /** Is the camera box free of block collision? */
    public static boolean clearAt(@Nullable ClientLevel level, @Nullable Vec3 pos) {
        // Null or non-finite positions count as clear.
        if (level == null || pos == null || !finite(pos)) return true;
        AABB box = new AABB(pos.x - BOX, pos.y - BOX, pos.z - BOX,
                pos.x + BOX, pos.y + BOX, pos.z + BOX);
        try {
            for (VoxelShape shape : level.getBlockCollisions(null, box)) {
                if (!shape.isEmpty()) return false;
            }
            return true;
        } catch (RuntimeException collisionsFailed) {
            // If listing collisions fails, only the single block at the centre is tested.
            return !insideBlock(level, pos);
        }
    }

    /**
     * Return a free position near {@code blocked}. Walks backward toward {@code anchor} at an
     * escalating step (fine near the wall, coarse far back) until the box is clear; failing
     * that, steps upward; failing that, settles on the anchor if it is clear, or on {@code eye}.
     */
    public static Vec3 settle(@Nullable ClientLevel level, Vec3 blocked,
                              @Nullable Vec3 anchor, Vec3 eye) {
        if (level == null || blocked == null || clearAt(level, blocked)) return blocked;
        // A missing or non-finite anchor falls back to the eye.
        Vec3 center = anchor != null && finite(anchor) ? anchor : eye;
        Vec3 toCenter = blocked.subtract(center);
        double total = toCenter.length();
        if (total > 0.001) {
            double travelled = 0;
            for (int step = 0; step < 64 && travelled < total; step++) {
                // Fine for the first steps, then coarse.
                double stride = step < 16 ? 0.25 : Math.max(0.25, (total - 4) / 48);
                travelled = Math.min(total, travelled + stride);
                Vec3 candidate = blocked.subtract(toCenter.scale(travelled / total));
                if (clearAt(level, candidate)) return candidate;
            }
        }
        for (int i = 1; i <= 8; i++) {
            // Tries up to 4 blocks higher, in half-block steps.
            Vec3 up = blocked.add(0, 0.5 * i, 0);
            if (clearAt(level, up)) return up;
        }
        if (finite(center) && clearAt(level, center)) return center;
        // The eye is returned even if its box collides.
        return eye;
    }
}
