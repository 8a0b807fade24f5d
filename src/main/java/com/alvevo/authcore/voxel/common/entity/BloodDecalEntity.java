/*
 * Models a flat decal entity that sits on one face of a block and keeps its face, two extents,
 * lifetime, rotation, shade, alpha and tint for whoever draws it. The bind overloads and setTint
 * fill these values. m_7380_ and m_7378_ keep all of them in a CompoundTag except tint, while
 * writeSpawnData and readSpawnData send all of them, tint included, in the packet built by
 * m_5654_. When m_5776_() on its level is false, m_8119_ counts age up and calls m_146870_ once
 * age reaches lifetime or the block behind the decal has no collision shape.
 */
package com.alvevo.authcore.voxel.common.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;

public class BloodDecalEntity extends Entity implements IEntityAdditionalSpawnData {
    private Direction face = Direction.UP;
    private float sizeX = 0.22F;
    private float sizeZ = 0.22F;
    /**
     * Counted in m_8119_ calls where m_5776_() is false. The 900 holds only until bind or m_7378_
     * replaces it.
     */
    private int lifetime = 900;
    private int age;
    private float rotationDegrees;
    private float shade = 1.0F;
    private float alpha = 0.88F;
    /**
     * Neither m_7380_ nor m_7378_ touches this field, so a decal loaded from a tag keeps
     * DEFAULT_TINT. Only the spawn buffer carries a custom tint.
     */
    private int tint = DEFAULT_TINT;

    public BloodDecalEntity(EntityType<? extends BloodDecalEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.f_19811_ = true;
    }

    /**
     * Square shortcut: the same size on both axes, no rotation, shade 1.0 and alpha 0.88, which
     * match the field defaults.
     */
    public void bind(Direction face, float size, int lifetime) {
        this.bind(face, size, size, lifetime, 0.0F, 1.0F, 0.88F);
    }

    /**
     * Stores each value as given, with no range checks. It must run before writeSpawnData, because
     * the spawn packet sends these fields.
     */
    public void bind(Direction face, float sizeX, float sizeZ, int lifetime, float rotationDegrees, float shade, float alpha) {
        this.face = face;
        this.sizeX = sizeX;
        this.sizeZ = sizeZ;
        this.lifetime = lifetime;
        this.rotationDegrees = rotationDegrees;
        this.shade = shade;
        this.alpha = alpha;
    }

    public void setTint(int tint) {
        this.tint = tint;
    }

    public int tint() {
        return this.tint;
    }

    public Direction face() {
        return this.face;
    }

    /**
     * The larger extent, e.g. sizeX 0.3 and sizeZ 0.2 give 0.3.
     */
    public float size() {
        return Math.max(this.sizeX, this.sizeZ);
    }

    public float sizeX() {
        return this.sizeX;
    }

    public float sizeZ() {
        return this.sizeZ;
    }

    public float rotationDegrees() {
        return this.rotationDegrees;
    }

    public float shade() {
        return this.shade;
    }

    public float alpha() {
        return this.alpha;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Aging and the support check run only when m_5776_() is false. Otherwise the decal just
        // keeps what readSpawnData gave it.
        if (!this.m_9236_().m_5776_()) {
            this.age++;
            // Age starts at 0 and becomes 1 on the first counted call, so a lifetime of 1 or less
            // removes the decal on that call.
            if (this.age >= this.lifetime || !this.hasSupport()) {
                this.m_146870_();
            }
        }
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        this.face = Direction.m_122376_(tag.m_128451_("Face"));
        // A tag that holds only a Size key loads it into sizeX. The next line then copies sizeX
        // into sizeZ when SizeZ is absent, giving a square decal.
        this.sizeX = tag.m_128441_("SizeX") ? tag.m_128457_("SizeX") : tag.m_128457_("Size");
        this.sizeZ = tag.m_128441_("SizeZ") ? tag.m_128457_("SizeZ") : this.sizeX;
        this.lifetime = tag.m_128451_("Lifetime");
        this.age = tag.m_128451_("Age");
        this.rotationDegrees = tag.m_128457_("Rotation");
        // Missing Shade and Alpha keys fall back to the same 1.0 and 0.88 the fields start with.
        this.shade = tag.m_128441_("Shade") ? tag.m_128457_("Shade") : 1.0F;
        this.alpha = tag.m_128441_("Alpha") ? tag.m_128457_("Alpha") : 0.88F;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Face", this.face.m_122411_());
        tag.m_128350_("SizeX", this.sizeX);
        tag.m_128350_("SizeZ", this.sizeZ);
        tag.m_128405_("Lifetime", this.lifetime);
        tag.m_128405_("Age", this.age);
        tag.m_128350_("Rotation", this.rotationDegrees);
        tag.m_128350_("Shade", this.shade);
        tag.m_128350_("Alpha", this.alpha);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        // The buffer has no keys, so this write order must match readSpawnData field for field,
        // with tint last.
        buffer.m_130068_(this.face);
        buffer.writeFloat(this.sizeX);
        buffer.writeFloat(this.sizeZ);
        buffer.m_130130_(this.lifetime);
        buffer.writeFloat(this.rotationDegrees);
        buffer.writeFloat(this.shade);
        buffer.writeFloat(this.alpha);
        buffer.writeInt(this.tint);
    }

    @Override
    public void readSpawnData(FriendlyByteBuf buffer) {
        this.face = buffer.m_130066_(Direction.class);
        this.sizeX = buffer.readFloat();
        this.sizeZ = buffer.readFloat();
        this.lifetime = buffer.m_130242_();
        this.rotationDegrees = buffer.readFloat();
        this.shade = buffer.readFloat();
        this.alpha = buffer.readFloat();
        this.tint = buffer.readInt();
    }

    // The decal survives only while the block just behind its face still has a collision shape.
    private boolean hasSupport() {
        // Samples a point 0.08 blocks back from the decal's position, against the face's step
        // components, so the block under the decal is tested rather than the block holding the
        // decal itself.
        BlockPos supportPos = BlockPos.m_274561_(
            this.m_20185_() - this.face.m_122429_() * 0.08,
            this.m_20186_() - this.face.m_122430_() * 0.08,
            this.m_20189_() - this.face.m_122431_() * 0.08
        );
        return !this.m_9236_().m_8055_(supportPos).m_60812_(this.m_9236_(), supportPos).m_83281_();
    }

    /**
     * Used for any decal whose setTint was never called.
     */
    public static final int DEFAULT_TINT = 0x8C1414;
}
