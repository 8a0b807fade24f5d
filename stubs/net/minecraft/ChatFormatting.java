// Stand-in for Minecraft's ChatFormatting (net.minecraft): the § colour/format codes with their RGB values.
package net.minecraft;

import java.util.Locale;
import java.util.regex.Pattern;

public enum ChatFormatting {
  BLACK('0', 0x000000), DARK_BLUE('1', 0x0000AA), DARK_GREEN('2', 0x00AA00), DARK_AQUA('3', 0x00AAAA),
  DARK_RED('4', 0xAA0000), DARK_PURPLE('5', 0xAA00AA), GOLD('6', 0xFFAA00), GRAY('7', 0xAAAAAA),
  DARK_GRAY('8', 0x555555), BLUE('9', 0x5555FF), GREEN('a', 0x55FF55), AQUA('b', 0x55FFFF),
  RED('c', 0xFF5555), LIGHT_PURPLE('d', 0xFF55FF), YELLOW('e', 0xFFFF55), WHITE('f', 0xFFFFFF),
  OBFUSCATED('k'), BOLD('l'), STRIKETHROUGH('m'), UNDERLINE('n'), ITALIC('o'), RESET('r');

  public static final char PREFIX_CODE = '\u00a7';
  private static final Pattern STRIP = Pattern.compile("(?i)\u00a7[0-9A-FK-OR]");
  private final char code;
  private final boolean isFormat;
  private final Integer color;

  ChatFormatting(char code, int color) { this.code = code; this.isFormat = false; this.color = color; }
  ChatFormatting(char code) { this.code = code; this.isFormat = code != 'r'; this.color = null; }

  public char getChar() { return code; }
  public boolean isFormat() { return isFormat; }
  public boolean isColor() { return !isFormat && this != RESET; }
  public Integer getColor() { return color; }
  public String getName() { return name().toLowerCase(Locale.ROOT); }
  public Integer m_126665_() { return getColor(); }

  public static String stripFormatting(String s) { return s == null ? null : STRIP.matcher(s).replaceAll(""); }
  /**
   * Compares only the lowercased name; the game also strips every non-letter from both sides, so
   * "darkred" finds DARK_RED there but gives null here.
   */
  public static ChatFormatting getByName(String name) {
    if (name == null) return null;
    for (ChatFormatting f : values()) if (f.getName().equals(name.toLowerCase(Locale.ROOT))) return f;
    return null;
  }

  @Override public String toString() { return "" + PREFIX_CODE + code; }
}
