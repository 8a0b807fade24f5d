/*
 * Defines each voxelized body part's grid size, render offset, hit box in local block units and
 * shell color, and builds its default layer masks once per constant. The constructor builds the
 * one-voxel outer shell, loads a skeleton through BbModelVoxelLoader or falls back to built-in
 * boxes, then makes flesh from every voxel in neither shell nor skeleton. Grids are flattened with
 * index(x, y, z), and the clampVoxel methods map local hit coordinates into that grid with Y
 * counted down from the top of the hit box. Mask getters hand out clones so callers can carve them
 * freely.
 */
package com.alvevo.authcore.voxel.common;

import java.util.BitSet;

/**
 * 体素化肉体部位定义。
 *
 * 包含哪些部位、占用怎样的网格尺寸；
 * 每个部位由三层体素位图共同公开给渲染与命中：
 * - shell：默认皮层掩码，即网格最外一层的外部轮廓
 * - flesh：刻进同一外表轮廓内部的肌体体积
 * - skeleton：刻进同一外表轮廓内部的骨骼体积
 * - 三者均被清除的体素即为空洞
 */
public enum VoxelBodyPart {
    /**
     * Arguments are grid size, render minimum, hit box min and max, then shell color; each hit
     * span equals grid size times 1/16, e.g. HEAD's 8 voxels cover 0.5 blocks, from -0.25 to 0.25.
     */
    HEAD(8, 8, 8, -4, -8, -4, -0.25, 1.50, -0.25, 0.25, 2.00, 0.25, 0xE3BC97),
    BODY(8, 12, 4, -4, 0, -2, -0.25, 0.75, -0.125, 0.25, 1.50, 0.125, 0x566F88),
    RIGHT_ARM(4, 12, 4, -3, -2, -2, -0.50, 0.75, -0.125, -0.25, 1.50, 0.125, 0xE3BC97),
    LEFT_ARM(4, 12, 4, -1, -2, -2, 0.25, 0.75, -0.125, 0.50, 1.50, 0.125, 0xE3BC97),
    RIGHT_LEG(4, 12, 4, -2, 0, -2, -0.25, 0.00, -0.125, 0.00, 0.75, 0.125, 0x33404B),
    LEFT_LEG(4, 12, 4, -2, 0, -2, 0.00, 0.00, -0.125, 0.25, 0.75, 0.125, 0x33404B);

    /** 体素方块边长（单位：方块）。16 像素 = 1 方块，每像素 = 0.0625 方块。 */
    public static final double VOXEL_BLOCK_SIZE = 1.0D / 16.0D;

    /**
     * Fallback color for skeleton voxels with no loaded color and for out-of-range lookups.
     */
    public static final int BONE_COLOR = 0xEEE8DD;

    private final int sizeX;
    private final int sizeY;
    private final int sizeZ;
    private final int renderMinX;
    private final int renderMinY;
    private final int renderMinZ;
    private final double hitMinX;
    private final double hitMinY;
    private final double hitMinZ;
    private final double hitMaxX;
    private final double hitMaxY;
    private final double hitMaxZ;
    private final int shellColor;

    /**
     * Default layer masks of voxelCount() bits in index() order, shared by all callers and so
     * never returned directly.
     */
    private final BitSet defaultShellMask;
    private final BitSet defaultFleshMask;
    private final BitSet skeletonMask;
    /**
     * Per-voxel skeleton colors; 0 means unset and reads as BONE_COLOR.
     */
    private final int[] skeletonColors;

    VoxelBodyPart(
            int sizeX,
            int sizeY,
            int sizeZ,
            int renderMinX,
            int renderMinY,
            int renderMinZ,
            double hitMinX,
            double hitMinY,
            double hitMinZ,
            double hitMaxX,
            double hitMaxY,
            double hitMaxZ,
            int shellColor
    ) {
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.renderMinX = renderMinX;
        this.renderMinY = renderMinY;
        this.renderMinZ = renderMinZ;
        this.hitMinX = hitMinX;
        this.hitMinY = hitMinY;
        this.hitMinZ = hitMinZ;
        this.hitMaxX = hitMaxX;
        this.hitMaxY = hitMaxY;
        this.hitMaxZ = hitMaxZ;
        this.shellColor = shellColor;

        // Order matters: the shell comes first, and flesh is built last because createFleshMask
        // reads both defaultShellMask and skeletonMask.
        this.defaultShellMask = createShellMask();
        VoxelSkeletonData loadedSkeleton = BbModelVoxelLoader.loadSkeleton(this);
        BitSet resolvedSkeletonMask;
        int[] resolvedSkeletonColors;
        // A missing or empty loaded skeleton falls back to the built-in boxes colored with
        // BONE_COLOR; a loaded one keeps its colors, with unset entries under the mask filled in.
        if (loadedSkeleton == null || loadedSkeleton.mask().isEmpty()) {
            resolvedSkeletonMask = createSkeletonMask();
            resolvedSkeletonColors = createSkeletonColors(resolvedSkeletonMask, BONE_COLOR);
        } else {
            resolvedSkeletonMask = loadedSkeleton.maskCopy();
            resolvedSkeletonColors = normalizeSkeletonColors(
                    loadedSkeleton.colorsCopy(),
                    resolvedSkeletonMask,
                    BONE_COLOR
            );
        }
        // Makes sure the array covers every voxel; a short or null array is replaced by a uniform
        // BONE_COLOR fill.
        if (resolvedSkeletonColors == null || resolvedSkeletonColors.length < voxelCount()) {
            resolvedSkeletonColors = createSkeletonColors(resolvedSkeletonMask, BONE_COLOR);
        }
        this.skeletonMask = resolvedSkeletonMask;
        this.skeletonColors = resolvedSkeletonColors;
        this.defaultFleshMask = createFleshMask();
    }

    public int sizeX() {
        return sizeX;
    }

    public int sizeY() {
        return sizeY;
    }

    public int sizeZ() {
        return sizeZ;
    }

    public int renderMinX() {
        return renderMinX;
    }

    public int renderMinY() {
        return renderMinY;
    }

    public int renderMinZ() {
        return renderMinZ;
    }

    public double hitMinX() {
        return hitMinX;
    }

    public double hitMinY() {
        return hitMinY;
    }

    public double hitMinZ() {
        return hitMinZ;
    }

    public double hitMaxX() {
        return hitMaxX;
    }

    public double hitMaxY() {
        return hitMaxY;
    }

    public double hitMaxZ() {
        return hitMaxZ;
    }

    public int shellColor() {
        return shellColor;
    }

    public int voxelCount() {
        return sizeX * sizeY * sizeZ;
    }

    /**
     * X varies fastest, then Y, then Z: on a 4x12x4 arm, (1, 2, 3) maps to 1 + 4 * (2 + 12 * 3) =
     * 153.
     */
    public int index(int x, int y, int z) {
        return x + sizeX * (y + sizeY * z);
    }

    /**
     * Inclusive on every face, in the same local coordinates as the constructor's hit box.
     */
    public boolean contains(double localX, double localY, double localZ) {
        return localX >= hitMinX && localX <= hitMaxX
                && localY >= hitMinY && localY <= hitMaxY
                && localZ >= hitMinZ && localZ <= hitMaxZ;
    }

    /**
     * Squared distance from a point to the hit box, 0 inside; each axis adds its gap to the nearer
     * face only when outside.
     */
    public double distanceToBoxSqr(double localX, double localY, double localZ) {
        double dx = distanceToAxis(localX, hitMinX, hitMaxX);
        double dy = distanceToAxis(localY, hitMinY, hitMaxY);
        double dz = distanceToAxis(localZ, hitMinZ, hitMaxZ);
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Converts a local coordinate to a fractional voxel position clamped below size; e.g. on HEAD,
     * localX 0.0 gives (0.0 + 0.25) / 0.0625 = 4.0.
     */
    public double clampVoxelX(double localX) {
        return clampToVoxelRange((localX - hitMinX) / VOXEL_BLOCK_SIZE, sizeX);
    }

    /**
     * Measured down from hitMaxY, so row 0 is the top: on BODY, localY 1.5 gives 0 and 0.75 gives
     * 12, clamped to just under 12.
     */
    public double clampVoxelY(double localY) {
        return clampToVoxelRange((hitMaxY - localY) / VOXEL_BLOCK_SIZE, sizeY);
    }

    public double clampVoxelZ(double localZ) {
        return clampToVoxelRange((localZ - hitMinZ) / VOXEL_BLOCK_SIZE, sizeZ);
    }

    /**
     * A new copy each call, so per-entity state can clear bits without touching the default.
     */
    public BitSet createFreshShellMask() {
        return (BitSet) defaultShellMask.clone();
    }

    /**
     * Exact bit equality with the default; any cleared or extra bit makes it false.
     */
    public boolean isShellIntact(BitSet mask) {
        return defaultShellMask.equals(mask);
    }

    public BitSet skeletonMask() {
        return (BitSet) skeletonMask.clone();
    }

    /**
     * Reads the default skeleton, false outside 0..voxelCount()-1.
     */
    public boolean hasSkeletonVoxel(int index) {
        return index >= 0 && index < voxelCount() && skeletonMask.get(index);
    }

    public BitSet createFreshFleshMask() {
        return (BitSet) defaultFleshMask.clone();
    }

    public boolean isFleshIntact(BitSet mask) {
        return defaultFleshMask.equals(mask);
    }

    /**
     * Out-of-range indices and zero entries both fall back to BONE_COLOR, so a zero color is never
     * returned.
     */
    public int skeletonColor(int index) {
        if (index < 0 || index >= skeletonColors.length) {
            return BONE_COLOR;
        }
        int color = skeletonColors[index];
        return color != 0 ? color : BONE_COLOR;
    }

    /**
     * Sets each voxel with a coordinate on the grid boundary; a 4x12x4 arm has 192 voxels and
     * 2x10x2 = 40 interior, so 152 shell bits.
     */
    private BitSet createShellMask() {
        BitSet mask = new BitSet(voxelCount());
        for (int x = 0; x < sizeX; x++) {
            for (int y = 0; y < sizeY; y++) {
                for (int z = 0; z < sizeZ; z++) {
                    if (x == 0 || x == sizeX - 1
                            || y == 0 || y == sizeY - 1
                            || z == 0 || z == sizeZ - 1) {
                        mask.set(index(x, y, z));
                    }
                }
            }
        }
        return mask;
    }

    /**
     * Flesh overlaps neither shell nor skeleton, but skeleton bits may sit on the shell, as HEAD's
     * boxes at y 0 and y 7 do.
     */
    private BitSet createFleshMask() {
        BitSet mask = new BitSet(voxelCount());
        for (int x = 0; x < sizeX; x++) {
            for (int y = 0; y < sizeY; y++) {
                for (int z = 0; z < sizeZ; z++) {
                    int index = index(x, y, z);
                    if (!defaultShellMask.get(index) && !skeletonMask.get(index)) {
                        mask.set(index);
                    }
                }
            }
        }
        return mask;
    }

    /**
     * HEAD combines a hollow box with filled and cleared boxes, BODY builds rows 3-8 in a loop,
     * and arms and legs share one shape except that the upper box ends at row 4 for arms and row 5
     * for legs.
     */
    private BitSet createSkeletonMask() {
        BitSet mask = new BitSet(voxelCount());
        // By name: this runs inside the constructor, while the constants themselves are still null.
        if (name().equals("HEAD")) {
            setHollowBox(mask, 1, 0, 1, 6, 5, 6);
            setBox(mask, 2, 5, 1, 5, 5, 2);
            setBox(mask, 2, 6, 1, 5, 7, 5);
            clearBox(mask, 2, 2, 1, 3, 3, 1);
            clearBox(mask, 4, 2, 1, 5, 3, 1);
            clearBox(mask, 3, 4, 1, 4, 4, 1);
            return mask;
        }
        if (name().equals("BODY")) {
            setBox(mask, 3, 1, 2, 4, 10, 2);
            setBox(mask, 3, 3, 1, 4, 8, 1);
            setBox(mask, 2, 1, 1, 5, 2, 2);
            setBox(mask, 2, 9, 1, 5, 10, 2);
            for (int y = 3; y <= 8; y++) {
                setBox(mask, 1, y, 1, 6, y, 1);
                setBox(mask, 1, y, 2, 1, y, 2);
                setBox(mask, 6, y, 2, 6, y, 2);
            }
            return mask;
        }
        if (name().endsWith("_ARM")) {
            setBox(mask, 1, 1, 1, 2, 4, 2);
            setBox(mask, 1, 6, 1, 1, 10, 2);
            setBox(mask, 2, 6, 1, 2, 10, 2);
            return mask;
        }
        setBox(mask, 1, 1, 1, 2, 5, 2);
        setBox(mask, 1, 6, 1, 1, 10, 2);
        setBox(mask, 2, 6, 1, 2, 10, 2);
        return mask;
    }

    /**
     * Only voxels on the faces of the inclusive box are set; 1..6, 0..5, 1..6 gives 216 - 64 = 152
     * bits.
     */
    private void setHollowBox(BitSet mask, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    if (x == minX || x == maxX || y == minY || y == maxY || z == minZ || z == maxZ) {
                        mask.set(index(x, y, z));
                    }
                }
            }
        }
    }

    /**
     * Inclusive on every bound: setBox(mask, 1, 6, 1, 1, 10, 2) fills x 1, y 6..10, z 1..2, which
     * is 10 voxels.
     */
    private void setBox(BitSet mask, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    mask.set(index(x, y, z));
                }
            }
        }
    }

    private void clearBox(BitSet mask, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    mask.clear(index(x, y, z));
                }
            }
        }
    }

    private static double distanceToAxis(double value, double min, double max) {
        if (value < min) {
            return min - value;
        }
        if (value > max) {
            return value - max;
        }
        return 0.0D;
    }

    /**
     * Math.nextDown keeps the result strictly below size, so flooring it gives at most size - 1,
     * e.g. 7 for size 8.
     */
    private static double clampToVoxelRange(double value, int size) {
        return Math.max(0.0D, Math.min(value, Math.nextDown(size)));
    }

    private int[] createSkeletonColors(BitSet mask, int color) {
        return fillSkeletonColors(mask, color, new int[voxelCount()]);
    }

    /**
     * Writes color at each set bit of mask that fits in colors, leaving the rest as they were.
     */
    private static int[] fillSkeletonColors(BitSet mask, int color, int[] colors) {
        for (int index = mask.nextSetBit(0); index >= 0; index = mask.nextSetBit(index + 1)) {
            if (index >= 0 && index < colors.length) {
                colors[index] = color;
            }
        }
        return colors;
    }

    /**
     * Copies the loaded colors into a voxelCount() array, truncating or zero-padding, then gives
     * masked voxels still at 0 the default color.
     */
    private int[] normalizeSkeletonColors(int[] sourceColors, BitSet mask, int defaultColor) {
        int[] normalized = new int[voxelCount()];
        if (sourceColors != null) {
            System.arraycopy(sourceColors, 0, normalized, 0, Math.min(sourceColors.length, normalized.length));
        }
        for (int index = mask.nextSetBit(0); index >= 0; index = mask.nextSetBit(index + 1)) {
            if (normalized[index] == 0) {
                normalized[index] = defaultColor;
            }
        }
        return normalized;
    }
}
