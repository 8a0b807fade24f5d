// Stand-in for Minecraft's BlockAndTintGetter (net.minecraft.world.level): block reads with light/tint (light and tint are drawing).
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {
}
