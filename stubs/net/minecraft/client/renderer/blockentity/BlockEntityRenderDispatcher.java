// Stand-in for Minecraft's BlockEntityRenderDispatcher (net.minecraft.client.renderer.blockentity): renders nothing.
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderDispatcher {
}
