// Stand-in for Minecraft's Position (net.minecraft.core): anything with double x/y/z (Vec3).
package net.minecraft.core;

public interface Position {
  double x();
  double y();
  double z();
}
