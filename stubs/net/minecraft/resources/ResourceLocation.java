// Stand-in for Minecraft's ResourceLocation (net.minecraft.resources): a validated namespace:path id.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import net.minecraft.ResourceLocationException;

public class ResourceLocation implements Comparable<ResourceLocation> {
  public static final String DEFAULT_NAMESPACE = "minecraft";
  /**
   * Decoding a malformed string throws ResourceLocationException here; Minecraft's codec returns
   * an error result instead.
   */
  public static final Codec<ResourceLocation> CODEC = Codec.STRING.xmap(ResourceLocation::new, ResourceLocation::toString);

  private final String namespace, path;

  public ResourceLocation(String namespace, String path) {
    this.namespace = namespace == null || namespace.isEmpty() ? DEFAULT_NAMESPACE : namespace;
    this.path = path;
    if (!isValidNamespace(this.namespace)) throw new ResourceLocationException("Non [a-z0-9_.-] character in namespace of location: " + this.namespace + ":" + path);
    if (!isValidPath(path)) throw new ResourceLocationException("Non [a-z0-9/._-] character in path of location: " + this.namespace + ":" + path);
  }
  public ResourceLocation(String combined) { this(split(combined, ':')); }
  private ResourceLocation(String[] parts) { this(parts[0], parts[1]); }

  private static String[] split(String s, char sep) {
    int i = s.indexOf(sep);
    if (i < 0) return new String[] {DEFAULT_NAMESPACE, s};
    return new String[] {i == 0 ? DEFAULT_NAMESPACE : s.substring(0, i), s.substring(i + 1)};
  }

  public static ResourceLocation of(String s, char sep) { return new ResourceLocation(split(s, sep)); }
  public static ResourceLocation tryParse(String s) {
    if (s == null) return null;
    try { return new ResourceLocation(s); } catch (ResourceLocationException e) { return null; }
  }
  // 1.21 factory names, used by the version-B files.
  public static ResourceLocation parse(String s) { return new ResourceLocation(s); }
  public static ResourceLocation fromNamespaceAndPath(String ns, String path) { return new ResourceLocation(ns, path); }

  public static boolean isValidPath(String p) {
    if (p == null) return false;
    for (int i = 0; i < p.length(); i++) { char c = p.charAt(i); if (!(c == '_' || c == '-' || c == '.' || c == '/' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) return false; }
    return true;
  }
  public static boolean isValidNamespace(String n) {
    for (int i = 0; i < n.length(); i++) { char c = n.charAt(i); if (!(c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) return false; }
    return true;
  }

  public String getNamespace() { return namespace; }
  public String getPath() { return path; }

  public String m_135827_() { return getNamespace(); }
  public String m_135815_() { return getPath(); }
  public static ResourceLocation m_135820_(String s) { return tryParse(s); }
  public static ResourceLocation m_135822_(String s, char sep) { return of(s, sep); }

  @Override public String toString() { return namespace + ":" + path; }
  @Override public boolean equals(Object o) {
    return this == o || (o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path));
  }
  @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
  @Override public int compareTo(ResourceLocation o) {
    int c = path.compareTo(o.path);
    return c != 0 ? c : namespace.compareTo(o.namespace);
  }
}
