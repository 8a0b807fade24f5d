// Stand-in for Mojang's Uniform (com.mojang.blaze3d.shaders): a named uniform whose values go nowhere.
package com.mojang.blaze3d.shaders;

public class Uniform extends AbstractUniform implements AutoCloseable {
  private final String name;

  public Uniform(String name) { this.name = name; }

  public String getName() { return name; }
  public void close() {}
}
