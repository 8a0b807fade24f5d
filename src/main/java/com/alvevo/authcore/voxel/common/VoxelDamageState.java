/*
 * Tracks voxel damage for each body part. Each part has three bit masks (shell, flesh, skeleton)
 * plus one blood shade byte per voxel, and impacts become carved voxels and stains. applyImpact
 * finds an inward axis and removes the hit voxel. It then may blast a crater, digs a flesh channel
 * and finally stains the solid voxels around the impact. Each pass uses position-based hashes, so
 * the same impact always gives the same pattern. The damaged flag is set on any change and is
 * recomputed against the pristine masks after clearing, loading or gradual restoring, while save
 * and load round-trip all of it through a CompoundTag.
 */
package com.alvevo.authcore.voxel.common;

import java.util.Arrays;
import java.util.BitSet;
import java.util.EnumMap;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;

public final class VoxelDamageState {
    /**
     * Extra flesh depth per point of damage for the bullet and piercing profiles: 10 damage gives
     * 1.4 voxels.
     */
    private static final double BULLET_DEPTH_SCALE = 0.14D;
    /**
     * Distance along the inward axis where the flesh channel starts after a shell hit, which puts
     * the first search point almost a voxel below the surface.
     */
    private static final double BASE_SHELL_DEPTH = 0.95D;
    /**
     * Start offset for the flesh channel when the hit material was anything other than shell.
     */
    private static final double BASE_FLESH_DEPTH = 0.40D;
    /**
     * Spacing between successive flesh search points; it also divides the total depth to give the
     * number of removal steps.
     */
    private static final double DEPTH_STEP = 0.92D;

    /**
     * Live masks for each part, where a set bit means that voxel still holds the material. The
     * constructor fills an entry for every VoxelBodyPart, so lookups never miss.
     */
    private final EnumMap<VoxelBodyPart, BitSet> shellByPart = new EnumMap<>(VoxelBodyPart.class);
    private final EnumMap<VoxelBodyPart, BitSet> fleshByPart = new EnumMap<>(VoxelBodyPart.class);
    private final EnumMap<VoxelBodyPart, BitSet> skeletonByPart = new EnumMap<>(VoxelBodyPart.class);
    /**
     * One shade byte per voxel. 0 means unstained and the shading code writes 1 to 4. Removing a
     * shell voxel resets its byte to 0.
     */
    private final EnumMap<VoxelBodyPart, byte[]> bloodByPart = new EnumMap<>(VoxelBodyPart.class);

    /**
     * applyImpact and markDamaged only ever set this flag. reset clears it, and clearBlood, load
     * and restoreGradually recompute it through computeDamaged.
     */
    private boolean damaged;

    /** Blood tint as RGB; only saved when non-zero. */
    private int bloodTint = 0;

    public int bloodTint() {
        return this.bloodTint;
    }

    public void setBloodTint(final int rgb) {
        this.bloodTint = rgb;
    }

    /**
     * Builds the pristine state for every part: fresh shell and flesh masks, the part's skeleton
     * mask and a zeroed blood array sized to voxelCount.
     */
    public VoxelDamageState() {
        for (final VoxelBodyPart bodyPart : VoxelBodyPart.values()) {
            this.shellByPart.put(bodyPart, bodyPart.createFreshShellMask());
            this.fleshByPart.put(bodyPart, bodyPart.createFreshFleshMask());
            this.skeletonByPart.put(bodyPart, bodyPart.skeletonMask());
            this.bloodByPart.put(bodyPart, new byte[bodyPart.voxelCount()]);
        }
        this.damaged = false;
    }

    /**
     * Returns the stored mask itself, so a caller that edits it changes this state directly
     * without touching the damaged flag.
     */
    public BitSet shell(final VoxelBodyPart bodyPart) {
        return this.shellByPart.get(bodyPart);
    }

    public byte[] blood(final VoxelBodyPart bodyPart) {
        return this.bloodByPart.get(bodyPart);
    }

    public BitSet skeleton(final VoxelBodyPart bodyPart) {
        return this.skeletonByPart.get(bodyPart);
    }

    /**
     * HEAD and BODY never report a severed bone. Other parts pass their current skeleton mask and
     * dimensions to BoneSeverance.
     */
    public boolean isBoneSevered(final VoxelBodyPart bodyPart) {
        if (bodyPart == VoxelBodyPart.HEAD || bodyPart == VoxelBodyPart.BODY) {
            return false;
        }
        return BoneSeverance.severed(skeleton(bodyPart), bodyPart.sizeX(), bodyPart.sizeY(), bodyPart.sizeZ());
    }

    public boolean hasDamage() {
        return this.damaged;
    }

    public void markDamaged() {
        this.damaged = true;
    }

    public BitSet flesh(final VoxelBodyPart bodyPart) {
        return this.fleshByPart.get(bodyPart);
    }

    /**
     * Replaces every map entry the way the constructor does, then clears the flag. Blood arrays
     * obtained earlier from blood() are no longer the ones in use.
     */
    public void reset() {
        this.shellByPart.clear();
        this.fleshByPart.clear();
        this.skeletonByPart.clear();
        this.bloodByPart.clear();

        for (final VoxelBodyPart bodyPart : VoxelBodyPart.values()) {
            this.shellByPart.put(bodyPart, bodyPart.createFreshShellMask());
            this.fleshByPart.put(bodyPart, bodyPart.createFreshFleshMask());
            this.skeletonByPart.put(bodyPart, bodyPart.skeletonMask());
            this.bloodByPart.put(bodyPart, new byte[bodyPart.voxelCount()]);
        }

        this.damaged = false;
    }

    /**
     * Zeroes all shades in place, then recomputes the flag, because carved masks can still count
     * as damage with no blood left.
     */
    public void clearBlood() {
        for (final byte[] blood : this.bloodByPart.values()) {
            Arrays.fill(blood, (byte) 0);
        }
        this.damaged = computeDamaged();
    }

    /**
     * Overload that wraps the amount in a bullet profile: no crater, no bone breaking, and 0.14
     * depth per point of damage.
     */
    public boolean applyImpact(
            final VoxelBodyPart bodyPart,
            final double voxelX,
            final double voxelY,
            final double voxelZ,
            final double stepX,
            final double stepY,
            final double stepZ,
            final VoxelHitResolver.HitMaterial hitMaterial,
            final float damageAmount
    ) {
        return applyImpact(
                bodyPart,
                voxelX,
                voxelY,
                voxelZ,
                stepX,
                stepY,
                stepZ,
                hitMaterial,
                ImpactProfile.bullet(damageAmount)
        );
    }

    /**
     * Applies an impact to this body part.
     *
     * <p>Bullets carve around the impacted voxel while profiles with a blast radius punch a noisy
     * crater through multiple voxels; blood is then stained around the impact point.
     */
    public boolean applyImpact(
            final VoxelBodyPart bodyPart,
            final double voxelX,
            final double voxelY,
            final double voxelZ,
            final double stepX,
            final double stepY,
            final double stepZ,
            final VoxelHitResolver.HitMaterial hitMaterial,
            final ImpactProfile profile
    ) {
        // One axis-aligned inward vector shared by the crater, flesh and staining passes, so they
        // all dig in the same direction.
        final DirectionHint inwardDirection = DirectionHint.fromImpact(
                bodyPart,
                voxelX,
                voxelY,
                voxelZ,
                stepX,
                stepY,
                stepZ
        );
        // Outer blood ring radius from damage and profile bonus, with 1.10 and 2.65 given as
        // bounds to Mth.m_14008_. A 10-damage bullet gives 1.32 + 0.40 = 1.72, while 40 damage
        // would give 2.92, above the upper bound.
        final double bloodRadius = Mth.m_14008_(
                1.32D + profile.damageAmount * 0.040D + profile.bloodRadiusBonus,
                1.10D,
                2.65D
        );
        boolean changed = false;
        // Each coordinate goes through Mth.m_14107_ and is then bounded by 0 and size - 1 before
        // indexing, so a point just past the part edge resolves to an edge voxel.
        final int impactIndex = voxelIndex(bodyPart, voxelX, voxelY, voxelZ);

        // The directly hit voxel is removed first, so the crater and flesh passes already see it
        // as gone.
        changed |= carveImpactedVoxel(bodyPart, impactIndex, hitMaterial, profile);

        // Piercing profiles always have a positive blast radius, whereas bullet and blunt profiles
        // set it to 0 and skip the crater.
        if (profile.shellBlastRadius > 0.0D) {
            changed |= carveBlastCrater(bodyPart, voxelX, voxelY, voxelZ, inwardDirection, profile, impactIndex);
        }

        // Flesh carving runs before staining, so stainBlood only shades voxels that survived every
        // carving pass.
        changed |= carveFlesh(bodyPart, voxelX, voxelY, voxelZ, inwardDirection, impactIndex, hitMaterial, profile);
        changed |= stainBlood(bodyPart, voxelX, voxelY, voxelZ, bloodRadius, inwardDirection, profile.damageAmount);

        // The flag is raised here but never lowered, so an impact that changes nothing keeps an
        // earlier damaged state.
        if (changed) {
            this.damaged = true;
        }
        return changed;
    }

    /**
     * Writes each part's masks as long arrays under the lower-case part name and its "_flesh" and
     * "_skeleton" variants. Blood and tint are written only when non-zero, so an untouched state
     * stores masks only.
     */
    public CompoundTag save() {
        final CompoundTag root = new CompoundTag();
        for (final VoxelBodyPart bodyPart : VoxelBodyPart.values()) {
            final String partName = bodyPart.name().toLowerCase(Locale.ROOT);
            root.m_128388_(partName, shell(bodyPart).toLongArray());
            root.m_128388_(partName + "_flesh", flesh(bodyPart).toLongArray());
            root.m_128388_(partName + "_skeleton", skeleton(bodyPart).toLongArray());
            final byte[] blood = blood(bodyPart);
            if (hasBlood(blood)) {
                root.m_128382_(partName + "_blood", blood);
            }
        }
        if (this.bloodTint != 0) {
            root.m_128405_("blood_tint", this.bloodTint);
        }
        return root;
    }

    /**
     * A null tag gives a pristine state, and a part key that is absent leaves that part's pristine
     * data in place.
     */
    public static VoxelDamageState load(final CompoundTag tag) {
        final VoxelDamageState state = new VoxelDamageState();
        if (tag == null) {
            return state;
        }

        for (final VoxelBodyPart bodyPart : VoxelBodyPart.values()) {
            final String partName = bodyPart.name().toLowerCase(Locale.ROOT);
            if (tag.m_128441_(partName)) {
                final BitSet loaded = BitSet.valueOf(tag.m_128467_(partName));
                final BitSet shell = bodyPart.createFreshShellMask();
                // Intersecting with the fresh mask drops every loaded bit outside the part's
                // pristine shape, so saved data cannot add voxels the part never had.
                shell.and(loaded);
                state.shellByPart.put(bodyPart, shell);
            }
            if (tag.m_128441_(partName + "_flesh")) {
                final BitSet loadedFlesh = BitSet.valueOf(tag.m_128467_(partName + "_flesh"));
                final BitSet flesh = bodyPart.createFreshFleshMask();
                flesh.and(loadedFlesh);
                state.fleshByPart.put(bodyPart, flesh);
            }
            if (tag.m_128441_(partName + "_skeleton")) {
                final BitSet loadedSkeleton = BitSet.valueOf(tag.m_128467_(partName + "_skeleton"));
                final BitSet skeleton = bodyPart.skeletonMask();
                skeleton.and(loadedSkeleton);
                state.skeletonByPart.put(bodyPart, skeleton);
            }
            if (tag.m_128441_(partName + "_blood")) {
                final byte[] loadedBlood = tag.m_128463_(partName + "_blood");
                final byte[] blood = new byte[bodyPart.voxelCount()];
                // Copies up to the shorter length: a longer saved array is cut off, and a shorter
                // one leaves the remaining voxels unstained.
                System.arraycopy(loadedBlood, 0, blood, 0, Math.min(loadedBlood.length, blood.length));
                state.bloodByPart.put(bodyPart, blood);
            }
        }

        // Read without a presence check, unlike the per-part keys above.
        state.bloodTint = tag.m_128451_("blood_tint");
        // The flag is not stored; it is derived from the loaded masks and blood.
        state.damaged = state.computeDamaged();
        return state;
    }

    /**
     * Damage means any part whose shell or flesh fails the part's intact check, whose skeleton
     * differs from the pristine mask, or that has a non-zero shade. It returns at the first such
     * part.
     */
    private boolean computeDamaged() {
        for (final VoxelBodyPart bodyPart : VoxelBodyPart.values()) {
            if (!bodyPart.isShellIntact(shell(bodyPart))
                    || !bodyPart.isFleshIntact(flesh(bodyPart))
                    || !bodyPart.skeletonMask().equals(skeleton(bodyPart))
                    || hasBlood(blood(bodyPart))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Masks are checked in the order shell, flesh, skeleton, so a voxel set in several reports the
     * first match. Indexes outside 0 to voxelCount - 1 report EMPTY.
     */
    public VoxelHitResolver.HitMaterial materialAt(final VoxelBodyPart bodyPart, final int index) {
        if (index < 0 || index >= bodyPart.voxelCount()) {
            return VoxelHitResolver.HitMaterial.EMPTY;
        }
        if (shell(bodyPart).get(index)) {
            return VoxelHitResolver.HitMaterial.SHELL;
        }
        if (flesh(bodyPart).get(index)) {
            return VoxelHitResolver.HitMaterial.FLESH;
        }
        if (skeleton(bodyPart).get(index)) {
            return VoxelHitResolver.HitMaterial.SKELETON;
        }
        return VoxelHitResolver.HitMaterial.EMPTY;
    }

    public boolean hasSolidVoxel(final VoxelBodyPart bodyPart, final int index) {
        return materialAt(bodyPart, index) != VoxelHitResolver.HitMaterial.EMPTY;
    }

    /**
     * Heals up to a per-layer budget, spent across parts in enum order so earlier parts heal
     * first. For example, steps 5 allows 10 blood, 5 flesh, 5 shell and 1 skeleton voxel, and
     * steps 1 allows 2, 1, 1 and 0.
     */
    public boolean restoreGradually(final int steps) {
        if (steps <= 0) {
            return false;
        }

        boolean changed = false;
        int remainingBlood = Math.max(1, steps * 2);
        int remainingFlesh = Math.max(1, steps);
        int remainingShell = Math.max(1, steps);
        // Integer division means any steps below 3 restores no skeleton at all.
        int remainingSkeleton = Math.max(0, steps / 3);

        for (final VoxelBodyPart bodyPart : VoxelBodyPart.values()) {
            if (remainingBlood <= 0) {
                break;
            }
            // Each part's count comes out of one shared budget, so a heavily stained early part
            // can use all of it.
            final int restored = restoreBlood(bodyPart, remainingBlood);
            remainingBlood -= restored;
            changed |= restored > 0;
        }

        for (final VoxelBodyPart bodyPart : VoxelBodyPart.values()) {
            if (remainingFlesh <= 0) {
                break;
            }
            final int restored = restoreMask(flesh(bodyPart), bodyPart.createFreshFleshMask(), remainingFlesh);
            remainingFlesh -= restored;
            changed |= restored > 0;
        }

        for (final VoxelBodyPart bodyPart : VoxelBodyPart.values()) {
            if (remainingShell <= 0) {
                break;
            }
            final int restored = restoreMask(shell(bodyPart), bodyPart.createFreshShellMask(), remainingShell);
            remainingShell -= restored;
            changed |= restored > 0;
        }

        for (final VoxelBodyPart bodyPart : VoxelBodyPart.values()) {
            if (remainingSkeleton <= 0) {
                break;
            }
            final int restored = restoreMask(skeleton(bodyPart), bodyPart.skeletonMask(), remainingSkeleton);
            remainingSkeleton -= restored;
            changed |= restored > 0;
        }

        // Recomputed only on change, since a call that restores nothing leaves every mask as it
        // was.
        if (changed) {
            this.damaged = computeDamaged();
        }
        return changed;
    }

    /**
     * Removes only the voxel at the impact index, and only if it still holds the hit material.
     * Shell removal also wipes that voxel's stain, and skeleton is touched only when the profile
     * breaks bone. EMPTY hits and negative indexes change nothing.
     */
    private boolean carveImpactedVoxel(
            final VoxelBodyPart bodyPart,
            final int impactIndex,
            final VoxelHitResolver.HitMaterial hitMaterial,
            final ImpactProfile profile
    ) {
        if (impactIndex < 0) {
            return false;
        }

        if (hitMaterial == VoxelHitResolver.HitMaterial.SHELL) {
            final BitSet shell = shell(bodyPart);
            if (!shell.get(impactIndex)) {
                return false;
            }
            shell.clear(impactIndex);
            blood(bodyPart)[impactIndex] = 0;
            return true;
        }

        if (hitMaterial == VoxelHitResolver.HitMaterial.FLESH) {
            final BitSet flesh = flesh(bodyPart);
            if (!flesh.get(impactIndex)) {
                return false;
            }
            flesh.clear(impactIndex);
            return true;
        }

        if (hitMaterial == VoxelHitResolver.HitMaterial.SKELETON && profile.breakSkeleton) {
            final BitSet skeleton = skeleton(bodyPart);
            if (!skeleton.get(impactIndex)) {
                return false;
            }
            skeleton.clear(impactIndex);
            return true;
        }

        return false;
    }

    /**
     * Removes the shell voxel closest to the impact point, slightly favouring voxels that do not
     * lie further inward.
     */
    private boolean carveSingleVoxel(
            final VoxelBodyPart bodyPart,
            final double centerX,
            final double centerY,
            final double centerZ,
            final DirectionHint inwardDirection
    ) {
        final BitSet shell = shell(bodyPart);
        final byte[] blood = blood(bodyPart);
        int bestIndex = -1;
        double bestScore = Double.MAX_VALUE;

        for (int x = 0; x < bodyPart.sizeX(); x++) {
            for (int y = 0; y < bodyPart.sizeY(); y++) {
                for (int z = 0; z < bodyPart.sizeZ(); z++) {
                    final int index = bodyPart.index(x, y, z);
                    if (!shell.get(index)) {
                        continue;
                    }

                    final double dx = x + 0.5D - centerX;
                    final double dy = y + 0.5D - centerY;
                    final double dz = z + 0.5D - centerZ;
                    final double distanceSq = dx * dx + dy * dy + dz * dz;
                    final double faceBias = Math.max(
                            0.0D,
                            dx * inwardDirection.stepX
                                    + dy * inwardDirection.stepY
                                    + dz * inwardDirection.stepZ
                    );
                    // A voxel with distanceSq 4 that lies 2 units inward scores 4.3, so an equally
                    // close voxel that is not further inward wins. Voxels at or behind the centre
                    // get no penalty.
                    final double score = distanceSq + faceBias * 0.15D;
                    if (score < bestScore) {
                        bestScore = score;
                        bestIndex = index;
                    }
                }
            }
        }

        // Still -1 only when no shell voxel in the grid is set.
        if (bestIndex == -1) {
            return false;
        }

        shell.clear(bestIndex);
        blood[bestIndex] = 0;
        return true;
    }

    /**
     * Digs a channel along the inward axis. Each step removes the flesh voxel nearest to a search
     * point that moves DEPTH_STEP deeper than the last.
     */
    private boolean carveFlesh(
            final VoxelBodyPart bodyPart,
            final double centerX,
            final double centerY,
            final double centerZ,
            final DirectionHint inwardDirection,
            final int impactIndex,
            final VoxelHitResolver.HitMaterial hitMaterial,
            final ImpactProfile profile
    ) {
        final BitSet flesh = flesh(bodyPart);
        boolean changed = false;

        final double startBias = hitMaterial == VoxelHitResolver.HitMaterial.SHELL ? BASE_SHELL_DEPTH : BASE_FLESH_DEPTH;
        final double startX = centerX + inwardDirection.stepX * startBias;
        final double startY = centerY + inwardDirection.stepY * startBias;
        final double startZ = centerZ + inwardDirection.stepZ * startBias;

        // Nothing solid was hit: remove the nearest remaining shell voxel instead.
        if (hitMaterial == VoxelHitResolver.HitMaterial.EMPTY && impactIndex >= 0) {
            // Runs only for EMPTY hits, so a missed ray still takes off the nearest remaining
            // shell voxel and its stain.
            changed |= carveSingleVoxel(bodyPart, centerX, centerY, centerZ, inwardDirection);
        }

        // Skeleton hits stop here without digging flesh, and an empty flesh mask also ends the
        // pass after any EMPTY-hit removal above.
        if (hitMaterial == VoxelHitResolver.HitMaterial.SKELETON || flesh.isEmpty()) {
            return changed;
        }

        // For a shell hit by a 10-damage bullet, the channel spans 0.95 + 1.4 = 2.35. 2.35 / 0.92
        // ≈ 2.55 goes to Mth.m_14167_, and the step count is kept at least 1.
        final double maxDepth = startBias + Math.max(0.0D, profile.additionalDepth);
        int steps = Math.max(1, Mth.m_14167_((float) (maxDepth / DEPTH_STEP)));
        if (hitMaterial == VoxelHitResolver.HitMaterial.FLESH) {
            // Reduce one removal step on an impact that directly intersected flesh.
            steps = Math.max(1, steps - 1);
        }

        for (int step = 0; step < steps; step++) {
            final double stepDistance = step * DEPTH_STEP;
            // The search uses a squared radius of 5.8 + 1.4 × additionalDepth (7.76 for a
            // 10-damage bullet), with bias 0.65 toward deeper voxels. A step that finds nothing
            // removes nothing, and the loop continues.
            final int bestIndex = findClosestVoxel(
                    flesh,
                    bodyPart,
                    startX + inwardDirection.stepX * stepDistance,
                    startY + inwardDirection.stepY * stepDistance,
                    startZ + inwardDirection.stepZ * stepDistance,
                    inwardDirection,
                    0.65D,
                    5.8D + profile.additionalDepth * 1.4D
            );

            if (bestIndex != -1) {
                flesh.clear(bestIndex);
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Blasts a noisy crater through the shell, carves flesh and, when the profile allows it, the
     * skeleton, then stains the solid voxels left around the crater.
     */
    private boolean carveBlastCrater(
            final VoxelBodyPart bodyPart,
            final double centerX,
            final double centerY,
            final double centerZ,
            final DirectionHint inwardDirection,
            final ImpactProfile profile,
            final int impactIndex
    ) {
        final BitSet shell = shell(bodyPart);
        final BitSet flesh = flesh(bodyPart);
        final BitSet skeleton = skeleton(bodyPart);
        final byte[] blood = blood(bodyPart);
        boolean changed = false;

        final double radius = profile.shellBlastRadius;
        final double radiusSq = radius * radius;
        // Mixing the depth into the salt gives profiles of different depth different crater noise
        // at the same spot.
        final int craterSalt = impactSalt(centerX + profile.additionalDepth, centerY, centerZ);

        for (int x = 0; x < bodyPart.sizeX(); x++) {
            for (int y = 0; y < bodyPart.sizeY(); y++) {
                for (int z = 0; z < bodyPart.sizeZ(); z++) {
                    final int index = bodyPart.index(x, y, z);
                    final double dx = x + 0.5D - centerX;
                    final double dy = y + 0.5D - centerY;
                    final double dz = z + 0.5D - centerZ;
                    final double inwardDistance = dx * inwardDirection.stepX
                            + dy * inwardDirection.stepY
                            + dz * inwardDirection.stepZ;

                    // Voxels more than 0.55 behind the impact point along the inward axis stay
                    // outside the crater.
                    if (inwardDistance < -0.55D) {
                        continue;
                    }

                    // Deterministic noise gives a ragged crater instead of a perfect sphere.
                    final double raggedNoise = normalizedHash(bodyPart, x, y, z, craterSalt) * 0.55D;
                    // Weighting x and z by 1.18 and y by 0.92 stretches the crater along y. The
                    // allowed squared radius runs from 0.70 to 1.25 times radius², which is 4.73
                    // to 8.45 for the 2.60 radius of a 16-damage piercing profile.
                    final double warpedSq = dx * dx * 1.18D + dy * dy * 0.92D + dz * dz * 1.18D;
                    final double allowedSq = radiusSq * (0.70D + raggedNoise);
                    if (warpedSq > allowedSq) {
                        continue;
                    }

                    // Shell inside the crater is always removed, and its blood byte is reset with
                    // it.
                    if (shell.get(index)) {
                        shell.clear(index);
                        blood[index] = 0;
                        changed = true;
                    }

                    // Flesh qualifies when hollowThrough is set or its depth is within 0.42 to
                    // 0.50 radii (1.09 to 1.30 for radius 2.60). Its removal chance, bounded by
                    // 0.16 and 0.92, is highest near the centre and near the surface and is tested
                    // against a second hash.
                    final double fleshInwardLimit = radius * (0.42D + raggedNoise * 0.16D);
                    if (flesh.get(index) && (profile.hollowThrough || inwardDistance <= fleshInwardLimit)) {
                        final double radialDistance = Math.sqrt(warpedSq);
                        final double edgeFactor = 1.0D - Math.min(1.0D, radialDistance / Math.max(0.0001D, radius));
                        final double inwardFactor = 1.0D - Math.min(
                                1.0D,
                                Math.max(0.0D, inwardDistance) / Math.max(0.0001D, fleshInwardLimit + 0.10D)
                        );
                        final double fleshRemoval = Mth.m_14008_(
                                0.18D + edgeFactor * 0.58D + inwardFactor * 0.18D + raggedNoise * 0.08D,
                                0.16D,
                                0.92D
                        );
                        if (normalizedHash(bodyPart, x, y, z, craterSalt + 57) <= fleshRemoval) {
                            flesh.clear(index);
                            changed = true;
                        }
                    }

                    // Bone breaks only inside a smaller sphere of skeletonRadiusFraction × radius²
                    // plus up to 0.022 × radius². With piercing's 0.5 and radius 2.60 that is
                    // about 3.38 to 3.53, and depth must be within max(0.38, 0.22 × radius) =
                    // 0.572 unless hollowThrough is set.
                    final double skeletonRadiusSq = radiusSq * (profile.skeletonRadiusFraction + raggedNoise * 0.04D);
                    final double skeletonInwardLimit = Math.max(0.38D, radius * 0.22D);
                    if (profile.breakSkeleton
                            && skeleton.get(index)
                            && warpedSq <= skeletonRadiusSq
                            && (profile.hollowThrough || inwardDistance <= skeletonInwardLimit)) {
                        skeleton.clear(index);
                        changed = true;
                    }

                    // Voxels still solid after carving, up to 0.92 radii deep, may be stained.
                    // Voxels without shell get the larger 0.20 bonus and vivid shades.
                    final boolean solidRemaining = shell.get(index) || flesh.get(index) || skeleton.get(index);
                    if (solidRemaining && inwardDistance <= radius * 0.92D) {
                        final double edgeFactor = 1.0D - Math.min(1.0D, Math.sqrt(warpedSq) / Math.max(0.0001D, radius));
                        final double exposureBonus = shell.get(index) ? 0.04D : 0.20D;
                        final double bloodDensity = Mth.m_14008_(
                                0.34D + edgeFactor * 0.36D + exposureBonus + raggedNoise * 0.10D,
                                0.28D,
                                0.97D
                        );
                        if (normalizedHash(bodyPart, x, y, z, craterSalt + 91) <= bloodDensity) {
                            changed |= setBloodShade(
                                    blood,
                                    index,
                                    bloodShade(bodyPart, x, y, z, craterSalt + 131, !shell.get(index))
                            );
                        }
                    }
                }
            }
        }

        // If the crater changed nothing, the impacted voxel is retried as a shell hit, which only
        // succeeds if that voxel still holds shell.
        if (!changed && impactIndex >= 0) {
            changed |= carveImpactedVoxel(bodyPart, impactIndex, VoxelHitResolver.HitMaterial.SHELL, profile);
        }

        return changed;
    }

    private static int voxelIndex(
            final VoxelBodyPart bodyPart,
            final double voxelX,
            final double voxelY,
            final double voxelZ
    ) {
        final int x = Mth.m_14045_(Mth.m_14107_(voxelX), 0, bodyPart.sizeX() - 1);
        final int y = Mth.m_14045_(Mth.m_14107_(voxelY), 0, bodyPart.sizeY() - 1);
        final int z = Mth.m_14045_(Mth.m_14107_(voxelZ), 0, bodyPart.sizeZ() - 1);
        return bodyPart.index(x, y, z);
    }

    /**
     * Stains solid voxels in a ring around the impact point, filtered by distance, inward depth
     * and deterministic noise.
     */
    private boolean stainBlood(
            final VoxelBodyPart bodyPart,
            final double centerX,
            final double centerY,
            final double centerZ,
            final double bloodRadius,
            final DirectionHint inwardDirection,
            final float damageAmount
    ) {
        final BitSet shell = shell(bodyPart);
        final BitSet flesh = flesh(bodyPart);
        final BitSet skeleton = skeleton(bodyPart);
        final byte[] blood = blood(bodyPart);
        boolean changed = false;
        // Stains a ring whose inner radius is bloodRadius - 0.72 but at least 0.78. For
        // bloodRadius 1.72 that gives inner 1.0 and outer 1.72, so squared bounds of 1.0 and about
        // 2.96, and closer voxels stay clean.
        final double innerRadius = Math.max(0.78D, bloodRadius - 0.72D);
        final double outerRadius = bloodRadius;
        final double innerSq = innerRadius * innerRadius;
        final double outerSq = outerRadius * outerRadius;
        final int poolSalt = impactSalt(centerX, centerY, centerZ);

        for (int x = 0; x < bodyPart.sizeX(); x++) {
            for (int y = 0; y < bodyPart.sizeY(); y++) {
                for (int z = 0; z < bodyPart.sizeZ(); z++) {
                    final int index = bodyPart.index(x, y, z);
                    final boolean shellVoxel = shell.get(index);
                    final boolean fleshVoxel = flesh.get(index);
                    final boolean skeletonVoxel = skeleton.get(index);
                    // Empty voxels are never stained.
                    if (!(shellVoxel || fleshVoxel || skeletonVoxel)) {
                        continue;
                    }

                    final double dx = (x + 0.5D) - centerX;
                    final double dy = (y + 0.5D) - centerY;
                    final double dz = (z + 0.5D) - centerZ;
                    final double distanceSq = dx * dx + dy * dy + dz * dz;
                    if (distanceSq < innerSq || distanceSq > outerSq) {
                        continue;
                    }

                    // Voxels behind the impact point count as depth 0, and those deeper than 1.10
                    // are skipped below.
                    final double inwardDistance = Math.max(
                            0.0D,
                            dx * inwardDirection.stepX
                                    + dy * inwardDirection.stepY
                                    + dz * inwardDirection.stepZ
                    );

                    if (inwardDistance > 1.10D) {
                        continue;
                    }

                    // ringFactor is 1 at the inner edge and 0 at the outer edge. Density starts at
                    // 0.48 for shell or 0.58 otherwise, with bounds 0.30 and 0.96. A shell voxel
                    // on the inner edge at depth 0 reaches 0.88.
                    final double ringFactor = 1.0D - (Math.sqrt(distanceSq) - innerRadius)
                            / Math.max(0.0001D, outerRadius - innerRadius);
                    final double density = Mth.m_14008_(
                            (shellVoxel ? 0.48D : 0.58D)
                                    + ringFactor * 0.40D
                                    - inwardDistance * 0.07D
                                    + (fleshVoxel ? 0.04D : 0.0D)
                                    + (skeletonVoxel ? 0.10D : 0.0D),
                            0.30D,
                            0.96D
                    );

                    // A voxel is stained when its hash falls at or below the density, so a
                    // repeated impact picks the same voxels. Voxels without shell get vivid
                    // shades.
                    if (normalizedHash(bodyPart, x, y, z, poolSalt) <= density) {
                        changed |= setBloodShade(
                                blood,
                                index,
                                bloodShade(bodyPart, x, y, z, poolSalt + 31, !shellVoxel)
                        );
                    }
                }
            }
        }

        return changed;
    }

    /**
     * Reports a change only when the shade differs, so restaining a voxel with its existing shade
     * does not count as damage.
     */
    private static boolean setBloodShade(final byte[] blood, final int index, final byte shade) {
        if (blood[index] == shade) {
            return false;
        }
        blood[index] = shade;
        return true;
    }

    /**
     * Vivid shades are 2, 3 or 4 from a hash modulo 3, and others are 1 to 4 from a hash modulo 4,
     * so the result is never 0. Math.floorMod keeps the variant non-negative for negative hashes.
     */
    private static byte bloodShade(
            final VoxelBodyPart bodyPart,
            final int x,
            final int y,
            final int z,
            final int salt,
            final boolean vivid
    ) {
        final int variant = Math.floorMod(hash(bodyPart, x, y, z, salt), vivid ? 3 : 4);
        return (byte) (vivid ? Math.min(4, 2 + variant) : 1 + variant);
    }

    /**
     * Returns -1 when no set voxel lies within maxDistanceSq and no more than 0.35 behind the
     * centre. Otherwise it picks the lowest distanceSq - depth × bias, so at equal distance the
     * deeper voxel wins, and on exact ties the first one scanned wins.
     */
    private static int findClosestVoxel(
            final BitSet mask,
            final VoxelBodyPart bodyPart,
            final double centerX,
            final double centerY,
            final double centerZ,
            final DirectionHint inwardDirection,
            final double inwardBias,
            final double maxDistanceSq
    ) {
        int bestIndex = -1;
        double bestScore = Double.MAX_VALUE;

        for (int x = 0; x < bodyPart.sizeX(); x++) {
            for (int y = 0; y < bodyPart.sizeY(); y++) {
                for (int z = 0; z < bodyPart.sizeZ(); z++) {
                    final int index = bodyPart.index(x, y, z);
                    if (!mask.get(index)) {
                        continue;
                    }

                    final double dx = x + 0.5D - centerX;
                    final double dy = y + 0.5D - centerY;
                    final double dz = z + 0.5D - centerZ;
                    final double distanceSq = dx * dx + dy * dy + dz * dz;
                    if (distanceSq > maxDistanceSq) {
                        continue;
                    }

                    final double inwardDistance = dx * inwardDirection.stepX
                            + dy * inwardDirection.stepY
                            + dz * inwardDirection.stepZ;

                    if (inwardDistance < -0.35D) {
                        continue;
                    }

                    final double score = distanceSq - inwardDistance * inwardBias;
                    if (score < bestScore) {
                        bestScore = score;
                        bestIndex = index;
                    }
                }
            }
        }

        return bestIndex;
    }

    private static boolean hasBlood(final byte[] blood) {
        for (final byte shade : blood) {
            if (shade != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each coordinate is scaled by 3 and converted by Mth.m_14107_ before mixing, so impact points
     * that convert to the same three integers share a salt and therefore the same noise pattern.
     */
    private static int impactSalt(final double centerX, final double centerY, final double centerZ) {
        final int qx = Mth.m_14107_(centerX * 3.0D);
        final int qy = Mth.m_14107_(centerY * 3.0D);
        final int qz = Mth.m_14107_(centerZ * 3.0D);
        return qx * 7349 + qy * 9151 + qz * 1231;
    }

    /**
     * Splits the index with x fastest, then y, then z: with sizeX 4 and sizeY 4, index 21 becomes
     * (1, 1, 1). It then hashes with salt 0.
     */
    public static double normalizedHashFor(final VoxelBodyPart bodyPart, final int index) {
        final int x = index % bodyPart.sizeX();
        final int y = (index / bodyPart.sizeX()) % bodyPart.sizeY();
        final int z = index / (bodyPart.sizeX() * bodyPart.sizeY());
        return normalizedHash(bodyPart, x, y, z, 0);
    }

    private static double normalizedHash(
            final VoxelBodyPart bodyPart,
            final int x,
            final int y,
            final int z,
            final int salt
    ) {
        // Clearing the sign bit and dividing by 2147483647 maps any hash into 0.0 to 1.0
        // inclusive.
        return (hash(bodyPart, x, y, z, salt) & 0x7fffffff) / 2147483647.0D;
    }

    /**
     * The int arithmetic wraps on overflow, so results can be negative. The shift-xor and multiply
     * steps let a change in one coordinate alter the high and low bits alike.
     */
    private static int hash(
            final VoxelBodyPart bodyPart,
            final int x,
            final int y,
            final int z,
            final int salt
    ) {
        int value = bodyPart.ordinal() * 73244475 + x * 734287 + y * 912271 + z * 438289 + salt;
        value ^= value >>> 16;
        value *= 73244475;
        value ^= value >>> 15;
        return value;
    }

    /**
     * Clears up to limit stained voxels from the lowest index upward and returns how many it
     * cleared.
     */
    private int restoreBlood(final VoxelBodyPart bodyPart, final int limit) {
        if (limit <= 0) {
            return 0;
        }
        final byte[] blood = blood(bodyPart);
        int restored = 0;
        for (int index = 0; index < blood.length && restored < limit; index++) {
            if (blood[index] != 0) {
                blood[index] = 0;
                restored++;
            }
        }
        return restored;
    }

    /**
     * Walks the pristine set bits in ascending order, sets up to limit of those missing from
     * current, and returns that count. Bits in current that are absent from pristine are left as
     * they are.
     */
    private static int restoreMask(final BitSet current, final BitSet pristine, final int limit) {
        if (limit <= 0) {
            return 0;
        }
        int restored = 0;
        for (int index = pristine.nextSetBit(0); index >= 0 && restored < limit; index = pristine.nextSetBit(index + 1)) {
            if (!current.get(index)) {
                current.set(index);
                restored++;
            }
        }
        return restored;
    }

    /**
     * Every hint has one component of 1 or -1 and the others 0, because dominant is reached only
     * with a non-zero step and fromNearestFace builds unit vectors directly.
     */
    private record DirectionHint(double stepX, double stepY, double stepZ) {
        /**
         * Uses the dominant axis of the step vector, or the nearest outer face of the part when
         * the step vector is close to zero.
         */
        static DirectionHint fromImpact(
                final VoxelBodyPart bodyPart,
                final double voxelX,
                final double voxelY,
                final double voxelZ,
                final double stepX,
                final double stepY,
                final double stepZ
        ) {
            final double stepMagnitudeSq = stepX * stepX + stepY * stepY + stepZ * stepZ;
            if (stepMagnitudeSq > 1.0E-6D) {
                return dominant(stepX, stepY, stepZ);
            }
            return fromNearestFace(bodyPart, voxelX, voxelY, voxelZ);
        }

        /**
         * Ties go to X, then Y: a step of (1, 1, 0.5) yields (1, 0, 0).
         */
        private static DirectionHint dominant(final double stepX, final double stepY, final double stepZ) {
            final double absX = Math.abs(stepX);
            final double absY = Math.abs(stepY);
            final double absZ = Math.abs(stepZ);

            if (absX >= absY && absX >= absZ) {
                return new DirectionHint(Math.signum(stepX), 0.0D, 0.0D);
            }
            if (absY >= absZ) {
                return new DirectionHint(0.0D, Math.signum(stepY), 0.0D);
            }
            return new DirectionHint(0.0D, 0.0D, Math.signum(stepZ));
        }

        /**
         * Measures the distance to all six faces and points inward, away from the nearest one.
         * Strict comparisons keep the earlier face on ties, so the low-X face wins first, and
         * voxelX 0.3 with every other face farther gives (1, 0, 0).
         */
        static DirectionHint fromNearestFace(
                final VoxelBodyPart bodyPart,
                final double voxelX,
                final double voxelY,
                final double voxelZ
        ) {
            final double negativeX = voxelX;
            final double positiveX = bodyPart.sizeX() - voxelX;
            final double negativeY = voxelY;
            final double positiveY = bodyPart.sizeY() - voxelY;
            final double negativeZ = voxelZ;
            final double positiveZ = bodyPart.sizeZ() - voxelZ;

            double best = negativeX;
            DirectionHint hint = new DirectionHint(1.0D, 0.0D, 0.0D);

            if (positiveX < best) {
                best = positiveX;
                hint = new DirectionHint(-1.0D, 0.0D, 0.0D);
            }
            if (negativeY < best) {
                best = negativeY;
                hint = new DirectionHint(0.0D, 1.0D, 0.0D);
            }
            if (positiveY < best) {
                best = positiveY;
                hint = new DirectionHint(0.0D, -1.0D, 0.0D);
            }
            if (negativeZ < best) {
                best = negativeZ;
                hint = new DirectionHint(0.0D, 0.0D, 1.0D);
            }
            if (positiveZ < best) {
                hint = new DirectionHint(0.0D, 0.0D, -1.0D);
            }

            return hint;
        }
    }

    /**
     * additionalDepth deepens and widens the flesh search, and bloodRadiusBonus widens the blood
     * ring. shellBlastRadius above 0 enables the crater, hollowThrough lifts its depth limits,
     * breakSkeleton allows bone removal, and skeletonRadiusFraction sizes the bone-breaking
     * sphere.
     */
    public record ImpactProfile(
            float damageAmount,
            double additionalDepth,
            double bloodRadiusBonus,
            double shellBlastRadius,
            boolean hollowThrough,
            boolean breakSkeleton,
            double skeletonRadiusFraction
    ) {
        /**
         * Only read by the crater pass when breakSkeleton is set, which the bullet and blunt
         * profiles never do.
         */
        private static final double DEFAULT_SKELETON_RADIUS_FRACTION = 0.08D;

        /**
         * Negative damage gives zero depth, but damageAmount itself is kept as passed and still
         * feeds the blood radius. 10 damage gives depth 1.4.
         */
        public static ImpactProfile bullet(final float damageAmount) {
            return new ImpactProfile(
                    damageAmount,
                    Math.max(0.0D, damageAmount) * BULLET_DEPTH_SCALE,
                    0.0D,
                    0.0D,
                    false,
                    false,
                    DEFAULT_SKELETON_RADIUS_FRACTION
            );
        }

        public static ImpactProfile piercing(final float damageAmount) {
            final double amount = Math.max(0.0D, damageAmount);
            // 16 damage gives sqrt 4, so radius 1.60 + 1.00 = 2.60 and depth 2.24. Damage of 0 or
            // less still gets radius 1.60, and bone breaks within half of radius² with no depth
            // limit.
            final double radius = 1.60D + Math.sqrt(amount) * 0.25D;
            return new ImpactProfile(
                    damageAmount,
                    amount * BULLET_DEPTH_SCALE,
                    0.60D,
                    radius,
                    true,
                    true,
                    0.50D
            );
        }

        /**
         * Profile without a blast crater or skeleton breaking; depth and blood radius bonus are
         * given directly.
         */
        public static ImpactProfile blunt(
                final float damageAmount,
                final double additionalDepth,
                final double bloodRadiusBonus
        ) {
            // Negative depth is raised to 0, while the blood bonus is used as given and may be
            // negative.
            return new ImpactProfile(
                    damageAmount,
                    Math.max(0.0D, additionalDepth),
                    bloodRadiusBonus,
                    0.0D,
                    false,
                    false,
                    DEFAULT_SKELETON_RADIUS_FRACTION
            );
        }

        /**
         * This four-argument form never breaks bone.
         */
        public static ImpactProfile explosive(
                final float damageAmount,
                final double additionalDepth,
                final double shellBlastRadius,
                final boolean hollowThrough
        ) {
            return explosive(
                    damageAmount,
                    additionalDepth,
                    shellBlastRadius,
                    hollowThrough,
                    false
            );
        }

        public static ImpactProfile explosive(
                final float damageAmount,
                final double additionalDepth,
                final double shellBlastRadius,
                final boolean hollowThrough,
                final boolean breakSkeleton
        ) {
            // The blood bonus is fixed at 0.48, and negative depth or radius becomes 0; a radius
            // of 0 turns the crater off.
            return new ImpactProfile(
                    damageAmount,
                    Math.max(0.0D, additionalDepth),
                    0.48D,
                    Math.max(0.0D, shellBlastRadius),
                    hollowThrough,
                    breakSkeleton,
                    DEFAULT_SKELETON_RADIUS_FRACTION
            );
        }
    }
}
