package com.alvevo.authcore.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.alvevo.authcore.ReAuthCore;
import com.alvevo.authcore.client.pack.PackCompat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.function.IntConsumer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;
import net.minecraftforge.client.event.RegisterShadersEvent;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * A mesh uploaded once into video memory and drawn with its own shader.
 */
public final class GpuMesh implements AutoCloseable {

    /**
     * -1 means no GL objects are held; draw() and close() both test vao against it.
     */
    private int vao = -1, vbo = -1, ibo = -1;
    /**
     * Counted in indices, not triangles; draw()'s from and count use the same unit.
     */
    public final int indexCount;

    /** position, baked tint, UV0, normal, a pad the stride insists on */
    public static final VertexFormat FLAT = VertexFormat.builder()
            .add("Position", VertexFormatElement.POSITION)
            .add("Color", VertexFormatElement.COLOR)
            .add("UV0", VertexFormatElement.UV0)
            .add("Normal", VertexFormatElement.NORMAL)
            .padding(1)
            .build();

    public GpuMesh(VertexFormat format, ByteBuffer vertices, int[] tris) {
        // Every GL call below must run on the render thread, so this is asserted before any object
        // is generated.
        RenderSystem.assertOnRenderThread();
        this.indexCount = tris.length;

        // Remember the VAO bound before the upload so it can be restored afterwards.
        int prevVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        this.vao = GlStateManager._glGenVertexArrays();
        this.vbo = GlStateManager._glGenBuffers();
        this.ibo = GlStateManager._glGenBuffers();

        GlStateManager._glBindVertexArray(vao);
        GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        GlStateManager._glBufferData(GL15.GL_ARRAY_BUFFER, vertices, GL15.GL_STATIC_DRAW);
        // Records the attribute pointers into the bound VAO against the bound vbo, so it must come
        // after both binds.
        format.setupBufferState();
        // The element buffer binding is stored in the VAO, so the ibo must be bound while this VAO
        // is still bound.
        GlStateManager._glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, ibo);
        // Off-heap memory, freed in finally even if the upload throws.
        IntBuffer ib = MemoryUtil.memAllocInt(tris.length);
        try {
            ib.put(tris).flip();
            GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, ib, GL15.GL_STATIC_DRAW);
        } finally {
            MemoryUtil.memFree(ib);
        }

        GlStateManager._glBindVertexArray(prevVao);
        // leave every buffer the renderer's default, or the next immediate draw
        // inherits whatever these left bound
        VertexBuffer.unbind();
    }

    /** The lit shader the mesh draws with; null until registered or when it failed to load. */
    static ShaderInstance lit;

    /** Whether meshes can be drawn here: the shader is loaded and no pack bridge is in use. */
    public static boolean usable() {
        // Checked on every call, since the shader can be replaced or fail on a resource reload.
        return lit != null && !PackCompat.bridge().inUse();
    }

    /**
     * Bake parallel position, normal, colour and UV arrays into one {@link #FLAT} mesh.
     */
    public static GpuMesh flat(float[] pos, float[] nrm, float[] col, float[] uv, int[] tris) {
        // Vertex count comes from positions alone. nrm and col need at least pos.length entries
        // and uv at least 2n; trailing positions short of a full triple are dropped.
        int n = pos.length / 3;
        // FLAT is 12 + 4 + 8 + 3 + 1 = 28 bytes per vertex, so 100 vertices take 2800 bytes.
        ByteBuffer b = MemoryUtil.memAlloc(n * FLAT.getVertexSize());
        try {
            for (int i = 0; i < n; i++) {
                int p = i * 3, t = i * 2;
                b.putFloat(pos[p]).putFloat(pos[p + 1]).putFloat(pos[p + 2]);
                // byte-normalized colour with full alpha
                b.put(unit(col[p])).put(unit(col[p + 1])).put(unit(col[p + 2])).put((byte) 0xFF);
                b.putFloat(uv[t]).putFloat(uv[t + 1]);
                // The trailing zero byte is the padding FLAT declares after the normal.
                b.put(normal(nrm[p])).put(normal(nrm[p + 1])).put(normal(nrm[p + 2])).put((byte) 0);
            }
            b.flip();
            return new GpuMesh(FLAT, b, tris);
        } finally {
            // The constructor has already uploaded the bytes by now, so freeing here on success
            // too is fine.
            MemoryUtil.memFree(b);
        }
    }

    /** Clamp to [0,1] before scaling, so values past 1 saturate instead of wrapping. */
    private static byte unit(float v) { return (byte) Math.round(Math.max(0f, Math.min(1f, v)) * 255); }
    /**
     * Clamped to [-1,1], then truncated toward zero, so 0.5 becomes 63 and -1 becomes -127.
     */
    private static byte normal(float v) { return (byte) (Math.max(-1f, Math.min(1f, v)) * 127f); }

    public void draw(RenderType type, PoseStack.Pose pose, int light, int overlay, int from, int count) {
        // Draws with the shared lit shader.
        draw(type, lit, pose, light, overlay, from, count, null);
    }

    /**
     * Set up the render type's state, upload the shader's uniforms and draw
     * {@code count} indices starting at index {@code from}.
     *
     * @param bound if not null, receives the shader program id after the shader
     * is applied and before the draw
     */
    public void draw(RenderType type, ShaderInstance sh, PoseStack.Pose pose, int light, int overlay,
                     int from, int count, IntConsumer bound) {
        // A closed mesh or an empty range returns before any render state is touched.
        if (vao < 0 || count <= 0) return;

        type.setupRenderState();

        // Samplers 0 to 2 take whatever textures the render type just set up, so setupRenderState
        // must come first.
        for (int i = 0; i < 3; i++)
            sh.setSampler("Sampler" + i, RenderSystem.getShaderTexture(i));
        if (sh.MODEL_VIEW_MATRIX != null) sh.MODEL_VIEW_MATRIX.set(RenderSystem.getModelViewMatrix());
        if (sh.PROJECTION_MATRIX != null) sh.PROJECTION_MATRIX.set(RenderSystem.getProjectionMatrix());
        if (sh.COLOR_MODULATOR != null) sh.COLOR_MODULATOR.set(RenderSystem.getShaderColor());
        if (sh.FOG_START != null) sh.FOG_START.set(RenderSystem.getShaderFogStart());
        if (sh.FOG_END != null) sh.FOG_END.set(RenderSystem.getShaderFogEnd());
        if (sh.FOG_COLOR != null) sh.FOG_COLOR.set(RenderSystem.getShaderFogColor());
        if (sh.FOG_SHAPE != null) sh.FOG_SHAPE.set(RenderSystem.getShaderFogShape().getIndex());

        // safeGetUniform, so a shader without these uniforms still draws.
        sh.safeGetUniform("MeshPose").set(pose.pose());
        sh.safeGetUniform("NormalMat").set(pose.normal());
        // Packed light keeps block light in the low 16 bits and sky light in the high 16;
        // 0x00F000F0 gives (240, 240).
        sh.safeGetUniform("LightUV").set(light & 0xFFFF, (light >>> 16) & 0xFFFF);
        sh.safeGetUniform("OverlayUV").set(overlay & 0xFFFF, (overlay >>> 16) & 0xFFFF);
        RenderSystem.setupShaderLights(sh);

        // Applied only after every uniform is set, so they are all uploaded. The bound callback
        // then sees this program active.
        sh.apply();
        if (bound != null) bound.accept(sh.getId());
        GlStateManager._glBindVertexArray(vao);
        // The offset is in bytes at 4 per unsigned int, so from = 6 starts at byte 24.
        GlStateManager._drawElements(GL11.GL_TRIANGLES, count, GL11.GL_UNSIGNED_INT, from * 4L);
        // Teardown runs in the reverse order of setup.
        sh.clear();
        VertexBuffer.unbind();
        type.clearRenderState();
    }

    @Override
    public void close() {
        RenderSystem.assertOnRenderThread();
        // A second close does nothing.
        if (vao < 0) return;
        GlStateManager._glDeleteVertexArrays(vao);
        GlStateManager._glDeleteBuffers(vbo);
        GlStateManager._glDeleteBuffers(ibo);
        vao = vbo = ibo = -1;
    }

    @EventBusSubscriber(modid = "reauthcore", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {

        @SubscribeEvent
        public static void onShaders(RegisterShadersEvent event) {
            try {
                // On success lit is assigned by the callback; on failure it stays null and
                // usable() answers false.
                event.registerShader(
                        new ShaderInstance(event.getResourceProvider(),
                                ResourceLocation.fromNamespaceAndPath("reauthcore", "gpu_mesh"), FLAT),
                        s -> lit = s);
            } catch (IOException | RuntimeException e) {
                // Logged, since this decides which path every mesh is drawn by.
                lit = null;
                ReAuthCore.LOGGER.warn("GpuMesh shader not available, meshes drawn on the CPU: {}", e.getMessage());
            }
        }
    }
}
