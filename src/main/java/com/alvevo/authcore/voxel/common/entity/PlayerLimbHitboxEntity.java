/*
 * Keeps an extra entity wrapped around one body part of one server player, so that part can be hit
 * on its own. bind stores the owner's UUID and the part, then calls refreshFromOwner, which sets
 * the box to VoxelHitResolver.worldBounds for that part, grown through m_82400_(0.01), and centres
 * the entity on it. Each server tick looks the owner up again and removes the entity when the
 * lookup fails or m_6084_ or m_213877_ rule the owner out; otherwise it refreshes. Owner and part
 * persist in the tag under "Owner" and "Part".
 */
package com.alvevo.authcore.voxel.common.entity;

import com.alvevo.authcore.voxel.common.VoxelBodyPart;
import com.alvevo.authcore.voxel.common.VoxelHitResolver;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public class PlayerLimbHitboxEntity extends Entity {
    /**
     * Stays null until bind, refreshFromOwner or a loaded tag sets it; while null, getOwnerPlayer
     * returns null, so the next server tick removes the entity.
     */
    private UUID ownerId;
    /**
     * Default part until bind or a loaded "Part" entry replaces it.
     */
    private VoxelBodyPart part = VoxelBodyPart.RIGHT_ARM;

    public PlayerLimbHitboxEntity(EntityType<? extends PlayerLimbHitboxEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.f_19811_ = true;
    }

    public void bind(ServerPlayer owner, VoxelBodyPart part) {
        this.ownerId = owner.m_20148_();
        this.part = part;
        refreshFromOwner(owner);
    }

    public void refreshFromOwner(ServerPlayer owner) {
        // Fills the id only when it is missing, so an id set by bind or loaded from the tag is
        // never overwritten by a different player.
        if (ownerId == null) {
            ownerId = owner.m_20148_();
        }
        AABB bounds = VoxelHitResolver.worldBounds(owner, part).m_82400_(0.01D);
        // The same center goes to m_146884_ and to f_19790_..f_19792_, so both hold matching
        // coordinates after every refresh.
        Vec3 center = bounds.m_82399_();
        m_146884_(center);
        this.f_19790_ = center.f_82479_;
        this.f_19791_ = center.f_82480_;
        this.f_19792_ = center.f_82481_;
        m_20011_(bounds);
        m_6842_(true);
        m_20242_(true);
    }

    public boolean matches(ServerPlayer owner, VoxelBodyPart part) {
        // UUID.equals(null) is false, so an unbound hitbox matches no player.
        return owner.m_20148_().equals(ownerId) && this.part == part;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // When m_5776_ reports true the tick ends after super, so only the server copy removes or
        // moves the entity.
        if (m_9236_().m_5776_()) {
            return;
        }
        ServerPlayer owner = getOwnerPlayer();
        if (owner == null || !owner.m_6084_() || owner.m_213877_()) {
            m_146870_();
            return;
        }
        refreshFromOwner(owner);
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128403_("Owner")) {
            ownerId = tag.m_128342_("Owner");
        }
        if (tag.m_128441_("Part")) {
            // Enum.valueOf throws IllegalArgumentException for a stored name that no VoxelBodyPart
            // has.
            part = VoxelBodyPart.valueOf(tag.m_128461_("Part"));
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (ownerId != null) {
            tag.m_128362_("Owner", ownerId);
        }
        tag.m_128359_("Part", part.name());
    }

    @Override
    public boolean m_6087_() {
        return true;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    public boolean m_271807_() {
        return true;
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    private ServerPlayer getOwnerPlayer() {
        // Looks the owner up only with a known id in a ServerLevel; in every other case it returns
        // null, which the tick treats as a missing owner.
        return ownerId != null && m_9236_() instanceof ServerLevel serverLevel
            ? (ServerPlayer)serverLevel.m_46003_(ownerId)
            : null;
    }
}
