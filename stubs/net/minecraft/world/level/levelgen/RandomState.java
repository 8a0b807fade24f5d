// Stand-in for Minecraft's RandomState (net.minecraft.world.level.levelgen): noise/random state of world generation (unused here).
package net.minecraft.world.level.levelgen;

public final class RandomState {
}
