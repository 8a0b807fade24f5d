package com.alvevo.authcore.sonar;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

/**
 * The thing you heard, stencilled on the dark.
 *
 * The entity's own model is rendered into a capturing consumer; points are scattered over
 * each caught quad and coloured from the entity's skin.
 */
public final class SonarSilhouette {

    /** Points scattered per unit of face area. */
    private static final float DENSITY = 90f;
    /** Most points one cloud may hold. */
    private static final int MOST = 2500;

    /** One heard shape's points (x, y, z, brightness) in world space, and the colour of each. */
    public record Cloud(float[] points, int[] colours) {}

    /** Colour used when the skin cannot be read. */
    private static final int NO_SKIN = 0x5CEBFF;

    /** Null when the entity could not be captured or left no visible point. */
    public static Cloud of(Entity entity) {
        try {
            return capture(entity);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private SonarSilhouette() {}

    private static Cloud capture(Entity entity) {
        Minecraft mc = Minecraft.getInstance();
        EntityRenderer<Entity> renderer =
                (EntityRenderer<Entity>) mc.getEntityRenderDispatcher().getRenderer(entity);

        Catcher catcher = new Catcher();
        Catcher ignored = new Catcher();

        // Text render types, such as name tags, go to a catcher nobody reads. The type's name leads
        // its text ("RenderType[text...:"); the texture paths in its state don't count.
        MultiBufferSource buffers = type -> type.toString().startsWith("RenderType[text") ? ignored : catcher;
        // A fresh pose stack leaves the vertices relative to the entity's origin, so sample() adds
        // the entity's position. The light value is full light.
        renderer.render(entity, entity.getYRot(), 1f, new PoseStack(), buffers, 0xF000F0);

        NativeImage skin = skin(mc, renderer.getTextureLocation(entity));
        return sample(catcher.quads, skin, entity);
    }

    private static Cloud sample(List<float[]> quads, NativeImage skin, Entity mob) {
        // Seeded by entity id, so the same model gives the same scatter each time it is heard.
        RandomSource random = RandomSource.create(mob.getId());

        List<Float> points = new ArrayList<>();
        List<Integer> colours = new ArrayList<>();
        double ox = mob.getX(), oy = mob.getY(), oz = mob.getZ();

        for (float[] q : quads) {
            // The panel's area, from the cross product of two of its edges.
            float ax = q[5] - q[0],  ay = q[6] - q[1],  az = q[7] - q[2];
            float bx = q[15] - q[0], by = q[16] - q[1], bz = q[17] - q[2];
            float cx = ay * bz - az * by, cy = az * bx - ax * bz, cz = ax * by - ay * bx;
            double area = Math.sqrt(cx * cx + cy * cy + cz * cz);

            // For example, a 0.5 by 0.25 face has area 0.125, and ceil(0.125 × 90) gives 12
            // points.
            int many = (int) Math.ceil(area * DENSITY);
            // The cap counts kept points across all quads. Once it is reached, later quads get
            // none, and skipped transparent points don't count towards it.
            for (int n = 0; n < many && colours.size() < MOST; n++) {
                float s = random.nextFloat(), t = random.nextFloat();
                float[] at = bilinear(q, s, t);

                // The skin reads as ABGR; mostly transparent pixels are skipped.
                int colour = NO_SKIN;
                if (skin != null) {
                    // floorMod wraps uv outside 0 to 1 back into the image: u 1.02 on a 64-wide
                    // skin gives 65, which wraps to 1.
                    int px = Math.floorMod((int) (at[3] * skin.getWidth()), skin.getWidth());
                    int py = Math.floorMod((int) (at[4] * skin.getHeight()), skin.getHeight());
                    int abgr = skin.getPixelRGBA(px, py);
                    // A skipped pixel still uses up one attempt, so mostly transparent faces end
                    // up with fewer points.
                    if ((abgr >>> 24) < 128) continue;
                    // Red is the low byte and blue sits at bit 16. For example, 0xFF3366CC repacks
                    // as 0xCC6633.
                    int r = abgr & 0xFF, g = (abgr >> 8) & 0xFF, b = (abgr >> 16) & 0xFF;
                    colour = (r << 16) | (g << 8) | b;
                }

                points.add((float) (ox + at[0]));
                points.add((float) (oy + at[1]));
                points.add((float) (oz + at[2]));
                points.add(1f); // full brightness
                colours.add(colour);
            }
        }
        // No kept point at all, which of() reports as null.
        if (colours.isEmpty()) return null;

        float[] flat = new float[points.size()];
        for (int i = 0; i < flat.length; i++) flat[i] = points.get(i);
        int[] tint = new int[colours.size()];
        for (int i = 0; i < tint.length; i++) tint[i] = colours.get(i);
        return new Cloud(flat, tint);
    }

    /** Interpolate position AND uv both, or the texture swims in rectangles. */
    private static float[] bilinear(float[] q, float s, float t) {
        float[] out = new float[5];
        for (int k = 0; k < 5; k++) {
            // bottom runs from corner 0 to corner 1, top from corner 3 to corner 2, and t blends
            // between them. s = t = 0 gives corner 0; s = t = 1 gives corner 2.
            float bottom = q[k] + (q[5 + k] - q[k]) * s;
            float top = q[15 + k] + (q[10 + k] - q[15 + k]) * s;
            out[k] = bottom + (top - bottom) * t;
        }
        return out;
    }

    // ---- 皮肤 — skins ---------------------------------------------------------------------

    private static final Map<ResourceLocation, NativeImage> SKINS = new HashMap<>();

    private static NativeImage skin(Minecraft mc, ResourceLocation where) {
        if (where == null) return null;
        // Failed reads are cached as null too, so containsKey is needed to tell them from unseen
        // textures, and they are never retried. Entries are never removed.
        if (SKINS.containsKey(where)) return SKINS.get(where);

        NativeImage image = null;
        try {
            Optional<Resource> resource = mc.getResourceManager().getResource(where);
            if (resource.isPresent()) {
                try (InputStream in = resource.get().open()) {
                    image = NativeImage.read(in);
                }
            } else {
                // Textures not backed by a resource live only in the texture manager.
                AbstractTexture texture = mc.getTextureManager().getTexture(where, null);
                if (texture instanceof DynamicTexture dynamic) image = dynamic.getPixels();
            }
        } catch (Exception unreadable) {
            image = null;
        }

        SKINS.put(where, image);
        return image;
    }

    // ---- the consumer --------------------------------------------------------------------

    /** Catches quads, and lets nothing out the other side. */
    private static final class Catcher implements VertexConsumer {

        /**
         * A corner is committed only on setNormal, taking the last position and uv given. Vertices
         * with no setNormal call are never recorded.
         */
        final List<float[]> quads = new ArrayList<>();
        private float[] quad = new float[5 * 4];
        private int corner;

        private float x, y, z, u, v;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            this.u = u;
            this.v = v;
            return this;
        }

        @Override
        public VertexConsumer setNormal(float nx, float ny, float nz) {
            int at = corner * 5;
            quad[at] = x;
            quad[at + 1] = y;
            quad[at + 2] = z;
            quad[at + 3] = u;
            quad[at + 4] = v;
            if (++corner == 4) {
                quads.add(quad);
                // A fresh array each time, because the finished one is now held in quads.
                quad = new float[5 * 4];
                corner = 0;
            }
            return this;
        }

        /**
         * Colour and lightmap are not needed for sampling, so they are ignored.
         */
        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) { return this; }

        @Override
        public VertexConsumer setUv1(int u, int v) { return this; }

        @Override
        public VertexConsumer setUv2(int u, int v) { return this; }
    }
}
