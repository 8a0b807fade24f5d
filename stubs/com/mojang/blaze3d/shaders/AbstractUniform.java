// Stand-in for Mojang's AbstractUniform (com.mojang.blaze3d.shaders): setters that store nothing (no GL).
package com.mojang.blaze3d.shaders;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public class AbstractUniform {
  public void set(float a) {}
  public void set(float a, float b) {}
  public void set(float a, float b, float c) {}
  public void set(float a, float b, float c, float d) {}
  public void set(int a) {}
  public void set(int a, int b) {}
  public void set(int a, int b, int c) {}
  public void set(float[] v) {}
  public void set(Vector3f v) {}
  public void set(Vector4f v) {}
  public void set(Matrix4f m) {}
  public void set(Matrix3f m) {}

  // SRG names (1.20.1)
  public void m_5985_(float a) { set(a); }
}
