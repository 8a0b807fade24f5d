// Stand-in's own ResourceManager (net.minecraft.server.packs.resources): reads <assets|data>/<ns>/<path> from the classpath (the mod's resources).
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

public class ClasspathResourceManager implements ResourceManager {
  private final PackType type;

  public ClasspathResourceManager(PackType type) { this.type = type; }

  @Override
  public Optional<Resource> getResource(ResourceLocation id) {
    String path = type.getDirectory() + "/" + id.getNamespace() + "/" + id.getPath();
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    if (cl == null) cl = ClasspathResourceManager.class.getClassLoader();
    if (cl.getResource(path) == null) return Optional.empty();
    final ClassLoader loader = cl;
    return Optional.of(new Resource(id.getNamespace(), () -> {
      InputStream in = loader.getResourceAsStream(path);
      if (in == null) throw new FileNotFoundException(path);
      return in;
    }));
  }
}
