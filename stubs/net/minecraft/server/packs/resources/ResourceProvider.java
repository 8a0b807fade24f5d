// Stand-in for Minecraft's ResourceProvider (net.minecraft.server.packs.resources): looks up one resource by id (ResourceManager is one).
package net.minecraft.server.packs.resources;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface ResourceProvider {
  Optional<Resource> getResource(ResourceLocation id);
}
