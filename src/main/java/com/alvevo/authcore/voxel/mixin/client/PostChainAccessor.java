/*
 * Gives access to PostChain's passes list through a mixin accessor. The list returned is the
 * chain's own field, so changes to it affect the chain.
 */
package com.alvevo.authcore.voxel.mixin.client;

import java.util.List;

import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PostChain.class)
public interface PostChainAccessor {
    @Accessor("passes")
    List<PostPass> reauthcore$passes();
}
