package com.alvevo.authcore.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL11;

/**
 * Finds where the eyes sit in a player skin, so a lens can be laid over them.
 *
 * <p>The result maps hold one entry per skin seen and are not bounded.
 */
public final class SkinEyes {
    /**
     * DONE keeps every result forever. RETRY counts down calls before the next read.
     */
    private static final Map<ResourceLocation, EyeFinder.Eyes> DONE = new HashMap<>();
    private static final Map<ResourceLocation, Integer> RETRY = new HashMap<>();

    private SkinEyes() {}

    /**
     * The eyes found on this skin, cached per skin. Null while the skin cannot be read; the read
     * is then retried after 100 calls.
     */
    public static EyeFinder.Eyes of(ResourceLocation skin) {
        EyeFinder.Eyes done = DONE.get(skin);
        if (done != null) {
            return done;
        }
        Integer wait = RETRY.get(skin);
        // Each waiting call spends one count. After a failed read, 100 calls return null and the
        // 101st reads again.
        if (wait != null && wait > 0) {
            RETRY.put(skin, wait - 1);
            return null;
        }
        int[] px = read(skin);
        if (px == null) {
            // Not readable yet: wait and retry instead of caching.
            RETRY.put(skin, 100);
            return null;
        }
        // The width comes from the extra last slot that read appends.
        EyeFinder.Eyes eyes = EyeFinder.analyze(px, px[px.length - 1]);
        DONE.put(skin, eyes);
        // A success clears any pending countdown for this skin.
        RETRY.remove(skin);
        return eyes;
    }

    /** The skin as ARGB, with the width stowed in the last slot, or null if it cannot be read. */
    private static int[] read(ResourceLocation skin) {
        AbstractTexture texture = Minecraft.m_91087_().m_91097_().m_118506_(skin);
        // The texture must be bound first, because the width and height queries act on the bound
        // 2D texture.
        RenderSystem.bindTexture(texture.m_117963_());
        int w = GlStateManager._getTexLevelParameter(
                GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
        int h = GlStateManager._getTexLevelParameter(
                GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
        // Anything smaller than 64 by 32 is treated as not readable yet.
        if (w < 64 || h < 32) {
            return null;
        }
        try (NativeImage img = new NativeImage(w, h, false)) {
            img.m_85045_(0, false);
            // One extra slot carries the width, so EyeFinder can rebuild rows from the index y * w
            // + x.
            int[] px = new int[w * h + 1];
            boolean any = false;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int abgr = img.m_84985_(x, y);
                    // NativeImage holds ABGR; EyeFinder takes ARGB.
                    int argb = (abgr & 0xFF00FF00) | ((abgr & 0xFF) << 16) | ((abgr >> 16) & 0xFF);
                    px[y * w + x] = argb;
                    any |= (argb >>> 24) != 0;
                }
            }
            px[w * h] = w;
            if (!any) {
                return null; // a fully clear read counts as not loaded yet
            }
            return px;
        } catch (RuntimeException unreadable) {
            return null;
        }
    }
}
