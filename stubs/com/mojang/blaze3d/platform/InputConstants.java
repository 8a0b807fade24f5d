// Stand-in for Mojang's InputConstants (com.mojang.blaze3d.platform): key codes and keys; "held" state is kept here, not read from GLFW.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.network.chat.Component;

public class InputConstants {
  public static final int KEY_0 = 48, KEY_1 = 49, KEY_2 = 50, KEY_3 = 51, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54,
      KEY_7 = 55, KEY_8 = 56, KEY_9 = 57;
  public static final int KEY_ESCAPE = 256, KEY_RETURN = 257, KEY_TAB = 258, KEY_BACKSPACE = 259;
  public static final int KEY_LEFT = 263, KEY_RIGHT = 262, KEY_UP = 265, KEY_DOWN = 264;
  public static final int UNKNOWN_CODE = -1;
  public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);
  public static final Key f_84822_ = UNKNOWN;

  private static final Set<Integer> HELD = new HashSet<>();

  /** Launcher hook: marks a keyboard key as held or released (what isKeyDown answers). */
  public static void setHeld(int keyCode, boolean down) {
    if (down) HELD.add(keyCode); else HELD.remove(keyCode);
  }

  /**
   * Ignores the window and answers from the set that setHeld fills, while the game asks GLFW
   * whether the key is pressed in that window.
   */
  public static boolean isKeyDown(long window, int key) { return HELD.contains(key); }

  public static Key getKey(int keyCode, int scanCode) {
    return keyCode == -1 ? Type.SCANCODE.getOrCreate(scanCode) : Type.KEYSYM.getOrCreate(keyCode);
  }

  public static Key getKey(String name) {
    for (Type t : Type.values()) {
      for (Key k : t.map.values()) if (k.name.equals(name)) return k;
    }
    // A name as options.txt keeps it ("key.keyboard.v", "key.mouse.left"): the key it names.
    for (Type t : Type.values()) {
      if (!name.startsWith(t.prefix + ".") || name.endsWith(".unknown")) continue;
      String rest = name.substring(t.prefix.length() + 1);
      for (int v = 0; v < 512; v++) if (keyName(t, v).equals(rest)) return t.getOrCreate(v);
    }
    return UNKNOWN;
  }

  // SRG names (1.20.1)
  public static boolean m_84830_(long window, int key) { return isKeyDown(window, key); }
  public static Key m_84827_(int keyCode, int scanCode) { return getKey(keyCode, scanCode); }

  public enum Type {
    KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

    private final String prefix;
    private final Map<Integer, Key> map = new HashMap<>();

    Type(String prefix) { this.prefix = prefix; }

    public Key getOrCreate(int value) {
      Key k = map.get(value);
      if (k == null) {
        k = new Key(prefix + "." + (value < 0 ? "unknown" : keyName(this, value)), this, value);
        map.put(value, k);
      }
      return k;
    }

    public Key m_84895_(int value) { return getOrCreate(value); }
  }

  /**
   * Only letters, digits, the grave accent and space get word names; any other key gets its
   * number, so 257 becomes "key.keyboard.257" where the game names it "key.keyboard.enter".
   */
  private static String keyName(Type t, int v) {
    if (t == Type.MOUSE) return v == 0 ? "left" : v == 1 ? "right" : v == 2 ? "middle" : String.valueOf(v + 1);
    if (v >= 65 && v <= 90) return String.valueOf((char) ('a' + v - 65));
    if (v >= 48 && v <= 57) return String.valueOf((char) v);
    if (v == 96) return "grave.accent";
    if (v == 32) return "space";
    return String.valueOf(v);
  }

  public static final class Key {
    private final String name;
    private final Type type;
    private final int value;

    Key(String name, Type type, int value) {
      this.name = name;
      this.type = type;
      this.value = value;
    }

    public Type getType() { return type; }
    public int getValue() { return value; }
    public String getName() { return name; }
    /** What the game's key names show: the key's own label ("Z", "Grave Accent", "Left Button", "Not Bound"). */
    public Component getDisplayName() {
      if (value < 0) return Component.literal("Not Bound");
      String tail = name.substring(type.prefix.length() + 1) + (type == Type.MOUSE ? " button" : "");
      StringBuilder out = new StringBuilder();
      for (String word : tail.split("[. ]")) {
        if (out.length() > 0) out.append(' ');
        out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
      }
      return Component.literal(out.toString());
    }
    public String toString() { return name; }

    // SRG names (1.20.1)
    public Type m_84868_() { return type; }
    public int m_84873_() { return value; }
  }
}
