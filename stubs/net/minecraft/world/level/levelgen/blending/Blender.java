// Stand-in for Minecraft's Blender (net.minecraft.world.level.levelgen.blending): old/new terrain blending (unused here).
package net.minecraft.world.level.levelgen.blending;

public class Blender {
}
