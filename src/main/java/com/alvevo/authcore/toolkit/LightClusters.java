package com.alvevo.authcore.toolkit;

import java.util.Arrays;

/**
 * The clustered light culling: a frustum binned into tiles and exponential depth slices, and a compact index of the lights that reach
 * each cell, so a surface shades against its own handful of lights instead of the whole frame's.
 *
 * <p>The pass projects each sphere to its screen rect and depth slices (a light behind the eye is no light), then counts and fills a
 * compact index keyed by cell. The index grows on demand and never shrinks.
 */
public final class LightClusters {

  /** Tiles across the view. */
  public static final int GX = 24;

  /** Tiles down the view. */
  public static final int GY = 14;

  /** Depth slices along the eye ray. */
  public static final int SLICES = 16;

  /** The eye depth of the near slice; closer lights fold into it. */
  public static final float NEAR = 0.5F;

  /** The eye depth of the far slice. */
  public static final float FAR = 768.0F;

  /** depth / NEAR to the slice, over ln(FAR / NEAR): the exponential slicing. */
  public static final float SLICE_SCALE = (float) (SLICES / Math.log(FAR / NEAR));

  public static final int CELLS = GX * GY * SLICES;

  /** The initial index capacity and the step it grows by (rounded up to a multiple); never shrunk. */
  public static final int INDEX_WIDTH = 4096;

  public final int[] offsets = new int[CELLS];

  public final int[] counts = new int[CELLS];

  /** The global light index grouped by cell; reused, grown on demand, and never shrunk. */
  public int[] indices = new int[INDEX_WIDTH];

  /** The indices written by the last build. */
  public int total;

  public static int cell(int tx, int ty, int slice) {
    // tx varies fastest, then slice, then ty, for CELLS = 5376 slots.
    return ty * (GX * SLICES) + slice * GX + tx;
  }

  public static int slice(float depth) {
    if (depth <= NEAR) {
      return 0;
    }

    // SLICE_SCALE is about 16 / 7.34 = 2.18, so depth 1 falls in slice 1, and depth 768 would be
    // 16 and clamps to 15.
    return Math.min(SLICES - 1, (int) Math.floor(Math.log(depth / NEAR) * SLICE_SCALE));
  }

  /** Windowed inverse-square falloff, zero at and beyond {@code range}. */
  public static float attenuation(float distSq, float range) {
    float r2 = range * range;
    if (distSq >= r2) {
      return 0.0F;
    }

    // The window is 1 at the light and falls to 0 at range. The +1 keeps the falloff finite at
    // zero distance.
    float window = Math.max(0.0F, Math.min(1.0F, 1.0F - distSq * distSq / (r2 * r2)));
    return window * window / (distSq + 1.0F);
  }

  /** Bin the first {@code lightCount} lights (xyzr, eye-space z negative ahead) of {@code lights} through {@code projection}. */
  public void build(float[] lights, int lightCount, float[] projection) {
    // Each light uses six ints: tx0, tx1, ty0, ty1, first slice, last slice. tx0 > tx1 marks a
    // culled light.
    int[] rects = new int[lightCount * 6];
    for (int i = 0; i < lightCount; i++) {
      rect(lights, i, projection, rects);
    }

    Arrays.fill(this.counts, 0);
    // Pass 0 counts lights per cell, and the prefix sum turns those counts into offsets. Pass 1
    // then writes, using counts as per-cell cursors, so both passes must walk the same cells.
    for (int pass = 0; pass < 2; pass++) {
      for (int i = 0; i < lightCount; i++) {
        if (rects[i * 6] > rects[i * 6 + 1]) continue;

        for (int ty = rects[i * 6 + 2]; ty <= rects[i * 6 + 3]; ty++)
          for (int s = rects[i * 6 + 4]; s <= rects[i * 6 + 5]; s++)
            for (int tx = rects[i * 6]; tx <= rects[i * 6 + 1]; tx++) {
              int c = cell(tx, ty, s);
              if (pass == 1) this.indices[this.offsets[c] + this.counts[c]] = i;
              this.counts[c]++;
            }
      }
      if (pass == 0) {
        int sum = 0;
        for (int c = 0; c < CELLS; c++) {
          this.offsets[c] = sum;
          sum += this.counts[c];
        }

        this.total = sum;
        // The index grows in whole steps, so 5000 entries gives 8192. Old contents are not kept,
        // because pass 1 rewrites every slot it uses.
        if (this.indices.length < sum) this.indices = new int[(sum + INDEX_WIDTH - 1) / INDEX_WIDTH * INDEX_WIDTH];
        Arrays.fill(this.counts, 0);
      }
    }
  }

  private static void rect(float[] lights, int i, float[] p, int[] rects) {
    float x = lights[i * 4];
    float y = lights[i * 4 + 1];
    float z = lights[i * 4 + 2];
    float r = lights[i * 4 + 3];

    float nearDepth = -z - r;
    float farDepth = -z + r;
    int o = i * 6;
    // A sphere wholly behind the eye is culled with tx0 > tx1.
    if (farDepth <= 0.0F) {
      rects[o] = 1;
      rects[o + 1] = 0;
      return;
    }

    int tx0 = 0, tx1 = GX - 1, ty0 = 0, ty1 = GY - 1;
    // A sphere that reaches near the eye keeps the whole screen rather than risk a bad projection.
    if (nearDepth > 0.1F) {
      float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
      boolean bounded = true;
      for (int c = 0; c < 8; c++) {
        float cx = x + ((c & 1) == 0 ? -r : r);
        float cy = y + ((c & 2) == 0 ? -r : r);
        float cz = z + ((c & 4) == 0 ? -r : r);
        // p is read column-major: p[3], p[7], p[11] and p[15] form the w row.
        float w = p[3] * cx + p[7] * cy + p[11] * cz + p[15];
        if (w <= 0.001F) {
          bounded = false;
          break;
        }

        // The mapping takes clip x and y from -1..1 to 0..1, then to tile units.
        float sx = (p[0] * cx + p[4] * cy + p[8] * cz + p[12]) / w * 0.5F + 0.5F;
        float sy = (p[1] * cx + p[5] * cy + p[9] * cz + p[13]) / w * 0.5F + 0.5F;
        minX = Math.min(minX, sx * GX);
        maxX = Math.max(maxX, sx * GX);
        minY = Math.min(minY, sy * GY);
        maxY = Math.max(maxY, sy * GY);
      }
      if (bounded) {
        if (maxX < 0.0F || maxY < 0.0F || minX >= GX || minY >= GY) {
          rects[o] = 1;
          rects[o + 1] = 0;
          return;
        }

        tx0 = Math.max(0, (int) Math.floor(minX));
        tx1 = Math.min(GX - 1, (int) Math.floor(maxX));
        ty0 = Math.max(0, (int) Math.floor(minY));
        ty1 = Math.min(GY - 1, (int) Math.floor(maxY));
      }
    }

    rects[o] = tx0;
    rects[o + 1] = tx1;
    rects[o + 2] = ty0;
    rects[o + 3] = ty1;
    // Near depth is clamped to NEAR, so a light crossing the near plane starts at slice 0.
    rects[o + 4] = slice(Math.max(nearDepth, NEAR));
    rects[o + 5] = slice(farDepth);
  }

}
