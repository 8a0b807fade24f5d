// Stand-in for Mojang's 1.21 ByteBufferBuilder (com.mojang.blaze3d.vertex): holds nothing.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
  public ByteBufferBuilder(int capacity) {}
  public void clear() {}
  public void discard() {}
  public void close() {}
}
