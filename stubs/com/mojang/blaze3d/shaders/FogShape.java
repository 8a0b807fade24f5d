// Stand-in for Mojang's FogShape (com.mojang.blaze3d.shaders).
package com.mojang.blaze3d.shaders;

public enum FogShape {
  SPHERE(0), CYLINDER(1);

  private final int index;

  FogShape(int index) { this.index = index; }

  public int getIndex() { return index; }
}
