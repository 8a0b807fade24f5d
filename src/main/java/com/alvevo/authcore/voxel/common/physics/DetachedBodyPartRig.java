/*
 * Simulates one severed body part as its own rigid box in the shared physics world, and turns it
 * back into a render pose. The constructor converts the part's pose transform into a box centred
 * on the part, adds that box to the world and may launch it. Each tick the caller runs beginTick
 * and then, once the body has moved, captureCurrentState. Position, velocity, bounds and snapshots
 * all read that captured state, and destroy takes the box out of the world.
 */
package com.alvevo.authcore.voxel.common.physics;

import com.alvevo.authcore.voxel.common.VoxelBodyPart;
import com.alvevo.authcore.voxel.common.VoxelPoseSnapshot;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class DetachedBodyPartRig implements PhysicsBoundsProvider
{
    /**
     * Length in blocks of one model pixel, equal to MODEL_SCALE / 16; the part's pixel sizes are
     * multiplied by it.
     */
    private static final double PIXEL = 0.05859375D;
    private static final double MODEL_SCALE = 0.9375D;
    /**
     * Mass per cubic block: an 8×8×8-pixel part is 0.46875 blocks a side and weighs about 0.42 ×
     * 0.103 ≈ 0.043.
     */
    private static final float DENSITY = 0.42F;

    private final RagdollPhysicsWorld world;
    private final SimpleBody body;
    private final VoxelBodyPart part;
    /**
     * Offset from the part's pivot to its box centre in the part's unrotated frame; the
     * constructor adds it after rotating it and toSnapshot subtracts it again.
     */
    private final Vector3f centerOffsetFromOrigin;
    private final double width;
    private final double height;
    private final double depth;
    private final double mass;
    /**
     * Body position at the last beginTick and at the last capture; their difference is the
     * per-tick velocity reported to the entity.
     */
    private Vec3 previousPosition = Vec3.ZERO;
    private Vec3 currentPosition = Vec3.ZERO;
    private Quaternionf currentRotation = new Quaternionf();

    public DetachedBodyPartRig(
        RagdollPhysicsWorld world,
        VoxelBodyPart part,
        VoxelPoseSnapshot.PartData poseData,
        Vec3 parentOrigin,
        Vec3 initialVelocity
    )
    {
        this.world = world;
        this.part = part;
        this.centerOffsetFromOrigin = centerOffset(part);
        this.width = part.sizeX() * PIXEL;
        this.height = part.sizeY() * PIXEL;
        this.depth = part.sizeZ() * PIXEL;
        this.mass = DENSITY * this.width * this.height * this.depth;

        VoxelPoseSnapshot.PartData.TransformData transform = poseData.transform();
        // The pose translation places the pivot relative to the parent origin, and the rotated
        // centre offset then moves it to the box centre that the body simulates.
        Vec3 center = parentOrigin.add(transform.translation().x, transform.translation().y, transform.translation().z);
        Quaternionf rotation = new Quaternionf(transform.rotation()).normalize();
        Vec3 rotatedCenterOffset = rotate(rotation, this.centerOffsetFromOrigin);
        center = center.add(rotatedCenterOffset);

        this.body = new SimpleBody(center, rotation, this.width, this.height, this.depth);
        if (initialVelocity != null)
        {
            this.body.push(initialVelocity);
            // The spin axis is up crossed with the launch velocity, (vz, 0, -vx), which is
            // horizontal and perpendicular to the throw; it is scaled by 1.5.
            this.body.kick(new Vector3f((float) initialVelocity.z, 0.0F, (float) -initialVelocity.x).mul(1.5F));
            // Only a launch with measurable horizontal speed sets a fall direction; a launch
            // straight up or down leaves it as the body has it.
            if (initialVelocity.horizontalDistanceSqr() > 1.0E-6D)
            {
                this.body.fallDirection = initialVelocity.multiply(1.0D, 0.0D, 1.0D).normalize();
            }
        }

        world.add(this.body);
        // Passing true copies the start position into previousPosition, so the first reported
        // velocity is zero.
        this.captureCurrent(true);
    }

    public VoxelBodyPart part()
    {
        return this.part;
    }

    public void beginTick()
    {
        this.previousPosition = this.currentPosition;
    }

    /**
     * Call this after beginTick in the same tick, so that entitySyncVelocity covers exactly the
     * movement between the two calls.
     */
    public void captureCurrentState()
    {
        this.captureCurrent(false);
    }

    @Override
    public AABB physicsBounds()
    {
        // Returns a box of the part's own size, not rotated, around its current centre, padded by
        // 0.14 on each horizontal side and 0.10 above and below.
        return AABB.ofSize(this.currentPosition, this.width, this.height, this.depth).inflate(0.14D, 0.10D, 0.14D);
    }

    public Vec3 entitySyncPosition()
    {
        return this.currentPosition;
    }

    public Vec3 entitySyncVelocity()
    {
        return this.currentPosition.subtract(this.previousPosition);
    }

    public void applyImpactImpulse(Vec3 hitPos, Vec3 impactVelocity, float entityHurtAmount)
    {
        // With no usable velocity the push goes straight up with length 0.30 instead of 1, so zero
        // speed and zero hurt give 0.018 × 0.30 = 0.0054.
        Vec3 dir = impactVelocity.lengthSqr() > 1.0E-6D ? impactVelocity.normalize() : new Vec3(0.0D, 0.30D, 0.0D);
        double speed = Math.min(impactVelocity.length(), 2.4D);
        // Speed is capped at 2.4 and hurt at 12 first. For example, speed 1.0 and hurt 4 give
        // 0.018 + 0.016 + 0.0064 = 0.0404, inside the 0.016 to 0.060 range.
        double strength = Mth.clamp(0.018D + speed * 0.016D + Math.min(entityHurtAmount, 12.0F) * 0.0016D, 0.016D, 0.060D);
        this.addImpulse(dir.scale(strength));
    }

    public void applyExplosionImpulse(Vec3 center, float power)
    {
        Vec3 away = this.currentPosition.subtract(center);
        if (away.lengthSqr() < 1.0E-6D)
        {
            away = new Vec3(0.0D, 1.0D, 0.0D);
        }

        double distance = Math.max(0.35D, away.length());
        Vec3 dir = away.normalize();
        // The push falls off with the square of distance, which is floored at 0.35. Power 4 at
        // distance 5 gives 4 / 30 ≈ 0.133; at distance 2 it reaches the 0.26 cap.
        double strength = Math.min(0.26D, (double) power / (distance * distance * 1.2D));
        // The added lift is 0.04 + 0.04 × power, capped at 0.24, so power 4 adds 0.20 upward.
        this.addImpulse(dir.scale(strength).add(0.0D, Math.min(0.24D, 0.04D + power * 0.04D), 0.0D));
    }

    public VoxelPoseSnapshot captureSnapshot(Vec3 parentOrigin)
    {
        // The array is indexed by enum ordinal and only this part's slot is filled; the other
        // slots stay null and the yaw is 0.
        VoxelPoseSnapshot.PartData[] parts = new VoxelPoseSnapshot.PartData[VoxelBodyPart.values().length];
        parts[this.part.ordinal()] = this.toSnapshot(parentOrigin);
        return new VoxelPoseSnapshot(0.0F, parts);
    }

    public void destroy()
    {
        this.world.remove(this.body);
    }

    private void addImpulse(Vec3 impulse)
    {
        // Turns the impulse into a velocity change by dividing by mass × 20, with mass floored at
        // 0.001; a part of mass 0.043 gets 1 / 0.86 ≈ 1.16 times the impulse.
        Vec3 velocityDelta = impulse.scale(1.0D / (Math.max(this.mass, 0.001D) * 20.0D));
        this.body.push(velocityDelta);
        this.body.kick(new Vector3f((float) velocityDelta.z, 0.0F, (float) -velocityDelta.x).mul(2.0F));
    }

    private void captureCurrent(boolean syncPrevious)
    {
        // Vec3 is immutable, so keeping the body's reference is enough; the quaternion is mutable
        // and is copied.
        this.currentPosition = this.body.position;
        this.currentRotation = new Quaternionf(this.body.rotation);
        if (syncPrevious)
        {
            this.previousPosition = this.currentPosition;
        }
    }

    private VoxelPoseSnapshot.PartData toSnapshot(Vec3 parentOrigin)
    {
        // Reverses the constructor's placement: removing the rotated centre offset gives the
        // pivot, which is then made relative to the parent origin.
        Vec3 pivot = this.currentPosition.subtract(rotate(this.currentRotation, this.centerOffsetFromOrigin));
        Vec3 relative = pivot.subtract(parentOrigin);
        Matrix4f matrix = new Matrix4f()
            .translation((float) relative.x, (float) relative.y, (float) relative.z)
            .rotate(this.currentRotation)
            .scale(-(float) MODEL_SCALE, -(float) MODEL_SCALE, (float) MODEL_SCALE);
        float[] values = new float[16];
        matrix.get(values);
        return new VoxelPoseSnapshot.PartData(values);
    }

    private static Vector3f centerOffset(VoxelBodyPart part)
    {
        // The switch covers every part constant; the arms are offset sideways in opposite
        // directions and both legs share one offset.
        return switch (part)
        {
            case HEAD -> new Vector3f(0.0F, 0.234375F, 0.0F);
            case BODY -> new Vector3f(0.0F, -0.3515625F, 0.0F);
            case RIGHT_ARM -> new Vector3f(0.05859375F, -0.234375F, 0.0F);
            case LEFT_ARM -> new Vector3f(-0.05859375F, -0.234375F, 0.0F);
            case RIGHT_LEG, LEFT_LEG -> new Vector3f(0.0F, -0.3515625F, 0.049804688F);
        };
    }

    private static Vec3 rotate(Quaternionf rotation, Vector3f delta)
    {
        // Quaternionf.transform changes its argument in place, so the offset is copied first to
        // leave the stored offsets unchanged.
        Vector3f rotated = new Vector3f(delta);
        rotation.transform(rotated);
        return new Vec3(rotated.x, rotated.y, rotated.z);
    }
}
