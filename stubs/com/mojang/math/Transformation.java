// Stand-in for Mojang's Transformation (com.mojang.math): translation, left rotation, scale, right rotation -> one matrix.
package com.mojang.math;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class Transformation {
  private final Vector3f translation, scale;
  private final Quaternionf leftRotation, rightRotation;
  private final Matrix4f matrix;

  public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
    this.translation = translation != null ? new Vector3f(translation) : new Vector3f();
    this.leftRotation = leftRotation != null ? new Quaternionf(leftRotation) : new Quaternionf();
    this.scale = scale != null ? new Vector3f(scale) : new Vector3f(1, 1, 1);
    this.rightRotation = rightRotation != null ? new Quaternionf(rightRotation) : new Quaternionf();
    this.matrix = new Matrix4f().translation(this.translation).rotate(this.leftRotation).scale(this.scale).rotate(this.rightRotation);
  }
  public Transformation(Matrix4f m) {
    // The matrix is rebuilt from translation, unnormalized rotation and scale; Minecraft keeps the
    // given matrix and decomposes it by SVD when asked.
    this(m.getTranslation(new Vector3f()), m.getUnnormalizedRotation(new Quaternionf()), m.getScale(new Vector3f()), null);
  }

  public static Transformation identity() { return new Transformation(null, null, null, null); }

  public Matrix4f getMatrix() { return new Matrix4f(matrix); }
  public Vector3f getTranslation() { return new Vector3f(translation); }
  public Quaternionf getLeftRotation() { return new Quaternionf(leftRotation); }
  public Vector3f getScale() { return new Vector3f(scale); }
  public Quaternionf getRightRotation() { return new Quaternionf(rightRotation); }
}
