// Stand-in for Minecraft's StructureManager (net.minecraft.world.level): structure lookups during generation (no structures here).
package net.minecraft.world.level;

public class StructureManager {
}
