/*
 * Simulates a player ragdoll as one rigid box in the shared physics world, with six body parts
 * riding on it. The constructor places each part from the player's feet, yaw and crouch state and
 * uses the box enclosing all parts as the simulated body. It also stores each part's offset from
 * that box's centre in the body frame. Each tick the caller runs beginTick, which also applies or
 * expires a pin, and then captureCurrentState, which moves every active part to follow the box.
 * Detached parts drop out of bounds, impulses and snapshots, but the mass and box size stay as
 * they were built.
 */
package com.alvevo.authcore.voxel.common.physics;

import com.alvevo.authcore.voxel.common.VoxelBodyPart;
import com.alvevo.authcore.voxel.common.VoxelPoseSnapshot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class PlayerRagdollRig implements PhysicsBoundsProvider
{
    /**
     * Uniform size of the rendered model; toSnapshot scales by it, and PIXEL is this value divided
     * by 16.
     */
    public static final double MODEL_SCALE = 0.9375D;

    private static final double PIXEL = 0.05859375D;
    private static final float DENSITY = 0.55F;
    /**
     * Height above the feet of the pivot shared by the torso and the head.
     */
    private static final float BODY_ORIGIN_Y = 1.35F;
    private static final Vector3f BODY_CENTER_OFFSET = new Vector3f(0.0F, -0.3515625F, 0.0F);
    private static final Vector3f HEAD_CENTER_OFFSET = new Vector3f(0.0F, 0.234375F, 0.0F);
    private static final Vector3f RIGHT_ARM_CENTER_OFFSET = new Vector3f(0.05859375F, -0.234375F, 0.0F);
    private static final Vector3f LEFT_ARM_CENTER_OFFSET = new Vector3f(-0.05859375F, -0.234375F, 0.0F);
    private static final Vector3f RIGHT_ARM_CENTER_OFFSET_SLIM = new Vector3f(0.029296875F, -0.234375F, 0.0F);
    private static final Vector3f LEFT_ARM_CENTER_OFFSET_SLIM = new Vector3f(-0.029296875F, -0.234375F, 0.0F);
    private static final Vector3f LEG_CENTER_OFFSET = new Vector3f(0.0F, -0.3515625F, 0.049804688F);
    /**
     * Limb pivots relative to that shared pivot in the body frame; they are turned by the body
     * rotation at construction.
     */
    private static final Vector3f RIGHT_ARM_ORIGIN_OFFSET = new Vector3f(0.328125F, -0.1171875F, 0.0F);
    private static final Vector3f LEFT_ARM_ORIGIN_OFFSET = new Vector3f(-0.328125F, -0.1171875F, 0.0F);
    private static final Vector3f RIGHT_ARM_ORIGIN_OFFSET_SLIM = new Vector3f(0.31933594F, -0.14648438F, 0.0F);
    private static final Vector3f LEFT_ARM_ORIGIN_OFFSET_SLIM = new Vector3f(-0.31933594F, -0.14648438F, 0.0F);
    private static final Vector3f RIGHT_LEG_ORIGIN_OFFSET = new Vector3f(0.111328125F, -0.703125F, 0.0F);
    private static final Vector3f LEFT_LEG_ORIGIN_OFFSET = new Vector3f(-0.111328125F, -0.703125F, 0.0F);
    /**
     * Size of the initial sideways spin that starts the body tipping over.
     */
    private static final float TOPPLE_START = 0.05F;
    /**
     * A pin is dropped at the first beginTick where more than this many ticks have passed since
     * pin was called, so a pin made at tick t ends at tick t + 4.
     */
    private static final long PIN_HOLD_TICKS = 3L;

    private final RagdollPhysicsWorld world;
    /**
     * The only body added to the physics world; every part's position is derived from it.
     */
    private final SimpleBody whole;
    private PartState body;
    private PartState head;
    private PartState rightArm;
    private PartState leftArm;
    private PartState rightLeg;
    private PartState leftLeg;
    private final double mass;
    private long ticks;
    /**
     * At most one part is pinned at a time; pinTarget is where that part should sit and pinnedAt
     * is the tick count when the pin was set.
     */
    private VoxelBodyPart pinnedPart;
    private Vec3 pinTarget;
    private long pinnedAt;

    public PlayerRagdollRig(RagdollPhysicsWorld world, boolean slim, Vec3 feetPos, float bodyYaw, boolean crouching, Vec3 initialLaunchVelocity)
    {
        this.world = world;
        // Turns the model by 180 minus yaw about Y; yaw 0 maps local (0,0,-1) to world (0,0,1),
        // which bodyYawDegrees reads back as 0.
        Quaternionf bodyRotation = new Quaternionf().rotateY((180.0F - bodyYaw) * (float) (Math.PI / 180.0D));
        Vec3 origin = bodyOrigin(feetPos, crouching);

        this.body = new PartState(PartSpec.body(), origin, bodyRotation);
        this.head = new PartState(PartSpec.head(), origin, bodyRotation);
        // Limbs start at their own pivots while the torso and head share the neck origin, and each
        // PartState then adds its rotated centre offset.
        this.rightArm = new PartState(slim ? PartSpec.rightArmSlim() : PartSpec.rightArm(), origin.add(rotate(bodyRotation, slim ? RIGHT_ARM_ORIGIN_OFFSET_SLIM : RIGHT_ARM_ORIGIN_OFFSET)), bodyRotation);
        this.leftArm = new PartState(slim ? PartSpec.leftArmSlim() : PartSpec.leftArm(), origin.add(rotate(bodyRotation, slim ? LEFT_ARM_ORIGIN_OFFSET_SLIM : LEFT_ARM_ORIGIN_OFFSET)), bodyRotation);
        this.rightLeg = new PartState(PartSpec.rightLeg(), origin.add(rotate(bodyRotation, RIGHT_LEG_ORIGIN_OFFSET)), bodyRotation);
        this.leftLeg = new PartState(PartSpec.leftLeg(), origin.add(rotate(bodyRotation, LEFT_LEG_ORIGIN_OFFSET)), bodyRotation);

        // The conjugate of a unit quaternion is its inverse; it brings world offsets back into the
        // body frame, where the part boxes are axis-aligned.
        Quaternionf inverse = new Quaternionf(bodyRotation).conjugate();
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;
        double partMass = 0.0D;

        for (PartState part : this.parts())
        {
            Vec3 localCenter = rotate(inverse, part.currentPosition.subtract(origin));
            minX = Math.min(minX, localCenter.x - part.spec.width * 0.5D);
            maxX = Math.max(maxX, localCenter.x + part.spec.width * 0.5D);
            minY = Math.min(minY, localCenter.y - part.spec.height * 0.5D);
            maxY = Math.max(maxY, localCenter.y + part.spec.height * 0.5D);
            minZ = Math.min(minZ, localCenter.z - part.spec.depth * 0.5D);
            maxZ = Math.max(maxZ, localCenter.z + part.spec.depth * 0.5D);
            partMass += DENSITY * part.spec.width * part.spec.height * part.spec.depth;
        }

        // This is the centre of the box enclosing all parts, not a mass-weighted mean. Along Y the
        // legs reach 1.40625 below the origin and the head 0.46875 above, so the box is 1.875 tall
        // and centred 0.46875 below the origin.
        Vec3 centerOfMass = new Vec3((minX + maxX) * 0.5D, (minY + maxY) * 0.5D, (minZ + maxZ) * 0.5D);
        for (PartState part : this.parts())
        {
            // Each part's offset from that centre in the body frame; follow and beginTick later
            // rotate it by the whole's current rotation.
            part.localOffset = rotate(inverse, part.currentPosition.subtract(origin)).subtract(centerOfMass);
        }

        // Sum of part volumes times density; with wide arms this comes to about 0.18.
        this.mass = partMass;
        this.whole = new SimpleBody(origin.add(rotate(bodyRotation, centerOfMass)), bodyRotation, maxX - minX, maxY - minY, maxZ - minZ);

        Vec3 launchVelocity = initialLaunchVelocity == null ? Vec3.ZERO : initialLaunchVelocity;
        this.whole.push(launchVelocity);
        // The body falls the way it was launched if the horizontal speed is noticeable. Otherwise
        // it falls along the body's local +Z, which for yaw 0 is world -Z, the opposite of the
        // vector bodyYawDegrees reads.
        Vec3 fallDir = launchVelocity.horizontalDistanceSqr() > 1.0E-4D
            ? launchVelocity.multiply(1.0D, 0.0D, 1.0D).normalize()
            : rotate(bodyRotation, new Vector3f(0.0F, 0.0F, 1.0F));
        this.whole.fallDirection = fallDir;
        // A small spin about up crossed with the fall direction, a horizontal axis perpendicular
        // to it, so the body starts tipping.
        this.whole.kick(new Vector3f((float) fallDir.z, 0.0F, (float) -fallDir.x).mul(TOPPLE_START));

        world.add(this.whole);
        // Passing true also copies positions into previousPosition, so the first reported velocity
        // is zero.
        this.follow(true);
    }

    public void beginTick()
    {
        this.ticks++;
        for (PartState part : this.parts())
        {
            part.beginTick();
        }

        // Expiry is checked before the target is refreshed, so an expired pin is not applied
        // again.
        if (this.pinnedPart != null && this.ticks - this.pinnedAt > PIN_HOLD_TICKS)
        {
            this.unpinAll();
        }

        PartState pinned = this.pinnedPart == null ? null : this.partState(this.pinnedPart);
        if (pinned != null && pinned.active)
        {
            // Sets the target for the whole's centre so that the pinned part lands on pinTarget,
            // using the current rotation: centre = target - R·localOffset.
            this.whole.pinTarget = this.pinTarget.subtract(rotate(this.whole.rotation, pinned.localOffset));
        }
    }

    /**
     * Ignored for detached parts. It replaces any earlier pin, restarts the hold count and takes
     * effect at the next beginTick.
     */
    public void pin(VoxelBodyPart part, Vec3 target)
    {
        PartState state = this.partState(part);
        if (state == null || !state.active)
        {
            return;
        }

        this.pinnedPart = part;
        this.pinTarget = target;
        this.pinnedAt = this.ticks;
    }

    public void unpin(VoxelBodyPart part)
    {
        if (part == this.pinnedPart)
        {
            this.unpinAll();
        }
    }

    public void unpinAll()
    {
        if (this.pinnedPart == null)
        {
            return;
        }

        this.pinnedPart = null;
        this.pinTarget = null;
        this.whole.pinTarget = null;
        // Besides dropping the target, this zeroes the whole's velocity and spin fields, so a
        // released body starts from rest.
        this.whole.velocity = Vec3.ZERO;
        this.whole.spin.zero();
    }

    public void captureCurrentState()
    {
        this.follow(false);
    }

    @Override
    public AABB physicsBounds()
    {
        // With no active parts, the result is a 0.2 box at the world origin.
        PartState active = this.firstActivePart();
        if (active == null)
        {
            return AABB.ofSize(Vec3.ZERO, 0.2D, 0.2D, 0.2D);
        }

        // Builds the union of each active part's box around its centre, using the unrotated spec
        // sizes, padded by 0.12 on every side. The first part is included twice, which does not
        // change the union.
        AABB bounds = AABB.ofSize(active.currentPosition, active.spec.width, active.spec.height, active.spec.depth);
        for (PartState part : this.parts())
        {
            bounds = bounds.minmax(AABB.ofSize(part.currentPosition, part.spec.width, part.spec.height, part.spec.depth));
        }

        return bounds.inflate(0.12D);
    }

    public Vec3 entitySyncPosition()
    {
        AABB bounds = this.physicsBounds();
        // Uses the torso when it is active, otherwise the first active part in parts() order.
        PartState root = this.body != null && this.body.active ? this.body : this.firstActivePart();
        if (root == null)
        {
            return new Vec3(bounds.getCenter().x, bounds.minY, bounds.getCenter().z);
        }

        // X and Z come from the root part and Y from the bottom of the padded bounds, so the
        // entity stands at the ragdoll's lowest point.
        return new Vec3(root.currentPosition.x, bounds.minY, root.currentPosition.z);
    }

    public Vec3 entitySyncVelocity()
    {
        PartState root = this.body != null && this.body.active ? this.body : this.firstActivePart();
        // Displacement of the root since the last beginTick, in blocks per tick; it is zero right
        // after construction.
        return root == null ? Vec3.ZERO : root.currentPosition.subtract(root.previousPosition);
    }

    public float bodyYawDegrees()
    {
        if (this.body == null || !this.body.active)
        {
            return 0.0F;
        }

        // Reads the yaw from where local (0,0,-1) points. Yaw 90 makes it (-1,0,0), and atan2(1,
        // 0) gives back 90.
        Vec3 forward = rotate(this.body.currentRotation, new Vector3f(0.0F, 0.0F, -1.0F));
        // A forward vector pointing straight up or down has no horizontal heading, so 0 is
        // returned.
        if (forward.horizontalDistanceSqr() < 1.0E-6D)
        {
            return 0.0F;
        }

        return (float) Math.toDegrees(Math.atan2(-forward.x, forward.z));
    }

    public VoxelPoseSnapshot captureSnapshot(Vec3 entityOrigin)
    {
        // Indexed by enum ordinal; slots for detached parts stay null.
        VoxelPoseSnapshot.PartData[] parts = new VoxelPoseSnapshot.PartData[VoxelBodyPart.values().length];
        for (VoxelBodyPart part : VoxelBodyPart.values())
        {
            PartState state = this.partState(part);
            if (state != null && state.active)
            {
                parts[part.ordinal()] = state.toSnapshot(entityOrigin);
            }
        }

        return new VoxelPoseSnapshot(this.bodyYawDegrees(), parts);
    }

    public boolean detach(VoxelBodyPart part)
    {
        // The torso cannot be detached, so it remains the root used for syncing and yaw.
        if (part == VoxelBodyPart.BODY)
        {
            return false;
        }

        PartState state = this.partState(part);
        if (state == null || !state.active)
        {
            return false;
        }

        // Only hides the part from parts(); this class leaves the mass and the whole's box size as
        // they were built.
        state.active = false;
        if (part == this.pinnedPart)
        {
            this.unpinAll();
        }

        return true;
    }

    public void applyImpactImpulse(Vec3 hitPos, Vec3 impactVelocity, float entityHurtAmount, boolean directHit)
    {
        // With zero velocity the push goes straight up with length 0.30.
        Vec3 dir = impactVelocity.lengthSqr() > 1.0E-6D ? impactVelocity.normalize() : new Vec3(0.0D, 0.30D, 0.0D);
        // Direct hits cap speed at 1.5 and hurt at 8 and clamp to 0.030 to 0.090. Other hits cap
        // at 4.0 and 12 and clamp to 0.035 to 0.140. For example, speed 2 and hurt 6 on an
        // indirect hit give 0.030 + 0.050 + 0.012 = 0.092.
        double speed = Math.min(impactVelocity.length(), directHit ? 1.5D : 4.0D);
        double strength = directHit
            ? Mth.clamp(0.025D + speed * 0.035D + Math.min(entityHurtAmount, 8.0F) * 0.0025D, 0.030D, 0.090D)
            : Mth.clamp(0.030D + speed * 0.025D + Math.min(entityHurtAmount, 12.0F) * 0.0020D, 0.035D, 0.140D);
        Vec3 impulse = dir.scale(strength);
        this.addImpulse(impulse);
        // Torque is the lever arm from the whole's centre crossed with the impulse. A hit 0.5
        // above the centre pushed 0.05 along +X gives (0, 0, -0.025), which is divided by mass ×
        // 20, about 3.6, for the kick.
        Vec3 arm = hitPos.subtract(this.whole.position);
        Vec3 torque = arm.cross(impulse);
        this.whole.kick(new Vector3f((float) torque.x, (float) torque.y, (float) torque.z).mul((float) (1.0D / (this.mass * 20.0D))));
    }

    public void applyExplosionImpulse(Vec3 center, float power)
    {
        // Lift per part before weighting is 0.06 + 0.04 × power, capped at 0.32, so power 4 gives
        // 0.22.
        double verticalBoost = Math.min(0.32D, 0.06D + power * 0.04D);
        Vec3 total = Vec3.ZERO;
        for (PartState part : this.parts())
        {
            Vec3 away = part.currentPosition.subtract(center);
            if (away.lengthSqr() < 1.0E-6D)
            {
                away = new Vec3(0.0D, 1.0D, 0.0D);
            }

            double distance = Math.max(0.25D, away.length());
            Vec3 dir = away.normalize();
            // Legs, torso and head are pushed harder than arms; the weight scales both the outward
            // push and the lift.
            double boneBias = (part == this.body ? 1.18D
                : part == this.rightLeg || part == this.leftLeg ? 1.30D
                : part == this.head ? 1.14D
                : 1.0D);
            // Distance is floored at 0.25. Power 4 at distance 2 gives 4 / 1.9 ≈ 2.1, which is
            // clamped to 0.34, and every part gets at least 0.09.
            double strength = Mth.clamp((double) power * boneBias / (distance * 0.95D), 0.09D, 0.34D);
            // Contributions are summed over active parts only, so a ragdoll with fewer parts gets
            // a smaller total.
            total = total.add(dir.scale(strength).add(0.0D, verticalBoost * boneBias, 0.0D));
        }

        this.addImpulse(total);
        // Adds a spin about up crossed with the total push, at half its size.
        this.whole.kick(new Vector3f((float) total.z, 0.0F, (float) -total.x).mul(0.50F));
    }

    public void destroy()
    {
        this.world.remove(this.whole);
    }

    private void addImpulse(Vec3 impulse)
    {
        // Divides by mass × 20, with mass floored at 0.001; with mass 0.18 the velocity change is
        // about 0.28 times the impulse.
        this.whole.push(impulse.scale(1.0D / (Math.max(this.mass, 0.001D) * 20.0D)));
    }

    private void follow(boolean syncPrevious)
    {
        for (PartState part : this.parts())
        {
            // Places each active part at the whole's centre plus its rotated offset; detached
            // parts keep their last position.
            part.currentPosition = this.whole.position.add(rotate(this.whole.rotation, part.localOffset));
            // All parts share the whole's rotation because the body is one rigid box.
            part.currentRotation = new Quaternionf(this.whole.rotation);
            if (syncPrevious)
            {
                // Copies current positions into previous ones; only construction asks for this, so
                // the first velocity is zero.
                part.beginTick();
            }
        }
    }

    /**
     * Returns a new list on each call, in the fixed order torso, head, right arm, left arm, right
     * leg, left leg, with active parts only. firstActivePart relies on the torso coming first.
     */
    private List<PartState> parts()
    {
        List<PartState> out = new ArrayList<>(6);
        for (PartState state : new PartState[] { this.body, this.head, this.rightArm, this.leftArm, this.rightLeg, this.leftLeg })
        {
            if (state != null && state.active)
            {
                out.add(state);
            }
        }

        return out;
    }

    private PartState partState(VoxelBodyPart part)
    {
        return switch (part)
        {
            case HEAD -> this.head;
            case BODY -> this.body;
            case RIGHT_ARM -> this.rightArm;
            case LEFT_ARM -> this.leftArm;
            case RIGHT_LEG -> this.rightLeg;
            case LEFT_LEG -> this.leftLeg;
        };
    }

    private PartState firstActivePart()
    {
        List<PartState> parts = this.parts();
        return parts.isEmpty() ? null : parts.get(0);
    }

    private static Vec3 bodyOrigin(Vec3 feetPos, boolean crouching)
    {
        // Crouching lowers the pivot by 0.1171875.
        double y = feetPos.y + BODY_ORIGIN_Y;
        if (crouching)
        {
            y -= 0.1171875D;
        }

        return new Vec3(feetPos.x, y, feetPos.z);
    }

    private static Vec3 rotate(Quaternionf rotation, Vector3f delta)
    {
        // Copies first because Quaternionf.transform changes its argument, and the offsets are
        // shared constants.
        Vector3f rotated = new Vector3f(delta);
        rotation.transform(rotated);
        return new Vec3(rotated.x, rotated.y, rotated.z);
    }

    private static Vec3 rotate(Quaternionf rotation, Vec3 delta)
    {
        // Narrows to float for JOML, so results carry float precision.
        return rotate(rotation, new Vector3f((float) delta.x, (float) delta.y, (float) delta.z));
    }

    /**
     * Box size in blocks and the offset from the part's pivot to its box centre.
     */
    private record PartSpec(double width, double height, double depth, Vector3f centerOffsetFromOrigin)
    {
        private static PartSpec body()
        {
            return new PartSpec(0.46875D, 0.703125D, 0.234375D, BODY_CENTER_OFFSET);
        }

        private static PartSpec head()
        {
            return new PartSpec(0.46875D, 0.46875D, 0.46875D, HEAD_CENTER_OFFSET);
        }

        private static PartSpec rightArm()
        {
            return new PartSpec(0.216796875D, 0.703125D, 0.228515625D, RIGHT_ARM_CENTER_OFFSET);
        }

        private static PartSpec leftArm()
        {
            return new PartSpec(0.216796875D, 0.703125D, 0.228515625D, LEFT_ARM_CENTER_OFFSET);
        }

        /**
         * Slim arms are narrower and shallower, and their centre and pivot offsets are moved
         * inward to match.
         */
        private static PartSpec rightArmSlim()
        {
            return new PartSpec(0.1640625D, 0.703125D, 0.22265625D, RIGHT_ARM_CENTER_OFFSET_SLIM);
        }

        private static PartSpec leftArmSlim()
        {
            return new PartSpec(0.1640625D, 0.703125D, 0.22265625D, LEFT_ARM_CENTER_OFFSET_SLIM);
        }

        private static PartSpec rightLeg()
        {
            return new PartSpec(0.234375D, 0.703125D, 0.234375D, LEG_CENTER_OFFSET);
        }

        private static PartSpec leftLeg()
        {
            return new PartSpec(0.234375D, 0.703125D, 0.234375D, LEG_CENTER_OFFSET);
        }
    }

    private static final class PartState
    {
        private final PartSpec spec;
        /**
         * Cleared only by detach; inactive parts are skipped everywhere that goes through parts().
         */
        private boolean active = true;
        /**
         * Offset from the whole's centre in the body frame, set once in the rig constructor.
         */
        private Vec3 localOffset = Vec3.ZERO;
        private Vec3 previousPosition;
        private Vec3 currentPosition;
        private Quaternionf currentRotation;

        private PartState(PartSpec spec, Vec3 origin, Quaternionf rotation)
        {
            this.spec = spec;
            // Starts at the pivot plus the rotated centre offset.
            this.currentPosition = origin.add(rotate(rotation, spec.centerOffsetFromOrigin));
            this.previousPosition = this.currentPosition;
            this.currentRotation = new Quaternionf(rotation);
        }

        private void beginTick()
        {
            this.previousPosition = this.currentPosition;
        }

        private VoxelPoseSnapshot.PartData toSnapshot(Vec3 entityOrigin)
        {
            // Reverses the placement: subtracting the rotated centre offset recovers the pivot,
            // which is then made relative to the entity origin.
            Vec3 pivot = this.currentPosition.subtract(rotate(this.currentRotation, this.spec.centerOffsetFromOrigin));
            Vec3 relative = pivot.subtract(entityOrigin);
            Matrix4f matrix = new Matrix4f()
                .translation((float) relative.x, (float) relative.y, (float) relative.z)
                .rotate(this.currentRotation)
                .scale(-(float) MODEL_SCALE, -(float) MODEL_SCALE, (float) MODEL_SCALE);
            float[] values = new float[16];
            matrix.get(values);
            return new VoxelPoseSnapshot.PartData(values);
        }
    }
}
