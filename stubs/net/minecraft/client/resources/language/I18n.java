// Stand-in for Minecraft's I18n (net.minecraft.client.resources.language): translations through the loaded Language.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

public class I18n {
  public static String get(String key, Object... args) {
    String pattern = Language.getInstance().getOrDefault(key);
    try {
      return String.format(pattern, args);
    } catch (java.util.IllegalFormatException e) {
      return "Format error: " + pattern;
    }
  }

  public static boolean exists(String key) { return Language.getInstance().has(key); }

  public static String m_118938_(String key, Object... args) { return get(key, args); }
  public static boolean m_118936_(String key) { return exists(key); }
}
