/*
 * Models a single body part cut off a PlayerRagdollEntity as an entity of its own. It holds a pose
 * snapshot cut down to that one part and a voxel damage state stored under its own m_20148_().
 * bindFrom copies position, velocity and a copy of the source's damage state. Spawn data carries
 * pose, part and damage to the client, and the tag methods persist them. When m_5776_() is false,
 * m_8119_ ages the part, removes it after a random decay time, erodes its voxels every other tick
 * after a grace period, counts down hit bleeding and tracks it with ServerDetachedPartManager.
 * m_6469_ turns damage into a voxel hit, carving, blood and an impulse, and m_142687_ drops the
 * matching damage state.
 */
package com.alvevo.authcore.voxel.common.entity;

import com.alvevo.authcore.voxel.VoxelGate;
import com.alvevo.authcore.voxel.common.BloodEffects;
import com.alvevo.authcore.voxel.common.DamageEventTracker;
import com.alvevo.authcore.voxel.common.DamageImpactProfiles;
import com.alvevo.authcore.voxel.common.RagdollHitResolver;
import com.alvevo.authcore.voxel.common.ServerDetachedPartManager;
import com.alvevo.authcore.voxel.common.VoxelBodyPart;
import com.alvevo.authcore.voxel.common.VoxelDamageManager;
import com.alvevo.authcore.voxel.common.VoxelDamageState;
import com.alvevo.authcore.voxel.common.VoxelHitResolver;
import com.alvevo.authcore.voxel.common.VoxelPoseSnapshot;
import com.alvevo.authcore.voxel.common.VoxelPoseSnapshotCodec;
import com.alvevo.authcore.voxel.network.SyncRagdollPosePacket;
import com.alvevo.authcore.voxel.network.VoxelNetwork;

import java.util.BitSet;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PacketDistributor;

public class DetachedBodyPartEntity extends Entity implements IEntityAdditionalSpawnData, PoseDamageTargetEntity {
    /**
     * m_8119_ removes the part at Math.min(decayTicks, this). decayTicks is at most 200, so the
     * min always picks decayTicks with these constants.
     */
    private static final int MIN_LIFETIME_TICKS = 6000;
    private static final int DECAY_MIN_TICKS = 100;
    private static final int DECAY_MAX_TICKS = 200;
    private static final int DECAY_GRACE_TICKS = 20;
    /**
     * Rolled lazily on the first counted tick and not saved in the tag. After a reload it is
     * rolled again, while corpseAge resumes from its stored value.
     */
    private int decayTicks;
    private static final int HIT_BLEED_TRAIL_TICKS = 80;

    private UUID playerId;
    private byte modelPartsMask;
    private VoxelBodyPart part = VoxelBodyPart.RIGHT_ARM;
    private Vec3 initialVelocity = Vec3.f_82478_;
    private VoxelPoseSnapshot poseSnapshot;
    /**
     * The pose before the latest applyClientPose, used as the start of interpolation. Binding and
     * readSpawnData set it equal to the current pose, so the first frame does not blend from null.
     */
    private VoxelPoseSnapshot previousClientPoseSnapshot;
    private int corpseAge;
    /**
     * Never negative: bindFrom clamps it at 0, and m_8119_ only decrements it while it is above 0.
     */
    private int groundBloodTrailTicks;
    private int hitBleedTicks;
    private float hitBleedIntensity;

    public DetachedBodyPartEntity(EntityType<? extends DetachedBodyPartEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.f_19811_ = false;
    }

    public void bindFrom(
        PlayerRagdollEntity source,
        VoxelBodyPart part,
        Vec3 launchVelocity,
        int groundBloodTrailTicks
    ) {
        // Passes the ragdoll's own m_20148_() as damageStateId, so the part starts with a copy of
        // the ragdoll's voxel damage.
        this.bindFrom(source.playerId(), source.modelPartsMask(), source.poseSnapshot(), source.m_20148_(), source.m_20182_(), part, launchVelocity, groundBloodTrailTicks);
    }

    public void bindFrom(
        UUID playerId,
        byte modelPartsMask,
        VoxelPoseSnapshot pose,
        UUID damageStateId,
        Vec3 position,
        VoxelBodyPart part,
        Vec3 launchVelocity,
        int groundBloodTrailTicks
    ) {
        this.playerId = playerId;
        this.modelPartsMask = modelPartsMask;
        this.part = part;
        this.initialVelocity = launchVelocity;
        this.groundBloodTrailTicks = Math.max(0, groundBloodTrailTicks);
        // Only this part's data is kept, so bounds and hit resolution see just the detached limb.
        this.poseSnapshot = singlePartSnapshot(pose, part);
        this.previousClientPoseSnapshot = this.poseSnapshot;
        this.m_146884_(position);
        this.f_19790_ = this.m_20185_();
        this.f_19791_ = this.m_20186_();
        this.f_19792_ = this.m_20189_();
        this.m_20256_(launchVelocity);
        // The copy is stored under this entity's m_20148_(). A later m_7378_ replaces it with the
        // saved state.
        VoxelDamageManager.copyServerState(damageStateId, this.m_20148_());
        // Runs last because the bounds depend on the single-part pose set above.
        this.updateBoundsFromPose();
    }

    public UUID playerId() {
        // Falls back to this entity's own m_20148_() when no player is bound, so writeSpawnData
        // always has an id to write.
        return this.playerId != null ? this.playerId : this.m_20148_();
    }

    public byte modelPartsMask() {
        return this.modelPartsMask;
    }

    public VoxelBodyPart bodyPart() {
        return this.part;
    }

    public Vec3 initialVelocity() {
        return this.initialVelocity;
    }

    public int groundBloodTrailTicks() {
        return this.groundBloodTrailTicks;
    }

    public int hitBleedTicks() {
        return this.hitBleedTicks;
    }

    public float hitBleedIntensity() {
        return this.hitBleedIntensity;
    }

    @Override
    public UUID damageStateId() {
        return this.m_20148_();
    }

    @Override
    public VoxelPoseSnapshot poseSnapshot() {
        return this.poseSnapshot;
    }

    public VoxelPoseSnapshot interpolatedPose(float partialTick) {
        // When m_5776_() is false there is no previous client pose to blend from, so the current
        // snapshot is returned unchanged.
        if (!this.m_9236_().m_5776_()) {
            return this.poseSnapshot;
        }
        return VoxelPoseSnapshot.interpolate(this.previousClientPoseSnapshot, this.poseSnapshot, partialTick);
    }

    @Override
    public Vec3 modelBasePosition() {
        return this.m_20182_();
    }

    @Override
    public boolean isPartVisible(VoxelBodyPart candidate) {
        // Only the detached part counts as visible; every other VoxelBodyPart is hidden.
        return candidate == this.part;
    }

    @Override
    public AABB fallbackBounds() {
        return this.m_20191_();
    }

    public void applyServerPose(VoxelPoseSnapshot snapshot, Vec3 syncPos, Vec3 syncVelocity) {
        if (snapshot == null) {
            return;
        }
        // Unlike applyClientPose, this leaves previousClientPoseSnapshot untouched. It also moves
        // the entity and sets its velocity to the synced values.
        this.poseSnapshot = snapshot;
        this.m_146884_(syncPos);
        this.f_19790_ = syncPos.f_82479_;
        this.f_19791_ = syncPos.f_82480_;
        this.f_19792_ = syncPos.f_82481_;
        this.m_20256_(syncVelocity);
        this.updateBoundsFromPose();
    }

    @Override
    public void applyClientPose(VoxelPoseSnapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        // The old current pose becomes the blend start. On a first call with no pose yet, both
        // ends are the new snapshot, so interpolation holds still.
        this.previousClientPoseSnapshot = this.poseSnapshot != null ? this.poseSnapshot : snapshot;
        this.poseSnapshot = snapshot;
        this.updateBoundsFromPose();
    }

    public void syncPoseToTracking() {
        // Sends only from a ServerLevel and only when a pose exists. The packet goes to players
        // tracking this entity and is keyed by m_19879_().
        if (!(this.m_9236_() instanceof ServerLevel) || this.poseSnapshot == null) {
            return;
        }
        VoxelNetwork.CHANNEL.send(
            PacketDistributor.TRACKING_ENTITY.with(() -> this),
            new SyncRagdollPosePacket(this.m_19879_(), this.poseSnapshot)
        );
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // This branch only refreshes bounds from whatever pose the last sync left.
        if (this.m_9236_().m_5776_()) {
            if (this.poseSnapshot != null) {
                this.updateBoundsFromPose();
            }
            return;
        }
        this.corpseAge++;
        if (this.groundBloodTrailTicks > 0) {
            this.groundBloodTrailTicks--;
        }
        if (this.decayTicks <= 0) {
            // The bound is 200 - 100 + 1 = 101, so decayTicks becomes 100 plus a roll from 0 to
            // 100, giving 100 to 200.
            this.decayTicks = DECAY_MIN_TICKS + this.f_19796_.m_188503_(DECAY_MAX_TICKS - DECAY_MIN_TICKS + 1);
        }
        // The test uses >=, so with decayTicks 137 the part is removed on the tick corpseAge
        // reaches 137, before any decay or bleeding update that tick.
        if (this.corpseAge >= Math.min(this.decayTicks, MIN_LIFETIME_TICKS)) {
            this.m_146870_();
            return;
        }
        // Erosion waits out the 20-tick grace period and then runs on even ages only: 22, 24 and
        // so on until removal.
        if (this.corpseAge > DECAY_GRACE_TICKS && this.corpseAge % 2 == 0) {
            this.decay();
        }
        // Intensity is zeroed on the same tick the countdown reaches 0, so a positive intensity
        // never pairs with zero ticks left.
        if (this.hitBleedTicks > 0) {
            this.hitBleedTicks--;
            if (this.hitBleedTicks == 0) {
                this.hitBleedIntensity = 0.0F;
            }
        }
        // Reached only on ticks that did not remove the part, after the counters above were
        // updated.
        ServerDetachedPartManager.track(this);
        this.updateBoundsFromPose();
    }

    // Gradually clears voxels whose hash exceeds a threshold that falls as the part ages.
    private void decay() {
        // With decayTicks 120, corpseAge 22 gives progress 2/100 = 0.02 and threshold 0.98, and
        // corpseAge 70 gives 0.5. Math.max keeps the divisor at least 1.
        float progress = (float)(this.corpseAge - DECAY_GRACE_TICKS) / (float)Math.max(1, this.decayTicks - DECAY_GRACE_TICKS);
        float threshold = 1.0F - progress;
        if (threshold >= 1.0F) {
            return;
        }
        VoxelDamageState state = VoxelDamageManager.serverState(this.m_20148_());
        VoxelBodyPart part = this.bodyPart();
        if (part == null) {
            return;
        }
        boolean changed = false;
        // Shell, flesh and skeleton share one threshold, and cells are cleared on the BitSets the
        // server state hands back.
        BitSet[] layers = {state.shell(part), state.flesh(part), state.skeleton(part)};
        for (BitSet layer : layers) {
            for (int cell = layer.nextSetBit(0); cell >= 0; cell = layer.nextSetBit(cell + 1)) {
                // A cell goes once its normalizedHashFor value exceeds the threshold. As the
                // threshold falls toward 0, cells with higher values go first.
                if (VoxelDamageState.normalizedHashFor(part, cell) > threshold) {
                    layer.clear(cell);
                    changed = true;
                }
            }
        }
        // Sends the damage state to tracking players only when at least one cell was cleared this
        // pass.
        if (changed) {
            VoxelDamageManager.syncTracking(this, this.m_20148_());
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // When m_5776_() is true this reports success and does no damage work.
        if (this.m_9236_().m_5776_()) {
            return true;
        }
        Entity direct = source.m_7640_();
        // With no direct entity, the manager is asked whether the latest pending hit at m_46467_()
        // came from an explosive projectile.
        boolean latestExplosiveProjectile = direct == null
            && VoxelDamageManager.latestPendingHitWasExplosiveProjectile(this.m_20148_(), this.m_9236_().m_46467_());
        boolean directExplosiveProjectile = latestExplosiveProjectile || DamageImpactProfiles.isDirectExplosiveProjectile(source, direct);
        // Uses a pending hit recorded for this entity: matched by the direct entity's id, or else
        // the latest one at the current m_46467_().
        VoxelHitResolver.ResolvedHit hit = direct != null
            ? VoxelDamageManager.consumePendingHit(this.m_20148_(), direct.m_20148_())
            : VoxelDamageManager.consumeLatestPendingHit(this.m_20148_(), this.m_9236_().m_46467_());
        // When nothing was pending, the hit is resolved by ray or source position instead.
        if (hit == null) {
            hit = this.resolveFallbackHit(direct, source);
        }
        // Without any hit location the damage is rejected and nothing else happens.
        if (hit == null) {
            return false;
        }
        VoxelDamageState state = VoxelDamageManager.serverState(this.m_20148_());
        // The explosive path needs both the projectile flag and a source that carries the
        // DamageTypeTags tag f_268415_.
        boolean directExplosiveHit = directExplosiveProjectile && source.m_269533_(DamageTypeTags.f_268415_);
        // VoxelGate.allows only decides whether voxels are carved. The damage record, blood,
        // bleeding and impulse below still happen when it says no.
        boolean changed = VoxelGate.allows(source, this) && (directExplosiveHit
            ? DamageImpactProfiles.applyDirectExplosiveImpact(state, hit, amount)
            : state.applyImpact(hit.part(), hit.voxelX(), hit.voxelY(), hit.voxelZ(), hit.stepX(), hit.stepY(), hit.stepZ(), hit.material(), DamageImpactProfiles.fromSource(source, direct, amount, true)));
        DamageEventTracker.recordDamage(this.m_20148_(), this.m_9236_().m_46467_(), source, amount, 20.0F, hit, directExplosiveProjectile);
        if (changed) {
            VoxelDamageManager.syncTracking(this, this.m_20148_());
        }
        // Blood uses the tint of the server damage state and the same impact velocity as the
        // impulse.
        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            if (directExplosiveHit) {
                BloodEffects.spawnExplosionBlood(serverLevel, hit.worldHitPos(), impactVelocity(direct, source, hit.worldHitPos()), amount, VoxelDamageManager.serverState(this.m_20148_()).bloodTint());
            } else {
                BloodEffects.spawnImpactBlood(serverLevel, hit.worldHitPos(), impactVelocity(direct, source, hit.worldHitPos()), amount, VoxelDamageManager.serverState(this.m_20148_()).bloodTint());
            }
        }
        this.startHitBleeding(amount);
        // Melee means a living direct attacker that is not itself a projectile.
        boolean meleeHit = direct instanceof LivingEntity && !(direct instanceof Projectile);
        // Examples: an explosive hit of 4 gives max(5, 9) = 9, melee 6 gives max(2.4, 4.5) = 4.5,
        // and another hit of 2 gives max(1.6, 0.7) = 1.6.
        float impulseAmount = directExplosiveHit
            ? Math.max(amount * 1.25F, 9.0F)
            : meleeHit
            ? Math.max(2.4F, amount * 0.75F)
            : Math.max(1.6F, amount * 0.35F);
        ServerDetachedPartManager.applyImpactImpulse(this, hit.worldHitPos(), impactVelocity(direct, source, hit.worldHitPos()), impulseAmount);
        // Returns true whenever a hit location was found, even if no voxels were carved.
        return true;
    }

    @Override
    public boolean m_6087_() {
        return true;
    }

    @Override
    public boolean m_271807_() {
        return true;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public void m_142687_(RemovalReason reason) {
        super.m_142687_(reason);
        // The client branch drops the client damage state. The other branch untracks the part and
        // drops the server state stored under the same id.
        if (this.m_9236_().m_5776_()) {
            VoxelDamageManager.removeClientState(this.m_20148_());
        } else {
            ServerDetachedPartManager.untrack(this);
            VoxelDamageManager.removeServerState(this.m_20148_());
        }
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // PlayerId is optional, mirroring m_7380_, which writes it only when set.
        if (tag.m_128403_("PlayerId")) {
            this.playerId = tag.m_128342_("PlayerId");
        }
        this.modelPartsMask = tag.m_128445_("ModelParts");
        // Enum valueOf throws if the stored name is not a VoxelBodyPart constant.
        this.part = VoxelBodyPart.valueOf(tag.m_128461_("Part"));
        this.initialVelocity = new Vec3(tag.m_128459_("VelX"), tag.m_128459_("VelY"), tag.m_128459_("VelZ"));
        this.corpseAge = tag.m_128451_("CorpseAge");
        this.groundBloodTrailTicks = tag.m_128451_("GroundBloodTrailTicks");
        this.hitBleedTicks = tag.m_128451_("HitBleedTicks");
        this.hitBleedIntensity = tag.m_128457_("HitBleedIntensity");
        this.poseSnapshot = VoxelPoseSnapshotCodec.load(tag.m_128469_("Pose"));
        // Replaces any server damage state under this id, including the copy made by bindFrom.
        VoxelDamageManager.setServerState(this.m_20148_(), VoxelDamageState.load(tag.m_128469_("Damage")));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (this.playerId != null) {
            tag.m_128362_("PlayerId", this.playerId);
        }
        tag.m_128344_("ModelParts", this.modelPartsMask);
        tag.m_128359_("Part", this.part.name());
        tag.m_128347_("VelX", this.initialVelocity.f_82479_);
        tag.m_128347_("VelY", this.initialVelocity.f_82480_);
        tag.m_128347_("VelZ", this.initialVelocity.f_82481_);
        tag.m_128405_("CorpseAge", this.corpseAge);
        tag.m_128405_("GroundBloodTrailTicks", this.groundBloodTrailTicks);
        tag.m_128405_("HitBleedTicks", this.hitBleedTicks);
        tag.m_128350_("HitBleedIntensity", this.hitBleedIntensity);
        tag.m_128365_("Pose", VoxelPoseSnapshotCodec.save(this.poseSnapshot));
        tag.m_128365_("Damage", VoxelDamageManager.serverState(this.m_20148_()).save());
    }

    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        // Goes through playerId(), so readSpawnData always receives a non-null id.
        buffer.m_130077_(this.playerId());
        buffer.writeByte(this.modelPartsMask);
        buffer.m_130068_(this.part);
        buffer.writeDouble(this.initialVelocity.f_82479_);
        buffer.writeDouble(this.initialVelocity.f_82480_);
        buffer.writeDouble(this.initialVelocity.f_82481_);
        buffer.m_130130_(this.groundBloodTrailTicks);
        // Pose and damage follow the fixed fields, and readSpawnData must read them in this same
        // order.
        VoxelPoseSnapshotCodec.write(buffer, this.poseSnapshot);
        buffer.m_130079_(VoxelDamageManager.serverState(this.m_20148_()).save());
    }

    @Override
    public void readSpawnData(FriendlyByteBuf buffer) {
        this.playerId = buffer.m_130259_();
        this.modelPartsMask = buffer.readByte();
        this.part = buffer.m_130066_(VoxelBodyPart.class);
        this.initialVelocity = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        this.groundBloodTrailTicks = buffer.m_130242_();
        this.poseSnapshot = VoxelPoseSnapshotCodec.read(buffer);
        // Both ends of the blend start at the spawned pose.
        this.previousClientPoseSnapshot = this.poseSnapshot;
        VoxelDamageManager.setClientState(this.m_20148_(), VoxelDamageState.load(buffer.m_130260_()));
        this.updateBoundsFromPose();
    }

    private void updateBoundsFromPose() {
        if (this.poseSnapshot == null) {
            return;
        }
        // Bounds come from RagdollHitResolver.worldBounds for the posed part, padded by
        // m_82400_(0.02).
        this.m_20011_(RagdollHitResolver.worldBounds(this).m_82400_(0.02));
    }

    private VoxelHitResolver.ResolvedHit resolveFallbackHit(Entity direct, DamageSource source) {
        // A projectile's ray runs from its position to one motion step ahead.
        if (direct instanceof Projectile projectile) {
            Vec3 start = projectile.m_20182_();
            Vec3 end = start.m_82549_(projectile.m_20184_());
            return RagdollHitResolver.resolve(this, projectile, start, end);
        } else if (direct instanceof LivingEntity living) {
            Vec3 start = living.m_146892_();
            // A living attacker's ray starts at m_146892_() and runs along m_20252_(1.0F) scaled
            // by 6.
            Vec3 end = start.m_82549_(living.m_20252_(1.0F).m_82490_(6.0D));
            return RagdollHitResolver.resolve(this, living, start, end);
        }
        Vec3 sourcePos = source.m_7270_();
        // Without a direct entity or source position there is no hit, and m_6469_ rejects the
        // damage.
        return sourcePos != null ? RagdollHitResolver.resolve(this, sourcePos) : null;
    }

    private static VoxelPoseSnapshot singlePartSnapshot(VoxelPoseSnapshot source, VoxelBodyPart part) {
        if (source == null) {
            return null;
        }
        // The array has a slot for every part, but only this part's slot is filled. The rest stay
        // null, and the body yaw is kept from the source.
        VoxelPoseSnapshot.PartData[] parts = new VoxelPoseSnapshot.PartData[VoxelBodyPart.values().length];
        parts[part.ordinal()] = source.part(part);
        return new VoxelPoseSnapshot(source.bodyYawDegrees(), parts);
    }

    private void startHitBleeding(float amount) {
        this.hitBleedTicks = HIT_BLEED_TRAIL_TICKS;
        // The target is 2 + amount / 2, held between 2.2 and 8.5: amount 0 gives 2.2, amount 6
        // gives 5.0, and amount 20 gives 8.5.
        float targetIntensity = Mth.m_14036_(2.0F + amount * 0.5F, 2.2F, 8.5F);
        // Repeated hits keep at least 75% of the current intensity, e.g. at 8.0 a light hit aiming
        // for 2.2 leaves 6.0.
        this.hitBleedIntensity = Math.max(this.hitBleedIntensity * 0.75F, targetIntensity);
    }

    /**
     * Tries sources in order. First the direct entity's motion if it is not near zero. Next, for a
     * still living attacker, 0.75 of m_20154_() plus 0.35 of its motion. Then a direction of
     * length 0.9 from the source position to the hit. Last, a fixed (0, 0, 0.45).
     */
    private static Vec3 impactVelocity(Entity direct, DamageSource source, Vec3 hitPos) {
        if (direct != null) {
            Vec3 movement = direct.m_20184_();
            if (movement.m_82556_() > 1.0E-6D) {
                return movement;
            }
            if (direct instanceof LivingEntity living) {
                return living.m_20154_().m_82490_(0.75D).m_82549_(living.m_20184_().m_82490_(0.35D));
            }
        }

        Vec3 sourcePos = source.m_7270_();
        if (sourcePos != null) {
            Vec3 radial = hitPos.m_82546_(sourcePos);
            // A source sitting on the hit point gives a near-zero radial, so the code falls
            // through to the fixed vector.
            if (radial.m_82556_() > 1.0E-6D) {
                return radial.m_82541_().m_82490_(0.9D);
            }
        }
        return new Vec3(0.0D, 0.0D, 0.45D);
    }
}
