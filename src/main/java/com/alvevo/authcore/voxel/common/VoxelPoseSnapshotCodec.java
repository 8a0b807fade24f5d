package com.alvevo.authcore.voxel.common;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Wire and NBT forms of a VoxelPoseSnapshot. Both keep a null snapshot apart from an empty one: on
 * the wire by a leading flag, in NBT by an empty tag.
 */
public final class VoxelPoseSnapshotCodec {
    private static final int MATRIX_SIZE = 16;

    private VoxelPoseSnapshotCodec() {
    }

    /**
     * Layout: present flag, then body yaw, then per part in ordinal order a present flag and, if
     * set, the 16 matrix floats.
     */
    public static void write(FriendlyByteBuf buffer, VoxelPoseSnapshot snapshot) {
        buffer.writeBoolean(snapshot != null);
        if (snapshot == null) {
            return;
        }
        buffer.writeFloat(snapshot.bodyYawDegrees());
        for (VoxelBodyPart part : VoxelBodyPart.values()) {
            VoxelPoseSnapshot.PartData data = snapshot.part(part);
            buffer.writeBoolean(data != null);
            if (data != null) {
                for (float value : data.matrixCopy()) {
                    buffer.writeFloat(value);
                }
            }
        }
    }

    public static VoxelPoseSnapshot read(FriendlyByteBuf buffer) {
        if (!buffer.readBoolean()) {
            return null;
        }
        float bodyYaw = buffer.readFloat();
        VoxelPoseSnapshot.PartData[] parts = new VoxelPoseSnapshot.PartData[VoxelBodyPart.values().length];
        for (VoxelBodyPart part : VoxelBodyPart.values()) {
            if (buffer.readBoolean()) {
                float[] matrix = new float[MATRIX_SIZE];
                for (int i = 0; i < MATRIX_SIZE; i++) {
                    matrix[i] = buffer.readFloat();
                }
                parts[part.ordinal()] = new VoxelPoseSnapshot.PartData(matrix);
            }
        }
        return new VoxelPoseSnapshot(bodyYaw, parts);
    }

    /**
     * BodyYaw as a float, and each present part under its lower-case name as 16 float bit
     * patterns in an int array. A null snapshot saves as an empty tag.
     */
    public static CompoundTag save(VoxelPoseSnapshot snapshot) {
        CompoundTag tag = new CompoundTag();
        if (snapshot == null) {
            return tag;
        }
        tag.m_128350_("BodyYaw", snapshot.bodyYawDegrees());
        for (VoxelBodyPart part : VoxelBodyPart.values()) {
            VoxelPoseSnapshot.PartData data = snapshot.part(part);
            if (data == null) {
                continue;
            }
            float[] matrix = data.matrixCopy();
            int[] bits = new int[MATRIX_SIZE];
            for (int i = 0; i < MATRIX_SIZE; i++) {
                bits[i] = Float.floatToIntBits(matrix[i]);
            }
            tag.m_128385_(part.name().toLowerCase(Locale.ROOT), bits);
        }
        return tag;
    }

    /** An empty tag (also what a missing key reads as) loads as null. */
    public static VoxelPoseSnapshot load(CompoundTag tag) {
        if (tag.m_128456_()) {
            return null;
        }
        VoxelPoseSnapshot.PartData[] parts = new VoxelPoseSnapshot.PartData[VoxelBodyPart.values().length];
        for (VoxelBodyPart part : VoxelBodyPart.values()) {
            int[] bits = tag.m_128465_(part.name().toLowerCase(Locale.ROOT));
            // A missing or short array leaves the slot empty.
            if (bits.length < MATRIX_SIZE) {
                continue;
            }
            float[] matrix = new float[MATRIX_SIZE];
            for (int i = 0; i < MATRIX_SIZE; i++) {
                matrix[i] = Float.intBitsToFloat(bits[i]);
            }
            parts[part.ordinal()] = new VoxelPoseSnapshot.PartData(matrix);
        }
        return new VoxelPoseSnapshot(tag.m_128457_("BodyYaw"), parts);
    }
}
