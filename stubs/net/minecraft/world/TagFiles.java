// Stand-in's own helper (no vanilla twin): tag membership read from data/<ns>/tags/<kind>/<path>.json on the classpath, plus built-in vanilla rows.
package net.minecraft.world;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public final class TagFiles {
  private static final Map<String, Set<String>> CACHE = new HashMap<>();

  private TagFiles() { }

  /** Ids ("ns:path") in tag tagId of the given kind ("damage_type", "entity_types"...); vanilla rows are {tagId, member paths...}. */
  public static synchronized Set<String> members(String kind, String tagId, String[][] vanilla) {
    String key = kind + "|" + tagId;
    Set<String> s = CACHE.get(key);
    if (s != null) return s;
    s = new HashSet<>();
    CACHE.put(key, s);
    for (String[] row : vanilla) {
      if (row[0].equals(tagId)) for (int i = 1; i < row.length; i++) s.add("minecraft:" + row[i]);
    }
    ResourceLocation id = new ResourceLocation(tagId);
    String file = "data/" + id.getNamespace() + "/tags/" + kind + "/" + id.getPath() + ".json";
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    if (cl == null) cl = TagFiles.class.getClassLoader();
    try (InputStream in = cl.getResourceAsStream(file)) {
      if (in != null) {
        JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        if (o.has("replace") && o.get("replace").getAsBoolean()) s.clear();
        for (JsonElement e : o.getAsJsonArray("values")) {
          String v = e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString();
          if (v.startsWith("#")) s.addAll(members(kind, new ResourceLocation(v.substring(1)).toString(), vanilla));
          else s.add(new ResourceLocation(v).toString());
        }
      }
    } catch (Exception ignored) { }
    return s;
  }
}
