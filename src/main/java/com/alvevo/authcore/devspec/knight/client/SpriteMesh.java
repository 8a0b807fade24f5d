/*
 * Turns one sprite frame into a cached list of textured quads forming a slab extruded from the
 * frame's silhouette. build() reads the texture and computes each solid pixel's breadth-first step
 * count from a transparent pixel or the image border. It then emits front and back faces at half
 * that depth, capped by maxDepth, plus side walls where a neighbour is thinner. draw() streams the
 * quads through FastTris with a tint, alpha and light, in the pose's sprite-pixel units.
 */
package com.alvevo.authcore.devspec.knight.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.alvevo.authcore.client.FastTris;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * Builds a single sprite frame into a mesh: the silhouette of the frame
 * texture, extruded in depth. Depth per pixel is the pixel's distance to the
 * nearest transparent pixel or image edge (orthogonal BFS), capped by maxDepth.
 */
final class SpriteMesh {
    private SpriteMesh() { }

    record Mesh(ResourceLocation tex, List<float[]> quads) { }

    private static final Map<String, Mesh> CACHE = new HashMap<>();

    /**
     * Keyed by sprite, frame and depth cap, so each combination is read and built once; an empty
     * mesh from a failed load is cached too and is not retried.
     */
    static Mesh get(String sprite, int frame, int maxDepth) {
        return CACHE.computeIfAbsent(sprite + "#" + frame + "#" + maxDepth,
                k -> build(sprite, frame, maxDepth));
    }

    private static Mesh build(String sprite, int frame, int maxDepth) {
        RkSprites.Info info = RkSprites.info(sprite);
        ResourceLocation tex = RkSprites.tex(sprite, frame);
        List<float[]> quads = new ArrayList<>();
        // Missing info or texture yields no quads; a null tex stays in the mesh, and RkWorldView
        // checks for it to skip the frame.
        if (info == null || tex == null) return new Mesh(tex, quads);

        int w, h;
        int[] depth;
        try (InputStream in = Minecraft.getInstance().getResourceManager()
                .getResourceOrThrow(tex).open();
             NativeImage img = NativeImage.read(in)) {
            w = img.getWidth(); h = img.getHeight();
            depth = new int[w * h];
            // BFS distance inwards from every solid pixel that touches a transparent pixel or the image edge
            ArrayDeque<int[]> queue = new ArrayDeque<>();
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                // A pixel counts as solid when its top byte, the alpha, exceeds 16, so nearly
                // transparent fringe pixels stay open.
                boolean solid = img.getPixelRGBA(x, y) >>> 24 > 16;
                depth[y * w + x] = solid ? Integer.MAX_VALUE : 0;
            }
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                if (depth[y * w + x] == 0) continue;
                // Seeds are solid pixels on the image border or 4-adjacent to a clear pixel; they
                // get depth 1 and start the breadth-first pass.
                if (x == 0 || y == 0 || x == w - 1 || y == h - 1
                        || clear(depth, w, h, x - 1, y) || clear(depth, w, h, x + 1, y)
                        || clear(depth, w, h, x, y - 1) || clear(depth, w, h, x, y + 1)) {
                    depth[y * w + x] = 1;
                    queue.add(new int[]{x, y});
                }
            }
            int[][] nb = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
            while (!queue.isEmpty()) {
                int[] p = queue.poll();
                int d = depth[p[1] * w + p[0]];
                for (int[] n : nb) {
                    int x = p[0] + n[0], y = p[1] + n[1];
                    if (x < 0 || y < 0 || x >= w || y >= h) continue;
                    // Transparent pixels hold 0 and are never lowered, so the spread stays inside
                    // solid areas; a 5-pixel-wide bar ends with depths 1, 2, 3, 2, 1.
                    if (depth[y * w + x] > d + 1) { depth[y * w + x] = d + 1; queue.add(new int[]{x, y}); }
                }
            }
        } catch (Exception e) {
            return new Mesh(tex, quads);
        }

        float ox = info.ox(), oy = info.oy();
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            int d = Math.min(maxDepth, depth[y * w + x]);
            if (d <= 0) continue;
            float u0 = (float) x / w, u1 = (float) (x + 1) / w;
            float v0 = (float) y / h, v1 = (float) (y + 1) / h;
            // Positions are relative to the sprite origin (ox, oy), with y flipped because image
            // rows grow downward.
            float x0 = x - ox, x1 = x + 1 - ox, y0 = oy - y, y1 = oy - y - 1;
            // Half-thickness is half the capped depth, so the slab is d pixels thick; with
            // maxDepth 2, the bar's middle pixel gets d 2 and z 1, spanning -1 to 1.
            float z = d * 0.5f;
            // Each quad holds four vertices of x, y, z, u, v followed by one normal, 23 floats in
            // all.
            quads.add(new float[]{x0, y1, z, u0, v1, x1, y1, z, u1, v1, x1, y0, z, u1, v0,
                    x0, y0, z, u0, v0, 0, 0, 1});   // front
            quads.add(new float[]{x0, y0, -z, u0, v0, x1, y0, -z, u1, v0, x1, y1, -z, u1, v1,
                    x0, y1, -z, u0, v1, 0, 0, -1}); // back
            // side walls wherever the depth drops to the next neighbor
            wall(quads, depth, w, h, maxDepth, x + 1, y, z, x1, y0, x1, y1, u0, v0, u1, v1, 1, 0);
            wall(quads, depth, w, h, maxDepth, x - 1, y, z, x0, y1, x0, y0, u0, v0, u1, v1, -1, 0);
            wall(quads, depth, w, h, maxDepth, x, y - 1, z, x1, y0, x0, y0, u0, v0, u1, v1, 0, 1);
            wall(quads, depth, w, h, maxDepth, x, y + 1, z, x0, y1, x1, y1, u0, v0, u1, v1, 0, -1);
        }
        return new Mesh(tex, quads);
    }

    private static boolean clear(int[] depth, int w, int h, int x, int y) {
        return x < 0 || y < 0 || x >= w || y >= h || depth[y * w + x] == 0;
    }

    private static void wall(List<float[]> quads, int[] depth, int w, int h, int maxDepth,
            int nx, int ny, float z, float ax, float ay, float bx, float by,
            float u0, float v0, float u1, float v1, float normX, float normY) {
        // A clear or out-of-image neighbour counts as depth 0; a neighbour at least as thick hides
        // this side, so no wall is added.
        float zn = clear(depth, w, h, nx, ny) ? 0f : Math.min(maxDepth, depth[ny * w + nx]) * 0.5f;
        if (zn >= z) return;
        // Against a clear neighbour, a single wall spans from the back face to the front face.
        if (zn == 0f) {
            quads.add(new float[]{ax, ay, -z, u0, v1, bx, by, -z, u1, v1, bx, by, z, u1, v0,
                    ax, ay, z, u0, v0, normX, normY, 0f});
        } else { // step walls on the front and back side only, above the neighbor's depth
            quads.add(new float[]{ax, ay, zn, u0, v1, bx, by, zn, u1, v1, bx, by, z, u1, v0,
                    ax, ay, z, u0, v0, normX, normY, 0f});
            quads.add(new float[]{ax, ay, -z, u0, v1, bx, by, -z, u1, v1, bx, by, -zn, u1, v0,
                    ax, ay, -zn, u0, v0, normX, normY, 0f});
        }
    }

    /** Draw the mesh in sprite-pixel units; position and rotate via pose. */
    static void draw(PoseStack pose, VertexConsumer vc, Mesh mesh, int rgb, float alpha, int light) {
        Matrix4f m = pose.last().pose();
        var ne = pose.last();
        // rgb is packed 0xRRGGBB, and its top byte is ignored.
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        for (float[] q : mesh.quads) {
            for (int i = 0; i < 4; i++) {
                // Vertex i starts at i*5, and every vertex of a quad shares the normal stored at
                // 20 to 22.
                int o = i * 5;
                FastTris.put(vc, m, ne, q[o], q[o + 1], q[o + 2], r, g, b, alpha,
                        q[o + 3], q[o + 4], OverlayTexture.NO_OVERLAY, light,
                        q[20], q[21], q[22]);
            }
        }
    }
}
