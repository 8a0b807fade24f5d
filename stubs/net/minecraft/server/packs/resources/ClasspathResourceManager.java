// Stand-in's own ResourceManager (net.minecraft.server.packs.resources): reads <assets|data>/<ns>/<path> from the classpath (the mod's resources) and, for the server, from the world's data packs.
package net.minecraft.server.packs.resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

public class ClasspathResourceManager implements ResourceManager {
  private final PackType type;
  private final File worldPacks;

  public ClasspathResourceManager(PackType type) { this(type, null); }
  /** Also reads datapacks/<pack>/<path>: the world's packs lie above the mod's, the last by name on top. */
  public ClasspathResourceManager(PackType type, File worldPacks) { this.type = type; this.worldPacks = worldPacks; }

  @Override
  public Optional<Resource> getResource(ResourceLocation id) {
    String path = type.getDirectory() + "/" + id.getNamespace() + "/" + id.getPath();
    File[] packs = worldPacks == null ? null : worldPacks.listFiles(File::isDirectory);
    if (packs != null) {
      Arrays.sort(packs);
      for (int i = packs.length - 1; i >= 0; i--) {
        File file = new File(packs[i], path);
        if (file.isFile()) return Optional.of(new Resource(id.getNamespace(), () -> new FileInputStream(file)));
      }
    }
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
