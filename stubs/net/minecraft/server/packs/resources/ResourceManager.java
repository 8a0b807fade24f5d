// Stand-in for Minecraft's ResourceManager (net.minecraft.server.packs.resources): finds pack files by id.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

/**
 * Only single lookups exist here; vanilla's listResources, getResourceStack and getNamespaces are
 * absent.
 */
public interface ResourceManager extends ResourceProvider {
  Optional<Resource> getResource(ResourceLocation id);
  default Optional<Resource> m_213713_(ResourceLocation id) { return getResource(id); }
  default Resource getResourceOrThrow(ResourceLocation id) throws FileNotFoundException {
    return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
  }
  default Resource m_215593_(ResourceLocation id) throws FileNotFoundException { return getResourceOrThrow(id); }
}
