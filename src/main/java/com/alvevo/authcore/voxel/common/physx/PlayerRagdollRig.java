/*
 * Builds a six-box PhysX ragdoll for a player and keeps it in step with the game each tick. The
 * constructor creates one dynamic box actor per body part around the feet position and facing,
 * then ties each limb and the head to the torso with a spring-limited D6 joint. Each tick,
 * beginTick shifts current poses into the previous slots and drives any pinned parts, and
 * captureCurrentState reads the simulated poses back. Callers then read bounds, sync position,
 * velocity, yaw or a pose snapshot, or push parts with impulses. Detached parts drop out of every
 * loop, and destroy frees the joints and the remaining actors.
 */
package com.alvevo.authcore.voxel.common.physx;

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

import physx.PxTopLevelFunctions;
import physx.common.PxQuat;
import physx.common.PxTransform;
import physx.common.PxVec3;
import physx.extensions.PxD6AxisEnum;
import physx.extensions.PxD6Joint;
import physx.extensions.PxD6MotionEnum;
import physx.extensions.PxJoint;
import physx.extensions.PxJointAngularLimitPair;
import physx.extensions.PxJointLimitCone;
import physx.extensions.PxRigidBodyExt;
import physx.extensions.PxSpring;
import physx.geometry.PxBoxGeometry;
import physx.physics.PxConstraintFlagEnum;
import physx.physics.PxFilterData;
import physx.physics.PxForceModeEnum;
import physx.physics.PxRigidBodyFlagEnum;
import physx.physics.PxRigidDynamic;
import physx.physics.PxShape;
import physx.physics.PxShapeFlagEnum;
import physx.physics.PxShapeFlags;

/**
 * The six PartState fields hold the rig's parts, and parts() is the only iteration order used:
 * body, head, right arm, left arm, right leg, left leg.
 */
public final class PlayerRagdollRig implements PhysicsBoundsProvider {
    private static final double PIXEL = 0.05859375D;
    private static final int DYNAMIC_GROUP = 0x2;
    private static final int DYNAMIC_MASK = 23;
    /**
     * A pin lapses once more than this many ticks have passed since the last pin() call, so
     * callers must re-pin every few ticks to keep a part held.
     */
    private static final long PIN_HOLD_TICKS = 3L;
    private static final float INITIAL_DENSITY = 0.55f;
    private static final float CONTACT_REPORT_THRESHOLD = 0.25f;
    /**
     * One angle serves as both half-angles of every swing cone and as both ends of every twist
     * range (±78°).
     */
    private static final float JOINT_LIMIT_RADIANS = (float) Math.toRadians(78.0D);
    private static final float JOINT_SPRING_STIFFNESS = 7.2f;
    private static final float JOINT_SPRING_DAMPING = 2.1f;
    private static final float DRY_LINEAR_DAMPING = 0.35f;
    private static final float DRY_ANGULAR_DAMPING = 0.55f;
    private static final float SLEEP_THRESHOLD = -1.0f;
    /**
     * Height of the torso's top pivot above the feet; the crouch offset in bodyOrigin is
     * subtracted from it.
     */
    private static final float BODY_ORIGIN_Y = 1.35f;

    // Part box centers relative to each part's origin pivot
    private static final Vector3f BODY_CENTER_OFFSET = new Vector3f(0.0f, -0.3515625f, 0.0f);
    private static final Vector3f HEAD_CENTER_OFFSET = new Vector3f(0.0f, 0.234375f, 0.0f);
    private static final Vector3f RIGHT_ARM_CENTER_OFFSET = new Vector3f(0.05859375f, -0.234375f, 0.0f);
    private static final Vector3f LEFT_ARM_CENTER_OFFSET = new Vector3f(-0.05859375f, -0.234375f, 0.0f);
    private static final Vector3f RIGHT_ARM_CENTER_OFFSET_SLIM = new Vector3f(0.029296875f, -0.234375f, 0.0f);
    private static final Vector3f LEFT_ARM_CENTER_OFFSET_SLIM = new Vector3f(-0.029296875f, -0.234375f, 0.0f);
    private static final Vector3f LEG_CENTER_OFFSET = new Vector3f(0.0f, -0.3515625f, 0.049804688f);

    // Joint anchors in the local frames of the connected parts
    private static final Vector3f HEAD_JOINT_BODY = new Vector3f(0.0f, 0.3515625f, 0.0f);
    private static final Vector3f HEAD_JOINT_HEAD = new Vector3f(0.0f, -0.234375f, 0.0f);
    private static final Vector3f RIGHT_SHOULDER_BODY = new Vector3f(0.31933594f, 0.234375f, 0.0f);
    private static final Vector3f LEFT_SHOULDER_BODY = new Vector3f(-0.31933594f, 0.234375f, 0.0f);
    private static final Vector3f RIGHT_SHOULDER_BODY_SLIM = new Vector3f(0.31347656f, 0.20507812f, 0.0f);
    private static final Vector3f LEFT_SHOULDER_BODY_SLIM = new Vector3f(-0.31347656f, 0.20507812f, 0.0f);
    private static final Vector3f RIGHT_SHOULDER_ARM = new Vector3f(-0.05859375f, 0.234375f, 0.0f);
    private static final Vector3f LEFT_SHOULDER_ARM = new Vector3f(0.05859375f, 0.234375f, 0.0f);
    private static final Vector3f RIGHT_SHOULDER_ARM_SLIM = new Vector3f(-0.029296875f, 0.234375f, 0.0f);
    private static final Vector3f LEFT_SHOULDER_ARM_SLIM = new Vector3f(0.029296875f, 0.234375f, 0.0f);
    private static final Vector3f RIGHT_HIP_BODY = new Vector3f(0.111328125f, -0.3515625f, 0.0f);
    private static final Vector3f LEFT_HIP_BODY = new Vector3f(-0.111328125f, -0.3515625f, 0.0f);
    private static final Vector3f HIP_LEG = new Vector3f(0.0f, 0.3515625f, 0.0f);

    // Limb origin pivots relative to the body origin
    private static final Vector3f RIGHT_ARM_ORIGIN_OFFSET = new Vector3f(0.328125f, -0.1171875f, 0.0f);
    private static final Vector3f LEFT_ARM_ORIGIN_OFFSET = new Vector3f(-0.328125f, -0.1171875f, 0.0f);
    private static final Vector3f RIGHT_ARM_ORIGIN_OFFSET_SLIM = new Vector3f(0.31933594f, -0.14648438f, 0.0f);
    private static final Vector3f LEFT_ARM_ORIGIN_OFFSET_SLIM = new Vector3f(-0.31933594f, -0.14648438f, 0.0f);
    private static final Vector3f RIGHT_LEG_ORIGIN_OFFSET = new Vector3f(0.111328125f, -0.703125f, 0.0f);
    private static final Vector3f LEFT_LEG_ORIGIN_OFFSET = new Vector3f(-0.111328125f, -0.703125f, 0.0f);
    
    /**
     * Every joint the rig created and has not yet released; detach removes an entry before
     * releasing it, so destroy releases each joint once.
     */
    private final RagdollPhysicsWorld world;
    private final List<PxJoint> joints = new ArrayList<>();
    
    private final boolean slim;
    
    /**
     * Counts beginTick calls and timestamps pins; it starts at 0 and is only compared against
     * pinnedAt.
     */
    private long ticks;
    
    private PartState body;
    private PartState head;
    private PartState rightArm;
    private PartState leftArm;
    private PartState rightLeg;
    private PartState leftLeg;
    
    /**
     * All actors and joints are created here and added to the world before the constructor
     * returns.
     */
    public PlayerRagdollRig(final RagdollPhysicsWorld world, final boolean slim, final Vec3 feetPosition, final float bodyYawDegrees, final boolean crouching, final Vec3 initialVelocity) {
        this.world = world;
        this.slim = slim;
        this.spawn(feetPosition, bodyYawDegrees, crouching, initialVelocity);
        return;
    }

    /**
     * Call once per tick before the world steps, so previous/current pairs span exactly one step.
     */
    public void beginTick() {
        this.ticks++;
        for (final PartState part : this.parts()) {
            part.beginTick();
            // Example: a part pinned at tick 10 and not re-pinned is still held at ticks 11–13 and
            // released at tick 14, because 14 − 10 = 4 > 3.
            if (part.pinned && this.ticks - part.pinnedAt > PIN_HOLD_TICKS) {
                part.releasePin();
            }

            // Runs after the release check, so a lapsed pin is not driven this tick; drivePin
            // itself ignores unpinned parts.
            part.drivePin();
        }
        
        return;
    }

    /**
     * Inactive (detached) parts are ignored. Pinning turns the actor kinematic on the first call
     * only; later calls just move the target and refresh the timestamp.
     */
    public void pin(final VoxelBodyPart part, final Vec3 worldTarget) {
        final PartState state = this.partState(part);
        if (state == null || !state.active) {
            return;
        }

        if (!state.pinned) {
            state.actor.setRigidBodyFlag(PxRigidBodyFlagEnum.eKINEMATIC, true);
            state.pinned = true;
        }
        
        state.pinTarget = worldTarget;
        state.pinnedAt = this.ticks;
        return;
    }
    
    /**
     * Releasing through releasePin also zeroes the part's velocities, so an unpinned part starts
     * from rest.
     */
    public void unpin(final VoxelBodyPart part) {
        final PartState state = this.partState(part);
        if (state == null || !state.pinned || !state.active) {
            return;
        }

        state.releasePin();
        return;
    }
    
    /**
     * Reads the flag even for a detached part, because this check does not test active.
     */
    public boolean isPinned(final VoxelBodyPart part) {
        final PartState state = this.partState(part);
        return state != null && state.pinned;
    }
    
    public void unpinAll() {
        for (final PartState part : this.parts()) {
            if (part.pinned) {
                part.releasePin();
            }
        }
        
        return;
    }
    
    /**
     * Call after the world step; it does not touch the previous pose, so beginTick must have run
     * first for entitySyncVelocity to show one step of motion.
     */
    public void captureCurrentState() {
        for (final PartState part : this.parts()) {
            part.captureCurrent(false);
        }
        
        return;
    }
    
    /**
     * With no active part, a 0.2 box at the origin is returned. Otherwise the first active part's
     * box seeds the result, every active part's box (sized by its spec) is folded in, and 0.12 is
     * applied to the total at the end.
     */
    @Override
    public AABB physicsBounds() {
        PartState root = this.firstActivePart();
        if (root == null) {
            return AABB.m_165882_(Vec3.f_82478_, 0.2D, 0.2D, 0.2D);
        }
        
        AABB bounds = AABB.m_165882_(root.currentPosition, root.spec.width, root.spec.height, root.spec.depth);
        for (final PartState part : this.parts()) {
            bounds = bounds.m_82367_(AABB.m_165882_(part.currentPosition, part.spec.width, part.spec.height, part.spec.depth));
        }
        
        return bounds.m_82400_(0.12D);
    }
    
    /**
     * Horizontal position follows the torso, or the first active part if the torso is gone, while
     * the height comes from the bounds; with no parts left, the centre of the fallback bounds is
     * used.
     */
    public Vec3 entitySyncPosition() {
        final AABB bounds = this.physicsBounds();
        PartState root = (this.body != null && this.body.active ? this.body : this.firstActivePart());
        if (root == null) {
            return new Vec3(bounds.m_82399_().f_82479_, bounds.f_82289_, bounds.m_82399_().f_82481_);
        }
        
        return new Vec3(root.currentPosition.f_82479_, bounds.f_82289_, root.currentPosition.f_82481_);
    }
    
    /**
     * Returns the change between the last two captured positions of the torso or first active
     * part, so it is per tick; it is zero right after spawn because spawn sets previous equal to
     * current.
     */
    public Vec3 entitySyncVelocity() {
        PartState root = (this.body != null && this.body.active ? this.body : this.firstActivePart());
        return root != null ? root.currentPosition.m_82546_(root.previousPosition) : Vec3.f_82478_;
    }
    
    /**
     * Inverts the yaw used by spawn. Example: yaw 90 gives a 90° Y rotation, which turns (0,0,−1)
     * into (−1,0,0); atan2(1, 0) is 90°. Yaw 0 turns it into (0,0,1), giving atan2(0, 1) = 0.
     */
    public float bodyYawDegrees() {
        if (this.body == null || !this.body.active) {
            return 0.0f;
        }
        
        final Vec3 torsoForward = rotate(this.body.currentRotation, new Vector3f(0.0f, 0.0f, -1.0f));
        // A torso pitched straight up or down leaves no horizontal forward direction, so 0 is
        // returned instead of an unstable angle.
        if (torsoForward.m_165925_() < 1.0E-6D) {
            return 0.0f;
        }
        
        return (float) Math.toDegrees(Math.atan2(-torsoForward.f_82479_, torsoForward.f_82481_));
    }
    
    /**
     * The array is indexed by VoxelBodyPart ordinal, and detached parts leave null entries, so
     * readers must handle missing parts.
     */
    public VoxelPoseSnapshot captureSnapshot(final Vec3 basePosition) {
        VoxelPoseSnapshot.PartData[] parts = new VoxelPoseSnapshot.PartData[VoxelBodyPart.values().length];
        
        if (this.body != null && this.body.active) {
            parts[VoxelBodyPart.BODY.ordinal()] = this.body.toSnapshot(basePosition);
        }
        if (this.head != null && this.head.active) {
            parts[VoxelBodyPart.HEAD.ordinal()] = this.head.toSnapshot(basePosition);
        }
        if (this.rightArm != null && this.rightArm.active) {
            parts[VoxelBodyPart.RIGHT_ARM.ordinal()] = this.rightArm.toSnapshot(basePosition);
        }
        if (this.leftArm != null && this.leftArm.active) {
            parts[VoxelBodyPart.LEFT_ARM.ordinal()] = this.leftArm.toSnapshot(basePosition);
        }
        if (this.rightLeg != null && this.rightLeg.active) {
            parts[VoxelBodyPart.RIGHT_LEG.ordinal()] = this.rightLeg.toSnapshot(basePosition);
        }
        if (this.leftLeg != null && this.leftLeg.active) {
            parts[VoxelBodyPart.LEFT_LEG.ordinal()] = this.leftLeg.toSnapshot(basePosition);
        }
        
        return new VoxelPoseSnapshot(this.bodyYawDegrees(), parts);
    }
    
    /**
     * The torso anchors every joint and cannot be removed. A detached part's joint is released,
     * its actor is removed from the world and released, and active is cleared so all later loops
     * skip it. Returns false for an invalid or already detached part.
     */
    public boolean detach(final VoxelBodyPart part) {
        if (part == VoxelBodyPart.BODY) {
            return false;
        }
        
        PartState state = this.partState(part);
        if (state == null || !state.active) {
            return false;
        }
        
        if (state.connectedJoint != null) {
            this.joints.remove(state.connectedJoint);
            state.connectedJoint.release();
            state.connectedJoint = null;
        }
        
        this.world.removeActor(state.actor);
        state.actor.release();
        state.active = false;
        return true;
    }
    
    /**
     * Body-biased hits always push the torso; other hits push the part nearest to hitPos and also
     * give the torso 20% of that impulse.
     */
    public void applyImpactImpulse(final Vec3 hitPos, final Vec3 velocity, final float amount, final boolean bodyBiased) {
        PartState best = bodyBiased ? this.body : this.nearestPart(hitPos);
        if (best == null) {
            return;
        }
        
        // When the velocity is near zero, the fallback points straight up but has length 0.3, so
        // the impulse is only 0.3 × strength.
        Vec3 direction = velocity.m_82556_() > 1.0E-6D ? velocity.m_82541_() : new Vec3(0.0D, 0.3D, 0.0D);
        double speed = Math.min(velocity.m_82553_(), bodyBiased ? 1.5D : 4.0D);
        // Example without body bias: speed 2 and amount 5 give 0.03 + 0.05 + 0.01 = 0.09, which
        // lies inside 0.035–0.14. With body bias: speed 1.5 and amount 8 give 0.0975, which is cut
        // to 0.09.
        double strength = bodyBiased ? Mth.m_14008_(0.025D + speed * 0.035D + Math.min(amount, 8.0F) * 0.0025D, 0.03D, 0.09D) : Mth.m_14008_(0.03D + speed * 0.025D + Math.min(amount, 12.0F) * 0.002D, 0.035D, 0.14D);
        
        addImpulse(best, direction.m_82490_(strength));
        if (!bodyBiased && best != this.body) {
            addImpulse(this.body, direction.m_82490_(strength * 0.2D));
        }
    }
    
    /**
     * Each active part is pushed away from the centre and lifted. The torso, legs and head get
     * larger multipliers (1.18, 1.30, 1.14) than the arms.
     */
    public void applyExplosionImpulse(final Vec3 center, final float strength) {
        double verticalLift = Math.min(0.32D, 0.06D + strength * 0.04D);
        for (final PartState part : this.parts()) {
            Vec3 direction = part.currentPosition.m_82546_(center);
            // A part sitting exactly at the centre has no radial direction, so it is pushed
            // straight up instead.
            if (direction.m_82556_() < 1.0E-6D) {
                direction = new Vec3(0.0D, 1.0D, 0.0D);
            }
            
            // The distance floor of 0.25 keeps the division below from blowing up for parts close
            // to the centre.
            double distance = Math.max(0.25D, direction.m_82553_());
            Vec3 radial = direction.m_82541_();
            double partMultiplier = part == this.body ? 1.18D : (part == this.rightLeg || part == this.leftLeg ? 1.30D : (part == this.head ? 1.14D : 1.0D));
            // Example: strength 4, a leg 2 blocks away: 4 × 1.3 / 1.9 ≈ 2.74, cut to 0.34; the
            // lift is min(0.32, 0.22) × 1.3 = 0.286.
            double impulseStrength = Mth.m_14008_((strength * partMultiplier) / (distance * 0.95D), 0.09D, 0.34D);
            Vec3 impulse = radial.m_82490_(impulseStrength).m_82520_(0.0D, verticalLift * partMultiplier, 0.0D);
            addImpulse(part, impulse);
        }
        
        return;
    }
    
    /**
     * Only active parts' actors are released here; detached parts already released theirs in
     * detach.
     */
    public void destroy() {
        for (final PxJoint joint : this.joints) {
            joint.release();
        }
        
        this.joints.clear();
        
        for (final PartState part : this.parts()) {
            this.world.removeActor(part.actor);
            part.actor.release();
        }
        
        return;
    }
    
    /**
     * Parts are created first, then joints, then the shared starting velocity. The final capture
     * sets previous equal to current so the first tick reports no motion.
     */
    private void spawn(final Vec3 feetPosition, final float bodyYawDegrees, final boolean crouching, final Vec3 initialVelocity) {
        // Subtracting the yaw from 180° makes bodyYawDegrees recover the same yaw from the torso's
        // forward axis.
        Quaternionf rotation = new Quaternionf().rotateY((180.0F - bodyYawDegrees) * ((float) Math.PI / 180.0F));
        Vec3 bodyOrigin = bodyOrigin(feetPosition, crouching);
        Vec3 velocity = initialVelocity != null ? initialVelocity.m_82490_(20.0D) : Vec3.f_82478_;
        
        // Body and head share the body origin as their pivot, and each part's centre offset then
        // places its box. The limb pivots are rotated by the facing before being added.
        this.body = this.createPart(PartSpec.body(), bodyOrigin, rotation);
        this.head = this.createPart(PartSpec.head(), bodyOrigin, rotation);
        this.rightArm = this.createPart(this.slim ? PartSpec.rightArmSlim() : PartSpec.rightArm(), bodyOrigin.m_82549_(rotate(rotation, this.slim ? RIGHT_ARM_ORIGIN_OFFSET_SLIM : RIGHT_ARM_ORIGIN_OFFSET)), rotation);
        this.leftArm = this.createPart(this.slim ? PartSpec.leftArmSlim() : PartSpec.leftArm(), bodyOrigin.m_82549_(rotate(rotation, this.slim ? LEFT_ARM_ORIGIN_OFFSET_SLIM : LEFT_ARM_ORIGIN_OFFSET)), rotation);
        this.rightLeg = this.createPart(PartSpec.rightLeg(), bodyOrigin.m_82549_(rotate(rotation, RIGHT_LEG_ORIGIN_OFFSET)), rotation);
        this.leftLeg = this.createPart(PartSpec.leftLeg(), bodyOrigin.m_82549_(rotate(rotation, LEFT_LEG_ORIGIN_OFFSET)), rotation);
        
        // At spawn the anchor pairs coincide. For example, the torso centre sits 0.3515625 below
        // its origin, so HEAD_JOINT_BODY lands on the origin, and the head centre sits 0.234375
        // above it, so HEAD_JOINT_HEAD lands there too.
        this.createJoint(this.body, this.head, HEAD_JOINT_BODY, HEAD_JOINT_HEAD);
        this.createJoint(this.body, this.rightArm, this.slim ? RIGHT_SHOULDER_BODY_SLIM : RIGHT_SHOULDER_BODY, this.slim ? RIGHT_SHOULDER_ARM_SLIM : RIGHT_SHOULDER_ARM);
        this.createJoint(this.body, this.leftArm, this.slim ? LEFT_SHOULDER_BODY_SLIM : LEFT_SHOULDER_BODY, this.slim ? LEFT_SHOULDER_ARM_SLIM : LEFT_SHOULDER_ARM);
        this.createJoint(this.body, this.rightLeg, RIGHT_HIP_BODY, HIP_LEG);
        this.createJoint(this.body, this.leftLeg, LEFT_HIP_BODY, HIP_LEG);
        this.applyLinearVelocity(velocity);
        
        for (final PartState part : this.parts()) {
            part.captureCurrent(true);
        }
        
        return;
    }
    
    /**
     * The anchor frames are given in each actor's local frame, whose origin is the box centre,
     * with identity rotation. The new joint is recorded in joints and on the child, which lets
     * detach find it.
     */
    private void createJoint(final PartState parent, final PartState child, final Vector3f parentLocalPoint, final Vector3f childLocalPoint) {
        PxVec3 parentPoint = new PxVec3(parentLocalPoint.x, parentLocalPoint.y, parentLocalPoint.z);
        PxQuat parentRotation = new PxQuat(0, 0, 0, 1);
        PxTransform parentTransform = new PxTransform(parentPoint, parentRotation);

        PxVec3 childPoint = new PxVec3(childLocalPoint.x, childLocalPoint.y, childLocalPoint.z);
        PxQuat childRotation = new PxQuat(0, 0, 0, 1);
        PxTransform childTransform = new PxTransform(childPoint, childRotation);
        PxD6Joint joint = PxTopLevelFunctions.D6JointCreate(
            EntityDamagePhysX.physics(),
            parent.actor,
            parentTransform,
            child.actor,
            childTransform
        );
        
        // All three angular axes are limited, and the linear axes are left at the D6 default,
        // which keeps the two anchors together.
        joint.setMotion(PxD6AxisEnum.eTWIST, PxD6MotionEnum.eLIMITED);
        joint.setMotion(PxD6AxisEnum.eSWING1, PxD6MotionEnum.eLIMITED);
        joint.setMotion(PxD6AxisEnum.eSWING2, PxD6MotionEnum.eLIMITED);
        // Disabling collision between the joined pair stops the overlapping boxes at each joint
        // from pushing each other apart.
        joint.setConstraintFlag(PxConstraintFlagEnum.eCOLLISION_ENABLED, false);
        
        PxSpring spring = new PxSpring(JOINT_SPRING_STIFFNESS, JOINT_SPRING_DAMPING);
        PxJointLimitCone swingLimit = new PxJointLimitCone(JOINT_LIMIT_RADIANS, JOINT_LIMIT_RADIANS, spring);
        PxJointAngularLimitPair twistLimit = new PxJointAngularLimitPair(-JOINT_LIMIT_RADIANS, JOINT_LIMIT_RADIANS, spring);
        
        joint.setSwingLimit(swingLimit);
        joint.setTwistLimit(twistLimit);
        this.joints.add(joint);
        child.connectedJoint = joint;
        
        // The native helper objects are destroyed after the setters run; only the joint itself is
        // kept.
        swingLimit.destroy();
        twistLimit.destroy();
        spring.destroy();
        childTransform.destroy();
        childRotation.destroy();
        childPoint.destroy();
        parentTransform.destroy();
        parentRotation.destroy();
        parentPoint.destroy();

        return;
    }
    
    /**
     * The actor pose is the box centre: the pivot plus the rotated centre offset. Example: the
     * torso centre lies 1.35 − 0.3515625 = 0.9984375 above the feet when standing.
     */
    private PartState createPart(final PartSpec spec, final Vec3 originPivot, final Quaternionf rotation) {
        Vec3 center = originPivot.m_82549_(rotate(rotation, spec.centerOffsetFromOrigin));
        
        PxVec3 pxCenter = new PxVec3((float) center.f_82479_, (float) center.f_82480_, (float) center.f_82481_);
        PxQuat pxRotation = new PxQuat(rotation.x, rotation.y, rotation.z, rotation.w);
        PxTransform transform = new PxTransform(pxCenter, pxRotation);

        PxShapeFlags shapeFlags = new PxShapeFlags((byte) (PxShapeFlagEnum.eSIMULATION_SHAPE.value | PxShapeFlagEnum.eSCENE_QUERY_SHAPE.value));
        // PxBoxGeometry takes half-extents, so the torso becomes 0.234375 × 0.3515625 × 0.1171875.
        PxBoxGeometry geometry = new PxBoxGeometry((float) (spec.width * 0.5D), (float) (spec.height * 0.5D), (float) (spec.depth * 0.5D));
        PxShape shape = EntityDamagePhysX.physics().createShape(geometry, EntityDamagePhysX.material(), true, shapeFlags);
        
        PxFilterData filterData = new PxFilterData(DYNAMIC_GROUP, DYNAMIC_MASK, 0, 0);
        shape.setSimulationFilterData(filterData);
        shape.setQueryFilterData(filterData);
        shape.setContactOffset(0.08F);
        shape.setRestOffset(0.0F);
        
        PxRigidDynamic actor = EntityDamagePhysX.physics().createRigidDynamic(transform);
        actor.attachShape(shape);
        // Releasing the shape after attaching it leaves the actor as the shape's only owner.
        shape.release();
        
        // Mass comes from the box volume times density. Example: the torso is 0.46875 × 0.703125 ×
        // 0.234375 ≈ 0.0772, giving ≈ 0.0425 mass.
        PxRigidBodyExt.updateMassAndInertia(actor, INITIAL_DENSITY);
        actor.setRigidBodyFlag(PxRigidBodyFlagEnum.eENABLE_CCD, true);
        actor.setMinCCDAdvanceCoefficient(0.15F);
        actor.setMaxDepenetrationVelocity(2.5F);
        // The solver uses 14 position and 5 velocity iterations per actor to keep the jointed
        // chain tight.
        actor.setSolverIterationCounts(14, 5);
        actor.setSleepThreshold(SLEEP_THRESHOLD);
        actor.setLinearDamping(DRY_LINEAR_DAMPING);
        actor.setAngularDamping(DRY_ANGULAR_DAMPING);
        actor.setContactReportThreshold(CONTACT_REPORT_THRESHOLD);
        this.world.addActor(actor);
        
        filterData.destroy();
        geometry.destroy();
        shapeFlags.destroy();
        transform.destroy();
        pxRotation.destroy();
        pxCenter.destroy();
        return new PartState(spec, actor);
    }
    
    /**
     * Every active part receives the same linear velocity and is woken, so the rig starts moving
     * as a single body.
     */
    private void applyLinearVelocity(final Vec3 velocity) {
        for (final PartState part : this.parts()) {
            PxVec3 pxVelocity = new PxVec3((float) velocity.f_82479_, (float) velocity.f_82480_, (float) velocity.f_82481_);
            part.actor.setLinearVelocity(pxVelocity, true);
            pxVelocity.destroy();
        }
        
        return;
    }
    
    /**
     * Picks the active part whose position is closest to hitPos; on ties the earlier part in
     * parts() order wins, and null is returned when no part is active.
     */
    private PartState nearestPart(final Vec3 hitPos) {
        PartState best = null;
        double bestDistance = Double.MAX_VALUE;
        for (final PartState part : this.parts()) {
            double distance = part.currentPosition.m_82557_(hitPos);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = part;
            }
        }
        
        return best;
    }
    
    /**
     * Null or detached parts are skipped, so callers may pass this.body even after it is gone.
     */
    private static void addImpulse(final PartState part, final Vec3 impulse) {
        if (part == null || !part.active) {
            return;
        }
        
        PxVec3 pxImpulse = new PxVec3((float) impulse.f_82479_, (float) impulse.f_82480_, (float) impulse.f_82481_);
        part.actor.addForce(pxImpulse, PxForceModeEnum.eIMPULSE);
        pxImpulse.destroy();
        return;
    }

    /**
     * A new list is built on each call, so callers may iterate it while detach changes the fields.
     */
    private List<PartState> parts() {
        List<PartState> parts = new ArrayList<>(6);
        if (this.body != null && this.body.active) {
            parts.add(this.body);
        }
        if (this.head != null && this.head.active) {
            parts.add(this.head);
        }
        if (this.rightArm != null && this.rightArm.active) {
            parts.add(this.rightArm);
        }
        if (this.leftArm != null && this.leftArm.active) {
            parts.add(this.leftArm);
        }
        if (this.rightLeg != null && this.rightLeg.active) {
            parts.add(this.rightLeg);
        }
        if (this.leftLeg != null && this.leftLeg.active) {
            parts.add(this.leftLeg);
        }
        
        return parts;
    }
    
    /**
     * May return a part that is inactive; callers check active themselves.
     */
    private PartState partState(final VoxelBodyPart part) {
        return switch (part) {
            case HEAD -> this.head;
            case BODY -> this.body;
            case RIGHT_ARM -> this.rightArm;
            case LEFT_ARM -> this.leftArm;
            case RIGHT_LEG -> this.rightLeg;
            case LEFT_LEG -> this.leftLeg;
        };
    }
    
    /**
     * Because parts() lists the torso first, this is the torso whenever it is still active.
     */
    private PartState firstActivePart() {
        for (final PartState part : this.parts()) {
            return part;
        }
        
        return null;
    }
    
    /**
     * Crouching lowers the pivot by 0.1171875. Example: feet at y = 64 give 65.35 standing and
     * 65.2328125 crouching.
     */
    private static Vec3 bodyOrigin(final Vec3 feetPosition, final boolean crouching) {
        double y = feetPosition.f_82480_ + BODY_ORIGIN_Y;
        if (crouching) {
            y -= 0.1171875D;
        }
        
        return new Vec3(feetPosition.f_82479_, y, feetPosition.f_82481_);
    }
    
    /**
     * Rotates a copy, so shared constant vectors such as the offset tables are never changed.
     */
    private static Vec3 rotate(final Quaternionf rotation, final Vector3f vector) {
        Vector3f rotated = new Vector3f(vector);
        rotation.transform(rotated);
        return new Vec3(rotated.x, rotated.y, rotated.z);
    }
    
    /**
     * Pairs a part's spec and actor with pin state and the last two captured poses; the snapshot
     * and sync methods read only these cached poses.
     */
    private static final class PartState {
        private final PartSpec spec;
        private final PxRigidDynamic actor;
        
        /**
         * Cleared by detach, after which the actor is released and must not be touched.
         */
        private boolean active = true;
        private boolean pinned;
        
        private Vec3 pinTarget = Vec3.f_82478_;
        /**
         * Value of ticks at the last pin() call; beginTick compares it against PIN_HOLD_TICKS.
         */
        private long pinnedAt;

        /**
         * Joint linking this part to the torso; the torso itself never gets one.
         */
        private PxJoint connectedJoint;
        private Vec3 previousPosition = Vec3.f_82478_;
        private Vec3 currentPosition = Vec3.f_82478_;
        private Quaternionf previousRotation = new Quaternionf();
        private Quaternionf currentRotation = new Quaternionf();
        
        private PartState(final PartSpec spec, final PxRigidDynamic actor) {
            this.spec = spec;
            this.actor = actor;
            return;
        }
        
        /**
         * The rotation is normalized so that later transforms and snapshot matrices do not pick up
         * drift in scale.
         */
        private void captureCurrent(final boolean setPrevious) {
            PxTransform transform = this.actor.getGlobalPose();
            PxVec3 position = transform.getP();
            PxQuat rotation = transform.getQ();
            this.currentPosition = new Vec3(position.getX(), position.getY(), position.getZ());
            this.currentRotation = new Quaternionf(rotation.getX(), rotation.getY(), rotation.getZ(), rotation.getW()).normalize();
            if (setPrevious) {
                this.previousPosition = this.currentPosition;
                this.previousRotation = new Quaternionf(this.currentRotation);
            }
            
            return;
        }
        
        private void beginTick() {
            this.previousPosition = this.currentPosition;
            this.previousRotation = new Quaternionf(this.currentRotation);
            return;
        }
        
        /**
         * Moves a pinned kinematic actor to its target position while keeping the last captured
         * rotation, so only position is controlled.
         */
        private void drivePin() {
            if (!this.pinned || !this.active) {
                return;
            }
            
            PxVec3 point = new PxVec3((float) pinTarget.f_82479_, (float) pinTarget.f_82480_, (float) pinTarget.f_82481_);
            PxQuat rotation = new PxQuat(this.currentRotation.x, this.currentRotation.y, this.currentRotation.z, this.currentRotation.w);
            PxTransform target = new PxTransform(point, rotation);
            this.actor.setKinematicTarget(target);
            target.destroy();
            rotation.destroy();
            point.destroy();
            return;
        }
        
        /**
         * Switches the actor back to dynamic and zeroes both velocities so the part does not fling
         * away when it is freed.
         */
        private void releasePin() {
            this.actor.setRigidBodyFlag(PxRigidBodyFlagEnum.eKINEMATIC, false);
            this.pinned = false;

            PxVec3 still = new PxVec3(0.0f, 0.0f, 0.0f);
            this.actor.setLinearVelocity(still);
            this.actor.setAngularVelocity(still);
            still.destroy();
            return;
        }
        
        /**
         * Recovers the part's pivot by taking the rotated centre offset from the centre, reversing
         * createPart. It is then expressed relative to basePosition and packed as translation,
         * rotation and scale into a 16-float matrix.
         */
        private VoxelPoseSnapshot.PartData toSnapshot(final Vec3 basePosition) {
            Vec3 pivot = this.currentPosition.m_82546_(rotate(this.currentRotation, this.spec.centerOffsetFromOrigin));
            Vec3 relativePivot = pivot.m_82546_(basePosition);

            Matrix4f matrix = new Matrix4f().translation(
                (float) relativePivot.f_82479_,
                (float) relativePivot.f_82480_,
                (float) relativePivot.f_82481_
            ).rotate(this.currentRotation).scale(-(float) MODEL_SCALE, -(float) MODEL_SCALE, (float) MODEL_SCALE);
            float[] values = new float[16];
            matrix.get(values);
            return new VoxelPoseSnapshot.PartData(values);
        }
    }
    
    /**
     * Box sizes are full extents in world units, and centerOffsetFromOrigin places the box centre
     * relative to the part's pivot.
     */
    private record PartSpec(double width, double height, double depth, Vector3f centerOffsetFromOrigin) {
        private static PartSpec body() {
            return new PartSpec(0.46875D, 0.703125D, 0.234375D, BODY_CENTER_OFFSET);
        }

        private static PartSpec head() {
            return new PartSpec(0.46875D, 0.46875D, 0.46875D, HEAD_CENTER_OFFSET);
        }

        private static PartSpec rightArm() {
            return new PartSpec(0.216796875D, 0.703125D, 0.228515625D, RIGHT_ARM_CENTER_OFFSET);
        }

        private static PartSpec leftArm() {
            return new PartSpec(0.216796875D, 0.703125D, 0.228515625D, LEFT_ARM_CENTER_OFFSET);
        }

        private static PartSpec rightArmSlim() {
            return new PartSpec(0.1640625D, 0.703125D, 0.22265625D, RIGHT_ARM_CENTER_OFFSET_SLIM);
        }

        private static PartSpec leftArmSlim() {
            return new PartSpec(0.1640625D, 0.703125D, 0.22265625D, LEFT_ARM_CENTER_OFFSET_SLIM);
        }

        private static PartSpec rightLeg() {
            return new PartSpec(0.234375D, 0.703125D, 0.234375D, LEG_CENTER_OFFSET);
        }

        private static PartSpec leftLeg() {
            return new PartSpec(0.234375D, 0.703125D, 0.234375D, LEG_CENTER_OFFSET);
        }
    }
    
    /**
     * Scale of the snapshot matrices; toSnapshot applies it negated on x and y and positive on z.
     */
    public static final double MODEL_SCALE = 0.9375D;
}
