// Stand-in for Minecraft's IoSupplier (net.minecraft.server.packs.resources): opens a stream lazily.
package net.minecraft.server.packs.resources;

import java.io.IOException;

@FunctionalInterface
public interface IoSupplier<T> {
  T get() throws IOException;
}
