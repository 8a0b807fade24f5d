// Stand-in for Minecraft's ResourceManagerReloadListener (net.minecraft.server.packs.resources): runs on a resource reload.
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManagerReloadListener {
  void onResourceManagerReload(ResourceManager manager);
}
