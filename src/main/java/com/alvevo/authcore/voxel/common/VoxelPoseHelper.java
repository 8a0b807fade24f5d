package com.alvevo.authcore.voxel.common;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Where each body part of an entity is, for hit resolution. A part is mapped into voxel space:
 * x grows toward the body's left, y downward from the top row, z toward the back, one unit per
 * voxel, the axes the renderer draws the voxels along and HitModel carves along.
 *
 * <p>Two kinds of part transform exist. A rest transform stands the part's hit box
 * (VoxelBodyPart.hitMin/hitMax) on the entity's feet, turned to the body yaw passed in. A posed
 * transform uses a bone matrix captured from the player renderer, which already holds the yaw, so
 * it ignores the yaw passed in.</p>
 */
public final class VoxelPoseHelper {
    private VoxelPoseHelper() {
    }

    /**
     * The pose a player's hits resolve against. On the client it is the pose last drawn for the
     * player, on the server the pose stored at the end of its last tick; without a fresh one it is
     * the rest pose.
     */
    public static BodyPose capture(Player player) {
        Level level = player.m_9236_();
        long gameTime = level.m_46467_();
        if (level.m_5776_()) {
            VoxelPoseSnapshot snapshot = VoxelPoseSyncManager.clientPose(player.m_20148_(), gameTime);
            if (snapshot != null) {
                return fromSnapshot(snapshot, player);
            }
        } else {
            BodyPose stored = VoxelPoseSyncManager.serverPose(player.m_20148_(), gameTime);
            if (stored != null) {
                return stored;
            }
        }
        return captureSimple(player);
    }

    /**
     * The rest pose: every part's hit box turned to the body yaw, except the head, which turns
     * with the head yaw.
     */
    public static BodyPose captureSimple(LivingEntity entity) {
        float bodyYaw = entity.f_20883_;
        PartTransform[] parts = new PartTransform[VoxelBodyPart.values().length];
        for (VoxelBodyPart part : VoxelBodyPart.values()) {
            float yawOffset = part == VoxelBodyPart.HEAD ? entity.m_6080_() - bodyYaw : 0.0F;
            parts[part.ordinal()] = PartTransform.rest(part, yawOffset);
        }
        return new BodyPose(bodyYaw, parts);
    }

    /**
     * The server has no model to animate, so the pose it stands by is the rest pose at the
     * player's current body and head yaw.
     */
    public static BodyPose captureAuthoritative(ServerPlayer player) {
        return captureSimple(player);
    }

    /** Posed transforms from the snapshot's matrices; a missing slot falls back to rest. */
    private static BodyPose fromSnapshot(VoxelPoseSnapshot snapshot, LivingEntity entity) {
        PartTransform[] parts = new PartTransform[VoxelBodyPart.values().length];
        for (VoxelBodyPart part : VoxelBodyPart.values()) {
            VoxelPoseSnapshot.PartData data = snapshot.part(part);
            parts[part.ordinal()] = data != null
                    ? PartTransform.posed(part, data.matrixCopy())
                    : PartTransform.rest(part, part == VoxelBodyPart.HEAD ? entity.m_6080_() - entity.f_20883_ : 0.0F);
        }
        return new BodyPose(snapshot.bodyYawDegrees(), parts);
    }

    /** Six part transforms, indexed by part ordinal, and the body yaw they are turned to. */
    public record BodyPose(float bodyYawDegrees, PartTransform[] parts) {
        public PartTransform part(VoxelBodyPart part) {
            return parts[part.ordinal()];
        }
    }

    public record HitboxPointMetrics(boolean inside, double distanceToBoundsSqr) {
    }

    /**
     * A segment's entry into a part box. The step is the segment's unit direction in voxel space,
     * which points into the struck face.
     */
    public record HitboxTraceResult(double distanceToStart, Vec3 worldHitPos, double stepX, double stepY, double stepZ) {
    }

    /**
     * Maps world points into one part's voxel space and back. base is the entity origin the
     * pose is relative to.
     */
    public static final class PartTransform {
        private final VoxelBodyPart part;
        /** Rest transforms only: the part's own yaw on top of the body yaw, in degrees. */
        private final float yawOffset;
        /** Posed transforms only: voxel space to world offset from base, and its inverse. */
        private final Matrix4f voxelToWorld;
        private final Matrix4f worldToVoxel;

        private PartTransform(VoxelBodyPart part, float yawOffset, Matrix4f voxelToWorld) {
            this.part = part;
            this.yawOffset = yawOffset;
            this.voxelToWorld = voxelToWorld;
            this.worldToVoxel = voxelToWorld != null ? new Matrix4f(voxelToWorld).invert() : null;
        }

        static PartTransform rest(VoxelBodyPart part, float yawOffset) {
            return new PartTransform(part, yawOffset, null);
        }

        /**
         * The bone matrix maps model space, in blocks, to the entity origin. Voxel (x, y, z) of a
         * part spans (renderMin + v) / 16 in model space, so voxel space comes before a 1/16
         * scale and a shift by renderMin.
         */
        static PartTransform posed(VoxelBodyPart part, float[] boneMatrix) {
            Matrix4f voxelToWorld = new Matrix4f().set(boneMatrix)
                    .scale(1.0F / 16.0F)
                    .translate(part.renderMinX(), part.renderMinY(), part.renderMinZ());
            return new PartTransform(part, 0.0F, voxelToWorld);
        }

        public HitboxPointMetrics hitboxMetrics(VoxelBodyPart part, Vec3 hit, Vec3 base, float bodyYaw) {
            double[] v = toVoxel(part, hit, base, bodyYaw);
            double dx = outside(v[0], part.sizeX());
            double dy = outside(v[1], part.sizeY());
            double dz = outside(v[2], part.sizeZ());
            boolean inside = dx == 0.0D && dy == 0.0D && dz == 0.0D;
            // Voxel units back to blocks, so parts compare by real distance.
            double blocksPerVoxel = blocksPerVoxel();
            return new HitboxPointMetrics(inside, (dx * dx + dy * dy + dz * dz) * blocksPerVoxel * blocksPerVoxel);
        }

        /** Voxel coordinates of the point, clamped into the grid the way VoxelBodyPart.clampVoxel* does. */
        public Vec3 resolveHit(VoxelBodyPart part, Vec3 hit, Vec3 base, float bodyYaw) {
            double[] v = toVoxel(part, hit, base, bodyYaw);
            return new Vec3(clamp(v[0], part.sizeX()), clamp(v[1], part.sizeY()), clamp(v[2], part.sizeZ()));
        }

        /** The world box around the eight corners of the part's whole grid. */
        public AABB worldBounds(Vec3 base, float bodyYaw) {
            double minX = Double.MAX_VALUE;
            double minY = Double.MAX_VALUE;
            double minZ = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE;
            double maxY = -Double.MAX_VALUE;
            double maxZ = -Double.MAX_VALUE;
            for (int corner = 0; corner < 8; corner++) {
                Vec3 p = toWorld(
                        (corner & 1) == 0 ? 0 : part.sizeX(),
                        (corner & 2) == 0 ? 0 : part.sizeY(),
                        (corner & 4) == 0 ? 0 : part.sizeZ(),
                        base, bodyYaw);
                minX = Math.min(minX, p.f_82479_);
                minY = Math.min(minY, p.f_82480_);
                minZ = Math.min(minZ, p.f_82481_);
                maxX = Math.max(maxX, p.f_82479_);
                maxY = Math.max(maxY, p.f_82480_);
                maxZ = Math.max(maxZ, p.f_82481_);
            }
            return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
        }

        /**
         * The first point where the segment from start to end enters the part's grid, or null if
         * it misses. A start inside the grid is its own entry point.
         */
        public HitboxTraceResult traceHitbox(VoxelBodyPart part, Vec3 start, Vec3 end, Vec3 base, float bodyYaw) {
            double[] from = toVoxel(part, start, base, bodyYaw);
            double[] to = toVoxel(part, end, base, bodyYaw);
            double[] size = {part.sizeX(), part.sizeY(), part.sizeZ()};
            double enter = 0.0D;
            double exit = 1.0D;
            for (int axis = 0; axis < 3; axis++) {
                double d = to[axis] - from[axis];
                if (Math.abs(d) < 1.0E-12D) {
                    // Parallel to this slab: either always within it or never.
                    if (from[axis] < 0.0D || from[axis] > size[axis]) {
                        return null;
                    }
                    continue;
                }
                double t0 = (0.0D - from[axis]) / d;
                double t1 = (size[axis] - from[axis]) / d;
                enter = Math.max(enter, Math.min(t0, t1));
                exit = Math.min(exit, Math.max(t0, t1));
                if (enter > exit) {
                    return null;
                }
            }
            Vec3 segment = end.m_82546_(start);
            Vec3 hitPos = start.m_82549_(segment.m_82490_(enter));
            double stepX = to[0] - from[0];
            double stepY = to[1] - from[1];
            double stepZ = to[2] - from[2];
            double length = Math.sqrt(stepX * stepX + stepY * stepY + stepZ * stepZ);
            if (length > 1.0E-12D) {
                stepX /= length;
                stepY /= length;
                stepZ /= length;
            }
            return new HitboxTraceResult(segment.m_82553_() * enter, hitPos, stepX, stepY, stepZ);
        }

        private double[] toVoxel(VoxelBodyPart part, Vec3 point, Vec3 base, float bodyYaw) {
            Vec3 rel = point.m_82546_(base);
            if (voxelToWorld != null) {
                Vector3f v = worldToVoxel.transformPosition(new Vector3f((float) rel.f_82479_, (float) rel.f_82480_, (float) rel.f_82481_));
                return new double[] {v.x, v.y, v.z};
            }
            // Rest frame: the hit box axes are left, up and back of the turned body.
            double yaw = Math.toRadians(bodyYaw + yawOffset);
            double sin = Math.sin(yaw);
            double cos = Math.cos(yaw);
            double left = rel.f_82479_ * cos + rel.f_82481_ * sin;
            double back = rel.f_82479_ * sin - rel.f_82481_ * cos;
            return new double[] {
                    (left - part.hitMinX()) / VoxelBodyPart.VOXEL_BLOCK_SIZE,
                    (part.hitMaxY() - rel.f_82480_) / VoxelBodyPart.VOXEL_BLOCK_SIZE,
                    (back - part.hitMinZ()) / VoxelBodyPart.VOXEL_BLOCK_SIZE
            };
        }

        /** The inverse of toVoxel. */
        private Vec3 toWorld(double x, double y, double z, Vec3 base, float bodyYaw) {
            if (voxelToWorld != null) {
                Vector3f w = voxelToWorld.transformPosition(new Vector3f((float) x, (float) y, (float) z));
                return base.m_82520_(w.x, w.y, w.z);
            }
            double yaw = Math.toRadians(bodyYaw + yawOffset);
            double sin = Math.sin(yaw);
            double cos = Math.cos(yaw);
            double left = part.hitMinX() + x * VoxelBodyPart.VOXEL_BLOCK_SIZE;
            double up = part.hitMaxY() - y * VoxelBodyPart.VOXEL_BLOCK_SIZE;
            double back = part.hitMinZ() + z * VoxelBodyPart.VOXEL_BLOCK_SIZE;
            return base.m_82520_(left * cos + back * sin, up, left * sin - back * cos);
        }

        private double blocksPerVoxel() {
            if (voxelToWorld == null) {
                return VoxelBodyPart.VOXEL_BLOCK_SIZE;
            }
            return voxelToWorld.getScale(new Vector3f()).x;
        }

        private static double outside(double value, int size) {
            return value < 0.0D ? -value : value > size ? value - size : 0.0D;
        }

        private static double clamp(double value, int size) {
            return Math.max(0.0D, Math.min(value, Math.nextDown((double) size)));
        }
    }
}
