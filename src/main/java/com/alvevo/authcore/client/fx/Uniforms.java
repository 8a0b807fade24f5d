package com.alvevo.authcore.client.fx;

import net.minecraft.world.phys.Vec3;

/**
 * The uniform-write surface the effect library writes shader uniforms through.
 */
public interface Uniforms {

    void f1(String name, float v);

    void f2(String name, float a, float b);

    void f3(String name, float x, float y, float z);

    void f4(String name, float x, float y, float z, float w);

    void vec4s(String name, float[] arr);

    /** Bind a texture to a sampler. */
    default void glTexture(String sampler, int texture) {
    }

    /** Bind a tape frame from {@code secondsAgo} to a sampler. */
    default void tape(String sampler, float secondsAgo) {
    }

    /**
     * Components narrow from double to float, so large world coordinates lose precision in the
     * uniform.
     */
    default void v3(String name, Vec3 v) {
        f3(name, (float) v.f_82479_, (float) v.f_82480_, (float) v.f_82481_);
    }
}
