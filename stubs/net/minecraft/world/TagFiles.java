// Stand-in's own helper (no vanilla twin): tag membership read from data/<ns>/tags/<kind>/<path>.json on the classpath and in the world's data packs, plus built-in vanilla rows.
package net.minecraft.world;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public final class TagFiles {
  private static final Map<String, Set<String>> CACHE = new HashMap<>();
  private static File worldPacks;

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
    List<URL> packs = new ArrayList<>();
    try {
      packs.addAll(Collections.list(cl.getResources(file)));
      File[] world = worldPacks == null ? null : worldPacks.listFiles(File::isDirectory);
      if (world != null) {
        Arrays.sort(world);
        for (File pack : world) if (new File(pack, file).isFile()) packs.add(new File(pack, file).toURI().toURL());
      }
    } catch (Exception ignored) { }
    // Each pack's file adds its values, or with "replace" drops what the packs before it gave.
    for (URL url : packs) {
      try (InputStream in = url.openStream()) {
        JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        if (o.has("replace") && o.get("replace").getAsBoolean()) s.clear();
        for (JsonElement e : o.getAsJsonArray("values")) {
          String v = e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString();
          if (v.startsWith("#")) s.addAll(members(kind, new ResourceLocation(v.substring(1)).toString(), vanilla));
          else s.add(new ResourceLocation(v).toString());
        }
      } catch (Exception ignored) { }
    }
    return s;
  }

  /** Data-pack load (server start): tags are read again, from the classpath and the world's datapacks/<pack>/ folders. */
  public static synchronized void reload(File datapacks) {
    worldPacks = datapacks;
    CACHE.clear();
  }
}
