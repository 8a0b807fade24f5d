// Stand-in for Minecraft's Language (net.minecraft.locale): the en_us key -> text map, merged from assets/<ns>/lang/en_us.json of every jar/dir on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public class Language {
  private static volatile Language instance;
  private final Map<String, String> table;

  protected Language(Map<String, String> table) { this.table = table; }

  /**
   * The table is built lazily on the first call, from every namespace on the classpath.
   * Minecraft's Language fills its instance when the class loads.
   */
  public static Language getInstance() {
    if (instance == null) {
      synchronized (Language.class) { if (instance == null) instance = new Language(loadFromClasspath("en_us")); }
    }
    return instance;
  }
  public static void inject(Language language) { instance = language; }

  public String getOrDefault(String key) { return getOrDefault(key, key); }
  public String getOrDefault(String key, String fallback) { return table.getOrDefault(key, fallback); }
  public boolean has(String key) { return table.containsKey(key); }

  /** Every assets/<ns>/lang/<code>.json reachable from the context class loader, merged. */
  public static Map<String, String> loadFromClasspath(String code) {
    Map<String, String> out = new HashMap<>();
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    if (cl == null) cl = Language.class.getClassLoader();
    String suffix = "/lang/" + code + ".json";
    try {
      Enumeration<URL> roots = cl.getResources("assets");
      while (roots.hasMoreElements()) {
        URL url = roots.nextElement();
        if ("file".equals(url.getProtocol())) {
          Path assets = Paths.get(url.toURI());
          try (Stream<Path> ns = Files.list(assets)) {
            for (Path dir : (Iterable<Path>) ns::iterator) {
              Path f = dir.resolve("lang").resolve(code + ".json");
              if (Files.isRegularFile(f)) try (InputStream in = Files.newInputStream(f)) { read(in, out); }
            }
          }
        } else if ("jar".equals(url.getProtocol())) {
          JarURLConnection c = (JarURLConnection) url.openConnection();
          c.setUseCaches(false);
          try (JarFile jar = c.getJarFile()) {
            Enumeration<JarEntry> en = jar.entries();
            while (en.hasMoreElements()) {
              JarEntry e = en.nextElement();
              String n = e.getName();
              if (n.startsWith("assets/") && n.endsWith(suffix) && n.indexOf('/', 7) == n.length() - suffix.length()) {
                try (InputStream in = jar.getInputStream(e)) { read(in, out); }
              }
            }
          }
        }
      }
    } catch (Exception e) {
      org.slf4j.LoggerFactory.getLogger(Language.class).warn("Could not load language files: {}", e.toString());
    }
    return out;
  }

  private static void read(InputStream in, Map<String, String> out) throws java.io.IOException {
    try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
      JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
      // Values are stored exactly as written, and objects or arrays are skipped silently.
      // Minecraft rewrites %d and %f style specifiers to %s and throws on non-primitive values.
      for (Map.Entry<String, JsonElement> e : o.entrySet()) if (e.getValue().isJsonPrimitive()) out.put(e.getKey(), e.getValue().getAsString());
    }
  }
}
