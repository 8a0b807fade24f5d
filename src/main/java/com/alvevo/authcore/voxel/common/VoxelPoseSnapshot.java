package com.alvevo.authcore.voxel.common;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * One pose of the six body parts: per part the model-bone matrix relative to the entity origin,
 * plus the body yaw the pose was taken at. Slots are indexed by VoxelBodyPart ordinal and may be
 * null (a part that is not there).
 */
public final class VoxelPoseSnapshot {
    private final float bodyYawDegrees;
    private final PartData[] parts;

    public VoxelPoseSnapshot(float bodyYawDegrees, PartData[] parts) {
        this.bodyYawDegrees = bodyYawDegrees;
        this.parts = parts;
    }

    public float bodyYawDegrees() {
        return bodyYawDegrees;
    }

    public PartData part(VoxelBodyPart part) {
        return part.ordinal() < parts.length ? parts[part.ordinal()] : null;
    }

    /**
     * Blends two poses at t (0 gives prev, 1 gives cur). Without a previous pose the current one
     * is returned as is. A part present in only one of the two is taken from cur.
     */
    public static VoxelPoseSnapshot interpolate(VoxelPoseSnapshot prev, VoxelPoseSnapshot cur, float t) {
        if (prev == null || cur == null) {
            return cur;
        }
        PartData[] out = new PartData[VoxelBodyPart.values().length];
        for (VoxelBodyPart part : VoxelBodyPart.values()) {
            PartData a = prev.part(part);
            PartData b = cur.part(part);
            out[part.ordinal()] = a != null && b != null ? PartData.lerp(a, b, t) : b;
        }
        float yaw = prev.bodyYawDegrees + wrapDegrees(cur.bodyYawDegrees - prev.bodyYawDegrees) * t;
        return new VoxelPoseSnapshot(yaw, out);
    }

    private static float wrapDegrees(float degrees) {
        float d = degrees % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }

    /**
     * A part's 4x4 matrix, column-major as JOML writes it. The rigs build it as
     * translate(pivot) * rotate(q) * scale(-s, -s, s), the model-space flip of the player
     * renderer.
     */
    public static final class PartData {
        private final float[] matrix;

        public PartData(float[] matrix) {
            this.matrix = matrix;
        }

        /** The identity matrix: the part's model space sits on the origin, unturned and unscaled. */
        public static PartData identity() {
            float[] values = new float[16];
            new Matrix4f().get(values);
            return new PartData(values);
        }

        public float[] matrixCopy() {
            return matrix.clone();
        }

        /**
         * The pivot translation and the rotation q the matrix was built from. scale(-s, -s, s) is
         * a half turn about Z times s, so q is the matrix's own rotation with that half turn
         * taken back off.
         */
        public TransformData transform() {
            Matrix4f m = new Matrix4f().set(matrix);
            Vector3f translation = m.getTranslation(new Vector3f());
            Quaternionf rotation = rotationOf(m).rotateZ((float) Math.PI);
            return new TransformData(translation, rotation);
        }

        /** Translation and scale are lerped, rotation slerped along the shorter arc. */
        private static PartData lerp(PartData a, PartData b, float t) {
            Matrix4f ma = new Matrix4f().set(a.matrix);
            Matrix4f mb = new Matrix4f().set(b.matrix);
            Vector3f translation = ma.getTranslation(new Vector3f()).lerp(mb.getTranslation(new Vector3f()), t);
            Vector3f scale = ma.getScale(new Vector3f()).lerp(mb.getScale(new Vector3f()), t);
            Quaternionf rotation = rotationOf(ma).slerp(rotationOf(mb), t);
            float[] values = new float[16];
            new Matrix4f().translationRotateScale(translation, rotation, scale).get(values);
            return new PartData(values);
        }

        /** The rotation of the upper 3x3, its columns normalized first so the scale drops out. */
        private static Quaternionf rotationOf(Matrix4f m) {
            return new Quaternionf().setFromUnnormalized(m.get3x3(new Matrix3f()));
        }

        public record TransformData(Vector3f translation, Quaternionf rotation) {
        }
    }
}
