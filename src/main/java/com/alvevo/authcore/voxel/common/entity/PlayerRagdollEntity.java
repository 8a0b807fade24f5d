/*
 * Stands in for a server player's body: bind copies the player's id, model parts, body yaw, crouch
 * flag, velocity and position, gives a fixed box, and copies the player's damage state onto this
 * entity's own UUID. Server ticks age it, remove it after MIN_LIFETIME_TICKS unless it is a dummy,
 * and register it with ServerRagdollManager; poses from applyServerPose or applyClientPose reshape
 * the box. m_6469_ resolves a voxel hit, updates damage, spawns blood, detaches parts and pushes
 * the body. Damage state lives in VoxelDamageManager under this entity's UUID and is dropped on
 * removal.
 */
package com.alvevo.authcore.voxel.common.entity;

import com.alvevo.authcore.voxel.VoxelGate;
import com.alvevo.authcore.voxel.common.BloodEffects;
import com.alvevo.authcore.voxel.common.DamageEventTracker;
import com.alvevo.authcore.voxel.common.DamageImpactProfiles;
import com.alvevo.authcore.voxel.common.RagdollHitResolver;
import com.alvevo.authcore.voxel.common.ServerRagdollManager;
import com.alvevo.authcore.voxel.common.VoxelBodyPart;
import com.alvevo.authcore.voxel.common.VoxelDamageManager;
import com.alvevo.authcore.voxel.common.VoxelDamageState;
import com.alvevo.authcore.voxel.common.VoxelHitResolver;
import com.alvevo.authcore.voxel.common.VoxelPoseSnapshot;
import com.alvevo.authcore.voxel.common.VoxelPoseSnapshotCodec;
import com.alvevo.authcore.voxel.network.SyncRagdollPosePacket;
import com.alvevo.authcore.voxel.network.VoxelNetwork;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PacketDistributor;

public class PlayerRagdollEntity extends Entity implements IEntityAdditionalSpawnData, PoseDamageTargetEntity {
    /**
     * 20 * 300 = 6000 ticks; the >= test removes the corpse on the tick the counter reaches 6000,
     * and since corpseAge is saved, the count continues after a reload.
     */
    private static final int MIN_LIFETIME_TICKS = 20 * 300;
    /**
     * Synched copy of hiddenPartsMask: hideParts and both load paths write it, and
     * hiddenPartsMask() reads it on the client side.
     */
    private static final EntityDataAccessor<Integer> HIDDEN_PARTS =
        SynchedEntityData.m_135353_(PlayerRagdollEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Null until bind or a load sets it; playerId() then falls back to this entity's own UUID.
     */
    private UUID playerId;
    private byte modelPartsMask;
    private float initialBodyYawDegrees;
    private boolean initialCrouching;
    private Vec3 initialVelocity = Vec3.f_82478_;
    private VoxelPoseSnapshot poseSnapshot;
    /**
     * Only the client sets this, from applyClientPose and readSpawnData; interpolatedPose blends
     * from it to poseSnapshot.
     */
    private VoxelPoseSnapshot previousClientPoseSnapshot;
    private int corpseAge;
    /**
     * One bit per VoxelBodyPart ordinal; this class only ever sets bits and never clears them.
     */
    private int hiddenPartsMask;
    /**
     * A dummy never ages, so the lifetime limit never removes it.
     */
    private boolean dummy;

    public PlayerRagdollEntity(EntityType<? extends PlayerRagdollEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.f_19811_ = false;
    }

    public void bind(ServerPlayer player) {
        this.playerId = player.m_20148_();
        this.modelPartsMask = collectModelParts(player);
        this.initialBodyYawDegrees = player.f_20883_;
        this.initialCrouching = player.m_6047_();
        this.initialVelocity = player.m_20184_();
        m_146884_(player.m_20182_());
        this.f_19790_ = m_20185_();
        this.f_19791_ = m_20186_();
        this.f_19792_ = m_20189_();
        m_20256_(this.initialVelocity);
        // Box 0.8 wide on x and z, 1.8 tall, rising from the entity's y; at position (10, 64, 5)
        // it spans x 9.6 to 10.4, y 64 to 65.8, z 4.6 to 5.4.
        m_20011_(new AABB(m_20185_() - 0.40D, m_20186_(), m_20189_() - 0.40D, m_20185_() + 0.40D, m_20186_() + 1.80D, m_20189_() + 0.40D));
        // Copies the player's damage state to the ragdoll's key, so existing wounds carry over;
        // every later lookup here uses m_20148_, not the player's id.
        VoxelDamageManager.copyServerState(player.m_20148_(), m_20148_());
    }

    public UUID playerId() {
        return playerId != null ? playerId : m_20148_();
    }

    @Override
    public UUID damageStateId() {
        return m_20148_();
    }

    public void setDummy(boolean dummy) {
        this.dummy = dummy;
    }

    public boolean isDummy() {
        return dummy;
    }

    public byte modelPartsMask() {
        return modelPartsMask;
    }

    public float initialBodyYawDegrees() {
        return initialBodyYawDegrees;
    }

    public boolean initialCrouching() {
        return initialCrouching;
    }

    public Vec3 initialVelocity() {
        return initialVelocity;
    }

    @Override
    public VoxelPoseSnapshot poseSnapshot() {
        return poseSnapshot;
    }

    @Override
    public Vec3 modelBasePosition() {
        return m_20182_();
    }

    @Override
    public boolean isPartVisible(VoxelBodyPart part) {
        // A part with ordinal 2 tests bit 4; the part is visible only while that bit is clear.
        return (hiddenPartsMask() & (1 << part.ordinal())) == 0;
    }

    @Override
    public net.minecraft.world.phys.AABB fallbackBounds() {
        return m_20191_();
    }

    public int hiddenPartsMask() {
        // The client reads the synched entry, which hideParts keeps up to date on the server; the
        // server reads its own field.
        return m_9236_().m_5776_() ? this.f_19804_.m_135370_(HIDDEN_PARTS) : hiddenPartsMask;
    }

    public void hidePart(VoxelBodyPart part) {
        hideParts(1 << part.ordinal());
    }

    public void hideParts(int mask) {
        // OR-ing means bits only accumulate; hiding a part that is already hidden changes nothing.
        hiddenPartsMask |= mask;
        this.f_19804_.m_135381_(HIDDEN_PARTS, hiddenPartsMask);
    }

    public VoxelPoseSnapshot interpolatedPose(float partialTick) {
        if (!m_9236_().m_5776_()) {
            return poseSnapshot;
        }
        // Blends the previous and the current pose by partialTick; the server skips this and
        // returns the current pose.
        return VoxelPoseSnapshot.interpolate(previousClientPoseSnapshot, poseSnapshot, partialTick);
    }

    public void applyServerPose(VoxelPoseSnapshot snapshot, Vec3 syncPos, Vec3 syncVelocity) {
        // A null snapshot leaves pose, position and velocity all unchanged.
        if (snapshot == null) {
            return;
        }
        this.poseSnapshot = snapshot;
        m_146884_(syncPos);
        this.f_19790_ = syncPos.f_82479_;
        this.f_19791_ = syncPos.f_82480_;
        this.f_19792_ = syncPos.f_82481_;
        m_20256_(syncVelocity);
        // Runs after position and velocity are set, so the bounds are built from the new state.
        updateBoundsFromPose();
    }

    @Override
    public void applyClientPose(VoxelPoseSnapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        // On the first pose both ends of the interpolation are the same snapshot, so
        // interpolatedPose never receives a null start.
        this.previousClientPoseSnapshot = this.poseSnapshot != null ? this.poseSnapshot : snapshot;
        this.poseSnapshot = snapshot;
        updateBoundsFromPose();
    }

    public void syncPoseToTracking() {
        // Sends nothing on the client or before any pose exists.
        if (!(m_9236_() instanceof ServerLevel) || poseSnapshot == null) {
            return;
        }
        VoxelNetwork.CHANNEL.send(
            PacketDistributor.TRACKING_ENTITY.with(() -> this),
            new SyncRagdollPosePacket(m_19879_(), poseSnapshot)
        );
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The client only refreshes bounds; ageing, tracking and removal happen on the server
        // alone.
        if (m_9236_().m_5776_()) {
            if (poseSnapshot != null) {
                updateBoundsFromPose();
            }
            return;
        }
        // Short-circuit: for a dummy, ++corpseAge is never evaluated, so its age stays fixed.
        if (!dummy && ++corpseAge >= MIN_LIFETIME_TICKS) {
            m_146870_();
            return;
        }
        // Called on every server tick the corpse survives.
        ServerRagdollManager.track(this);
        if (poseSnapshot != null) {
            updateBoundsFromPose();
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_9236_().m_5776_()) {
            // Client copies report success without touching damage state.
            return true;
        }
        Entity direct = source.m_7640_();
        // With no direct entity, the explosive flag comes from the latest pending hit recorded for
        // this entity at the current game time.
        boolean latestExplosiveProjectile = direct == null
            && VoxelDamageManager.latestPendingHitWasExplosiveProjectile(m_20148_(), m_9236_().m_46467_());
        boolean directExplosiveProjectile = latestExplosiveProjectile
            || DamageImpactProfiles.isDirectExplosiveProjectile(source, direct);
        // With a direct entity, the pending hit is looked up by that entity's UUID; otherwise the
        // latest pending hit is used.
        VoxelHitResolver.ResolvedHit hit = direct != null
            ? VoxelDamageManager.consumePendingHit(m_20148_(), direct.m_20148_())
            : VoxelDamageManager.consumeLatestPendingHit(m_20148_(), m_9236_().m_46467_());
        if (hit == null) {
            // No pending hit: resolve one from geometry instead, as in resolveFallbackHit.
            hit = resolveFallbackHit(direct, source);
        }
        if (hit == null) {
            // No hit at all means no damage change, no blood, no detachment and no impulse.
            return false;
        }
        VoxelDamageState state = VoxelDamageManager.serverState(m_20148_());
        // The explosive path also needs the source to carry this DamageTypeTags entry.
        boolean directExplosiveHit = directExplosiveProjectile && source.m_269533_(DamageTypeTags.f_268415_);
        // When VoxelGate refuses, no impact is applied and changed stays false, but the damage is
        // still recorded, blood still spawns and the impulse is still applied.
        boolean changed = VoxelGate.allows(source, this) && (directExplosiveHit
            ? DamageImpactProfiles.applyDirectExplosiveImpact(state, hit, amount)
            : state.applyImpact(hit.part(), hit.voxelX(), hit.voxelY(), hit.voxelZ(), hit.stepX(), hit.stepY(),
                hit.stepZ(), hit.material(), DamageImpactProfiles.fromSource(source, direct, amount, true)));
        // Recorded whether or not the state changed, so recentPartHits also counts hits the gate
        // refused.
        DamageEventTracker.recordDamage(m_20148_(), m_9236_().m_46467_(), source, amount, 20.0F, hit,
            directExplosiveProjectile);
        if (changed) {
            // Sends damage to tracking players only when the impact actually altered the state.
            VoxelDamageManager.syncTracking(this, m_20148_());
        }
        if (m_9236_() instanceof ServerLevel serverLevel) {
            if (directExplosiveHit) {
                BloodEffects.spawnExplosionBlood(serverLevel, hit.worldHitPos(),
                    impactVelocity(direct, source, hit.worldHitPos()), amount,
                    VoxelDamageManager.serverState(m_20148_()).bloodTint());
            } else {
                BloodEffects.spawnImpactBlood(serverLevel, hit.worldHitPos(),
                    impactVelocity(direct, source, hit.worldHitPos()), amount,
                    VoxelDamageManager.serverState(m_20148_()).bloodTint());
            }
        }
        // Explosive hits tear off every part; repeated hits on one limb sever it
        int recentHits = DamageEventTracker.recentPartHits(m_20148_(), hit.part(), m_9236_().m_46467_());
        // An explosive hit detaches every part at once; otherwise a visible non-BODY part is
        // scheduled for detachment on its sixth recent hit or later (recentHits > 5).
        if (directExplosiveHit) {
            ServerRagdollManager.detachNow(this, fullDetachMask(), hit.worldHitPos(), 1.28D, 60);
        } else if (hit.part() != VoxelBodyPart.BODY && isPartVisible(hit.part()) && recentHits > 5) {
            ServerRagdollManager.scheduleDetach(this, 1 << hit.part().ordinal(), hit.worldHitPos(), 0.34D);
        }
        // Melee means a living direct attacker that is not a projectile.
        boolean meleeHit = direct instanceof LivingEntity && !(direct instanceof Projectile);
        // For amount 4: explosive gives max(6, 12) = 12, melee gives max(2.8, 3.2) = 3.2, anything
        // else gives max(1.8, 1.4) = 1.8.
        float impulseAmount = directExplosiveHit ? Math.max(amount * 1.5F, 12.0F)
            : meleeHit ? Math.max(2.8F, amount * 0.8F) : Math.max(1.8F, amount * 0.35F);
        ServerRagdollManager.applyImpactImpulse(this, hit.worldHitPos(),
            impactVelocity(direct, source, hit.worldHitPos()), impulseAmount, meleeHit);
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
    public void m_142687_(Entity.RemovalReason reason) {
        super.m_142687_(reason);
        // Each side drops its own copy of the damage state; the server also stops tracking the
        // corpse.
        if (m_9236_().m_5776_()) {
            VoxelDamageManager.removeClientState(m_20148_());
        } else {
            ServerRagdollManager.untrack(this);
            VoxelDamageManager.removeServerState(m_20148_());
        }
    }

    @Override
    protected void m_8097_() {
        // Registers the synched mask with no parts hidden.
        this.f_19804_.m_135372_(HIDDEN_PARTS, 0);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128403_("PlayerId")) {
            this.playerId = tag.m_128342_("PlayerId");
        }
        this.modelPartsMask = tag.m_128445_("ModelParts");
        this.hiddenPartsMask = tag.m_128451_("HiddenParts");
        // Pushes the loaded mask into the synched entry so the field and the synched value agree.
        this.f_19804_.m_135381_(HIDDEN_PARTS, hiddenPartsMask);
        this.initialBodyYawDegrees = tag.m_128457_("BodyYaw");
        this.initialCrouching = tag.m_128471_("Crouching");
        this.initialVelocity = new Vec3(tag.m_128459_("VelX"), tag.m_128459_("VelY"), tag.m_128459_("VelZ"));
        this.corpseAge = tag.m_128451_("CorpseAge");
        this.dummy = tag.m_128471_("Dummy");
        this.poseSnapshot = VoxelPoseSnapshotCodec.load(tag.m_128469_("Pose"));
        // Loaded damage goes straight into the server map under this entity's UUID.
        VoxelDamageManager.setServerState(m_20148_(), VoxelDamageState.load(tag.m_128469_("Damage")));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (playerId != null) {
            tag.m_128362_("PlayerId", playerId);
        }
        tag.m_128344_("ModelParts", modelPartsMask);
        tag.m_128405_("HiddenParts", hiddenPartsMask);
        tag.m_128350_("BodyYaw", initialBodyYawDegrees);
        tag.m_128379_("Crouching", initialCrouching);
        tag.m_128347_("VelX", initialVelocity.f_82479_);
        tag.m_128347_("VelY", initialVelocity.f_82480_);
        tag.m_128347_("VelZ", initialVelocity.f_82481_);
        tag.m_128405_("CorpseAge", corpseAge);
        tag.m_128379_("Dummy", dummy);
        tag.m_128365_("Pose", VoxelPoseSnapshotCodec.save(poseSnapshot));
        tag.m_128365_("Damage", VoxelDamageManager.serverState(m_20148_()).save());
    }

    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        // The field order here must match readSpawnData exactly; playerId() is never null, so an
        // unbound ragdoll still writes an id.
        buffer.m_130077_(playerId());
        buffer.writeByte(modelPartsMask);
        buffer.m_130130_(hiddenPartsMask);
        buffer.writeFloat(initialBodyYawDegrees);
        buffer.writeBoolean(initialCrouching);
        buffer.writeDouble(initialVelocity.f_82479_);
        buffer.writeDouble(initialVelocity.f_82480_);
        buffer.writeDouble(initialVelocity.f_82481_);
        VoxelPoseSnapshotCodec.write(buffer, poseSnapshot);
        buffer.m_130079_(VoxelDamageManager.serverState(m_20148_()).save());
    }

    @Override
    public void readSpawnData(FriendlyByteBuf buffer) {
        // Reads the fields back in the order writeSpawnData wrote them.
        this.playerId = buffer.m_130259_();
        this.modelPartsMask = buffer.readByte();
        this.hiddenPartsMask = buffer.m_130242_();
        this.f_19804_.m_135381_(HIDDEN_PARTS, hiddenPartsMask);
        this.initialBodyYawDegrees = buffer.readFloat();
        this.initialCrouching = buffer.readBoolean();
        this.initialVelocity = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        this.poseSnapshot = VoxelPoseSnapshotCodec.read(buffer);
        // Previous equals current, so the first interpolated frame holds still instead of blending
        // from nothing.
        this.previousClientPoseSnapshot = this.poseSnapshot;
        // The spawn payload fills the client damage map, not the server one.
        VoxelDamageManager.setClientState(m_20148_(), VoxelDamageState.load(buffer.m_130260_()));
        updateBoundsFromPose();
    }

    private void updateBoundsFromPose() {
        if (poseSnapshot == null) {
            return;
        }
        // Bounds come from the posed model and are grown through m_82400_(0.02); with no pose the
        // box is left as it is.
        AABB bounds = RagdollHitResolver.worldBounds(this).m_82400_(0.02D);
        m_20011_(bounds);
    }

    private VoxelHitResolver.ResolvedHit resolveFallbackHit(Entity direct, DamageSource source) {
        // A projectile is traced across one tick of its motion: from its position to position plus
        // velocity.
        if (direct instanceof Projectile projectile) {
            Vec3 start = projectile.m_20182_();
            Vec3 end = start.m_82549_(projectile.m_20184_());
            return RagdollHitResolver.resolve(this, projectile, start, end);
        }
        if (direct instanceof LivingEntity living) {
            Vec3 start = living.m_146892_();
            // A living attacker is traced 6 units from m_146892_ along m_20252_(1.0F).
            Vec3 end = start.m_82549_(living.m_20252_(1.0F).m_82490_(6.0D));
            return RagdollHitResolver.resolve(this, living, start, end);
        }
        Vec3 sourcePos = source.m_7270_();
        // Otherwise the hit is resolved from the source position, or is null when the source has
        // none.
        return sourcePos != null ? RagdollHitResolver.resolve(this, sourcePos) : null;
    }

    public static byte collectModelParts(ServerPlayer player) {
        int mask = 0;
        for (PlayerModelPart part : PlayerModelPart.values()) {
            if (player.m_36170_(part)) {
                // Ors in the m_36445_ bit of each part m_36170_ accepts; the cast to byte keeps
                // the low 8 bits.
                mask |= part.m_36445_();
            }
        }
        return (byte)mask;
    }

    private static Vec3 impactVelocity(Entity direct, DamageSource source, Vec3 hitPos) {
        if (direct == null) {
            // No direct attacker: push away from the damage source position
            Vec3 sourcePos = source.m_7270_();
            // With no direct entity, the push points from the source position toward the hit,
            // scaled by 0.95; with no source position or a near-zero offset it falls back to the
            // fixed (0, 0, 0.45).
            if (sourcePos != null) {
                Vec3 radial = hitPos.m_82546_(sourcePos);
                if (radial.m_82556_() > 1.0E-6D) {
                    return radial.m_82541_().m_82490_(0.95D);
                }
            }
            return new Vec3(0.0D, 0.0D, 0.45D);
        }
        Vec3 movement = direct.m_20184_();
        // A moving attacker's own motion is returned unchanged as the push.
        if (movement.m_82556_() > 1.0E-6D) {
            return movement;
        }
        if (direct instanceof LivingEntity living) {
            // A still living attacker pushes along 0.75 of m_20154_ plus 0.35 of its velocity.
            return living.m_20154_().m_82490_(0.75D).m_82549_(living.m_20184_().m_82490_(0.35D));
        }
        return new Vec3(0.0D, 0.0D, 0.45D);
    }

    private static int fullDetachMask() {
        int mask = 0;
        for (VoxelBodyPart part : VoxelBodyPart.values()) {
            // One bit per VoxelBodyPart, so N values give 2^N - 1.
            mask |= 1 << part.ordinal();
        }
        return mask;
    }
}
