/*
 * Keeps named point and spot lights with nanoTime deadlines; an id that is already present is
 * replaced. Each frame, pass() drops expired lights, culls and ranks the rest, and packs up to
 * MAX_LIGHTS into view-space arrays. It builds the cluster grid from their bounding spheres and
 * returns a PostPass whose callback uploads three float textures and binds them with LightInfo.
 * The callback reads the shared static DATA and GRID when it runs, so it reflects whatever the
 * latest pass() call wrote.
 */
package com.alvevo.authcore.client.fx;

import com.alvevo.authcore.toolkit.LightClusters;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;

/** Named, timed point and spot lights, uploaded each frame as textures for the
 *  "dynamic_lights" post pass together with a clustered light grid. */
public final class DynamicLights {

    /** Maximum number of lights uploaded per frame. */
    public static final int MAX_LIGHTS = 256;

    /**
     * r, g and b already include intensity. dir is null for a point light. until is a
     * System.nanoTime deadline.
     */
    private record Light(Vec3 pos, float r, float g, float b, float range, Vec3 dir,
                         float cosOuter, float cosInner, long until) {
        boolean spot() { return dir != null; }
    }

    private static final Map<String, Light> LIGHTS = new HashMap<>();
    private static final LightClusters GRID = new LightClusters();
    /**
     * Each light takes 16 floats: view-space center and range, color, a spot flag, view-space
     * direction, the outer and inner cosines, and three zeros of padding. The array is uploaded as
     * a texture 4 RGBA texels wide, one row per light.
     */
    private static final float[] DATA = new float[MAX_LIGHTS * 16];
    // view-space spheres (x,y,z,radius), packed contiguously, for the cluster build
    private static final float[] VIEW_SPHERES = new float[MAX_LIGHTS * 4];
    private static final float[] PROJECTION = new float[16];
    /**
     * GL names of the data, grid and index textures. A value of 0 means not yet created; data()
     * creates each one on first use.
     */
    private static final int[] TEXTURES = new int[3];
    /** Scratch vector for the view transforms in pass(). */
    private static final Vector3f TMP = new Vector3f();

    /**
     * Sent as LightInfo's z. darkestLight and albedoMax have no setters here and are sent as its x
     * and y.
     */
    private static float strength = 1f;
    private static float darkestLight = 0.06f;
    private static float albedoMax = 0.85f;

    private DynamicLights() {}

    /** A point light at a world position, expiring after the given seconds. */
    public static void add(String id, Vec3 pos, int rgb, float intensity, float range, float seconds) {
        // Each channel maps 0–255 to 0–1 and is then scaled. For example, 0xFF8000 at intensity 2
        // gives r 2, g about 1.004 and b 0.
        put(id, new Light(pos, channel(rgb, 16) * intensity, channel(rgb, 8) * intensity,
            channel(rgb, 0) * intensity, range, null, 0, 0, until(seconds)));
    }

    /** A cone light with inner and outer angles in degrees, expiring after the given seconds. */
    public static void spot(String id, Vec3 pos, Vec3 direction, float innerDeg,
                             float outerDeg, int rgb, float intensity, float range,
                             float seconds) {
        Vec3 d = direction.normalize();
        // A narrower inner angle gives the larger cosine: 20° and 30° give cosInner 0.940 and
        // cosOuter 0.866.
        put(id, new Light(pos, channel(rgb, 16) * intensity, channel(rgb, 8) * intensity,
            channel(rgb, 0) * intensity, range, d, (float) Math.cos(Math.toRadians(outerDeg)),
            (float) Math.cos(Math.toRadians(innerDeg)), until(seconds)));
    }

    public static void remove(String id) { LIGHTS.remove(id); }

    public static void clear() { LIGHTS.clear(); }

    /**
     * A negative strength becomes 0.
     */
    public static void setStrength(float value) { strength = Math.max(0, value); }

    /** Drops expired lights; true while any remain. */
    static boolean active() {
        if (LIGHTS.isEmpty()) return false;
        long now = System.nanoTime();
        LIGHTS.values().removeIf(light -> now > light.until);
        return !LIGHTS.isEmpty();
    }

    /** Culls lights behind the camera or out of reach, keeps the MAX_LIGHTS most important by
     *  estimated brightness at the camera and builds the post pass, or null if none remain. */
    static PostPass pass(Matrix4f view, Matrix4f projection, Vec3 camera) {
        if (!active()) return null;
        List<Light> kept = new ArrayList<>(LIGHTS.size());
        Map<Light, Float> importance = new HashMap<>();
        for (Light light : LIGHTS.values()) {
            Vector3f center = view.transformPosition(TMP.set(
                (float) (light.pos.x - camera.x), (float) (light.pos.y - camera.y),
                (float) (light.pos.z - camera.z)), TMP);
            float dist = center.length();
            // -center.z is the depth in front of the camera. A sphere lying wholly behind it is
            // dropped; for example, z = 5 with range 4 gives -1.
            if (-center.z + light.range <= 0) continue;
            if (dist - light.range > 768) continue;
            float luma = 0.2126f * light.r + 0.7152f * light.g + 0.0722f * light.b;
            // Importance is luma × range² / (dist² + 1), and the +1 avoids dividing by zero at the
            // camera. Luma 1, range 8 and dist 3 give 64 / 10 = 6.4.
            importance.put(light, (luma * light.range * light.range) / (dist * dist + 1f));
            kept.add(light);
        }
        if (kept.isEmpty()) return null;
        // Sorting in descending order means the first MAX_LIGHTS entries are the brightest.
        kept.sort(Comparator.comparing((Light l) -> importance.get(l)).reversed());
        int count = Math.min(kept.size(), MAX_LIGHTS);
        // JOML writes the matrix column-major into PROJECTION for the cluster build.
        projection.get(PROJECTION);
        // Pack 16 floats per light in view space, plus the view-space spheres for LightClusters.
        for (int i = 0; i < count; i++) {
            Light light = kept.get(i);
            // The center is recomputed because TMP was overwritten in the culling loop.
            Vector3f center = view.transformPosition(TMP.set(
                (float) (light.pos.x - camera.x), (float) (light.pos.y - camera.y),
                (float) (light.pos.z - camera.z)), TMP);
            VIEW_SPHERES[i * 4] = center.x;
            VIEW_SPHERES[i * 4 + 1] = center.y;
            VIEW_SPHERES[i * 4 + 2] = center.z;
            VIEW_SPHERES[i * 4 + 3] = light.range;
            int base = i * 16;
            DATA[base] = center.x;
            DATA[base + 1] = center.y;
            DATA[base + 2] = center.z;
            DATA[base + 3] = light.range;
            DATA[base + 4] = light.r;
            DATA[base + 5] = light.g;
            DATA[base + 6] = light.b;
            DATA[base + 7] = light.spot() ? 1f : 0f;
            if (light.spot()) {
                // transformDirection applies only rotation, so the spot axis is carried into view
                // space without the camera translation.
                Vector3f toLight = view.transformDirection(TMP.set(
                    (float) light.dir.x, (float) light.dir.y, (float) light.dir.z), TMP);
                DATA[base + 8] = toLight.x;
                DATA[base + 9] = toLight.y;
                DATA[base + 10] = toLight.z;
                DATA[base + 11] = light.cosOuter;
                DATA[base + 12] = light.cosInner;
            } else {
                DATA[base + 8] = DATA[base + 9] = DATA[base + 10] = 0f;
                DATA[base + 11] = DATA[base + 12] = 0f;
            }
            DATA[base + 13] = DATA[base + 14] = DATA[base + 15] = 0f;
        }

        // Fills GRID's offsets, counts, indices and total, which upload() reads later.
        GRID.build(VIEW_SPHERES, count, PROJECTION);

        // count is captured here, while DATA and GRID are read only when the callback runs.
        return new PostPass("dynamic_lights", uniforms -> {
            upload(count);
            uniforms.glTexture("LightData", TEXTURES[0]);
            uniforms.glTexture("LightGrid", TEXTURES[1]);
            uniforms.glTexture("LightIndex", TEXTURES[2]);
            uniforms.f4("LightInfo", darkestLight, albedoMax, strength, count);
        });
    }

    private static void upload(int count) {
        // Each cell gets two floats, its start in the index list and its light count, laid out as
        // a GX·SLICES by GY RG texture.
        float[] grid = new float[LightClusters.CELLS * 2];
        for (int c = 0; c < LightClusters.CELLS; c++) {
            grid[c * 2] = GRID.offsets[c];
            grid[c * 2 + 1] = GRID.counts[c];
        }
        // The row count rounds up and is at least 1, so the texture is never zero-high. A total of
        // INDEX_WIDTH + 1 needs 2 rows; the unused tail stays 0.
        int indexHeight = Math.max(1, (GRID.total + LightClusters.INDEX_WIDTH - 1) / LightClusters.INDEX_WIDTH);
        float[] indices = new float[indexHeight * LightClusters.INDEX_WIDTH];
        for (int i = 0; i < GRID.total; i++) indices[i] = GRID.indices[i];

        // Tightly packed float rows.
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
        // Resets the row stride and skips, so each array is read from its start as tightly packed
        // rows.
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);

        // Uploads go through unit 15 and unit 0 is then reactivated, which leaves unit 0's binding
        // untouched.
        GL13.glActiveTexture(GL13.GL_TEXTURE15);
        // count is at least 1 here, because pass() returned early when no light was kept.
        data(0, 4, count, GL30.GL_RGBA32F, GL11.GL_RGBA, DATA);
        data(1, LightClusters.GX * LightClusters.SLICES, LightClusters.GY, GL30.GL_RG32F, GL30.GL_RG, grid);
        data(2, LightClusters.INDEX_WIDTH, indexHeight, GL30.GL_R32F, GL11.GL_RED, indices);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
    }

    /**
     * Reallocates the whole image on each call. Nearest filtering and edge clamping stop texel
     * reads from blending floats of neighbouring lights or cells.
     */
    private static void data(int slot, int width, int height, int internal, int format, float[] values) {
        if (TEXTURES[slot] == 0) TEXTURES[slot] = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, TEXTURES[slot]);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
            GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
            GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
            GL11.GL_TEXTURE_WRAP_S, GL13.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
            GL11.GL_TEXTURE_WRAP_T, GL13.GL_CLAMP_TO_EDGE);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internal,
            width, height, 0, format, GL11.GL_FLOAT, values);
    }

    private static float channel(int rgb, int shift) { return ((rgb >> shift) & 0xff) / 255f; }

    /**
     * Seconds are converted to nanoseconds, so 1.5 gives a deadline 1,500,000,000 ns from now.
     */
    private static long until(float seconds) { return System.nanoTime() + (long) (seconds * 1_000_000_000L); }

    private static void put(String id, Light light) { LIGHTS.put(id, light); }
}
