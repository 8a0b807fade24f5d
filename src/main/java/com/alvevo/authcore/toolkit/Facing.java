package com.alvevo.authcore.toolkit;

/**
 * <b>Orient quads to the viewer</b>: billboards built on the camera's right and up axes, and
 * ribbons along a segment, turned to face the camera position.
 */
public final class Facing {

    private final float rx, ry, rz, ux, uy, uz;   // billboard basis: camera right and up
    private final float camX, camY, camZ;         // camera position, used to turn ribbons

    public Facing(float rx, float ry, float rz, float ux, float uy, float uz,
                  float camX, float camY, float camZ) {
        this.rx = rx; this.ry = ry; this.rz = rz;
        this.ux = ux; this.uy = uy; this.uz = uz;
        this.camX = camX; this.camY = camY; this.camZ = camZ;
    }

    // ============================ billboard ============================

    /**
     * Camera-facing quad at {@code (cx,cy,cz)} with half-extents {@code sx} and {@code sy},
     * rotated by {@code spin} radians within the view plane, UVs {@code (0,0)..(1,1)}.
     *
     * @param shade per-vertex value passed to every vertex
     */
    public void billboard(float cx, float cy, float cz, float sx, float sy,
                          float spin, Shapes.Quads.Sink out, float shade) {
        // Spin rotates the right/up pair within the view plane. At spin 0 they are unchanged, and
        // at π/2 the side axis lies along camera up.
        float cosSpin = (float) Math.cos(spin);
        float sinSpin = (float) Math.sin(spin);
        // The sizes are half-extents, so the quad spans 2*sx by 2*sy.
        float spx = (rx * cosSpin + ux * sinSpin) * sx;
        float spy = (ry * cosSpin + uy * sinSpin) * sx;
        float spz = (rz * cosSpin + uz * sinSpin) * sx;
        float upx = (-rx * sinSpin + ux * cosSpin) * sy;
        float upy = (-ry * sinSpin + uy * cosSpin) * sy;
        float upz = (-rz * sinSpin + uz * cosSpin) * sy;
        // Corners go bottom-left, bottom-right, top-right, top-left. v is 1 at the bottom edge.
        out.vertex(cx - spx - upx, cy - spy - upy, cz - spz - upz, 0f, 1f, shade);
        out.vertex(cx + spx - upx, cy + spy - upy, cz + spz - upz, 1f, 1f, shade);
        out.vertex(cx + spx + upx, cy + spy + upy, cz + spz + upz, 1f, 0f, shade);
        out.vertex(cx - spx + upx, cy - spy + upy, cz - spz + upz, 0f, 0f, shade);
    }

    // ============================ ribbon ============================

    /**
     * A one-segment ribbon from {@code (x0,y0,z0)} to {@code (x1,y1,z1)}, {@code w0→w1} wide,
     * its side axis perpendicular to the segment and to the direction to the camera. Falls
     * back to the camera up axis when the segment points at the camera.
     *
     * @param shade0 per-vertex value at the start
     * @param shade1 per-vertex value at the end
     */
    public void ribbon(float x0, float y0, float z0, float x1, float y1, float z1,
                       float w0, float w1, float shade0, float shade1,
                       Shapes.Quads.Sink out) {
        float dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        float mx = 0.5f * (x0 + x1) - camX, my = 0.5f * (y0 + y1) - camY, mz = 0.5f * (z0 + z1) - camZ;
        // The side axis is the cross product of the segment and the camera-to-midpoint vector, so
        // it is perpendicular to both and the ribbon's face turns toward the camera.
        float sx = dy * mz - dz * my, sy = dz * mx - dx * mz, sz = dx * my - dy * mx;
        float len = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
        // A segment pointing at the camera, or one of zero length, gives no usable side. The
        // camera up axis is then used as given, without normalising it.
        if (len < 1e-5f) { sx = ux; sy = uy; sz = uz; len = 1f; }
        sx /= len; sy /= len; sz /= len;
        // w0 and w1 are full widths, split evenly on both sides of the line.
        float half0 = w0 * 0.5f, half1 = w1 * 0.5f;
        out.vertex(x0 - sx * half0, y0 - sy * half0, z0 - sz * half0, 0f, 0f, shade0);
        out.vertex(x0 + sx * half0, y0 + sy * half0, z0 + sz * half0, 1f, 0f, shade0);
        out.vertex(x1 + sx * half1, y1 + sy * half1, z1 + sz * half1, 1f, 1f, shade1);
        out.vertex(x1 - sx * half1, y1 - sy * half1, z1 - sz * half1, 0f, 1f, shade1);
    }

    /**
     * A trail of {@code xyz.length/3} points joined by {@link #ribbon} segments, widths
     * tapering {@code w0→w1}, shades running {@code shadeStart→shadeEnd} along its length.
     *
     * @param xyz flat {@code x,y,z} triples
     */
    public void trail(float[] xyz, float w0, float w1, float shadeStart, float shadeEnd,
                      Shapes.Quads.Sink out) {
        // Leftover values that don't make a full triple are ignored. With fewer than two points
        // nothing is drawn, and the n - 1 division is never reached.
        int n = xyz.length / 3;
        for (int i = 0; i + 1 < n; i++) {
            // Neighbouring segments compute the same width and shade at their shared point, so the
            // trail has no steps. With 5 points, the second segment runs t 0.25..0.5.
            float t0 = i / (float) (n - 1), t1 = (i + 1) / (float) (n - 1);
            ribbon(xyz[i * 3], xyz[i * 3 + 1], xyz[i * 3 + 2],
                   xyz[i * 3 + 3], xyz[i * 3 + 4], xyz[i * 3 + 5],
                   w0 + (w1 - w0) * t0, w0 + (w1 - w0) * t1,
                   shadeStart + (shadeEnd - shadeStart) * t0, shadeStart + (shadeEnd - shadeStart) * t1, out);
        }
    }
}
