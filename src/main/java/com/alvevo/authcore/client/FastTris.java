package com.alvevo.authcore.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4f;

/**
 * One full vertex in a single call, for meshes drawn triangle by triangle: the position goes
 * through the pose matrix, the normal through the pose's normal matrix.
 */
public final class FastTris {
    private FastTris() {
    }

    /** Colour channels are 0..1. */
    public static void put(VertexConsumer vc, Matrix4f m, PoseStack.Pose n,
                           float x, float y, float z, float r, float g, float b, float a,
                           float u, float v, int overlay, int light, float nx, float ny, float nz) {
        vc.m_252986_(m, x, y, z)
                .m_85950_(r, g, b, a)
                .m_7421_(u, v)
                .m_86008_(overlay)
                .m_85969_(light)
                .m_252939_(n.m_252943_(), nx, ny, nz)
                .m_5752_();
    }

    /** Colour channels are 0..255. */
    public static void put(VertexConsumer vc, Matrix4f m, PoseStack.Pose n,
                           float x, float y, float z, int r, int g, int b, int a,
                           float u, float v, int overlay, int light, float nx, float ny, float nz) {
        vc.m_252986_(m, x, y, z)
                .m_6122_(r, g, b, a)
                .m_7421_(u, v)
                .m_86008_(overlay)
                .m_85969_(light)
                .m_252939_(n.m_252943_(), nx, ny, nz)
                .m_5752_();
    }
}
