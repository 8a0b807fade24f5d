// Stand-in for Minecraft's KeyMapping (net.minecraft.client, with Forge's additions): a named binding with clicks and held state; the launcher presses keys by name.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.settings.IKeyConflictContext;
import net.minecraftforge.client.settings.KeyConflictContext;

public class KeyMapping implements Comparable<KeyMapping> {
  private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
  private static final Map<InputConstants.Key, List<KeyMapping>> MAP = new HashMap<>();

  private final String name;
  private final InputConstants.Key defaultKey;
  private final String category;
  private final IKeyConflictContext conflictContext;
  private InputConstants.Key key;
  private boolean isDown;
  // SRG name of clickCount, the one the mod's mixin shadows: the count lives here
  private int f_90818_;

  public KeyMapping(String name, int keyCode, String category) {
    this(name, InputConstants.Type.KEYSYM, keyCode, category);
  }

  public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
    this(name, KeyConflictContext.UNIVERSAL, type, keyCode, category);
  }

  public KeyMapping(String name, IKeyConflictContext ctx, InputConstants.Type type, int keyCode, String category) {
    this(name, ctx, type.getOrCreate(keyCode), category);
  }

  public KeyMapping(String name, IKeyConflictContext ctx, InputConstants.Key key, String category) {
    this.name = name;
    this.conflictContext = ctx;
    this.key = key;
    this.defaultKey = key;
    this.category = category;
    ALL.put(name, this);
    resetMapping();
  }

  // ---- launcher entry points ----

  /** Finds a mapping by its name (e.g. "key.reauthcore.menu"), or null. */
  public static KeyMapping byName(String name) { return ALL.get(name); }

  /** All mappings by name. */
  public static Map<String, KeyMapping> all() { return ALL; }

  /** Presses (one click, held until released) the mapping of this name; false if there is none. */
  public static boolean press(String name) {
    KeyMapping k = ALL.get(name);
    if (k == null) return false;
    k.f_90818_++;
    k.setDown(true);
    return true;
  }

  /** Releases the mapping of this name. */
  public static void release(String name) {
    KeyMapping k = ALL.get(name);
    if (k != null) k.setDown(false);
  }

  // ---- the game's own API ----

  public static void click(InputConstants.Key key) {
    // Clicks every mapping on this key; Forge counts the click only for the one whose conflict
    // context and modifier are active.
    for (KeyMapping k : MAP.getOrDefault(key, List.of())) k.f_90818_++;
  }

  public static void set(InputConstants.Key key, boolean down) {
    for (KeyMapping k : MAP.getOrDefault(key, List.of())) k.setDown(down);
  }

  public static void releaseAll() {
    for (KeyMapping k : ALL.values()) k.release();
  }

  public static void resetMapping() {
    MAP.clear();
    for (KeyMapping k : ALL.values()) MAP.computeIfAbsent(k.key, x -> new ArrayList<>()).add(k);
  }

  public boolean consumeClick() {
    if (f_90818_ == 0) return false;
    f_90818_--;
    return true;
  }

  /**
   * Raw flag only; Forge also requires the conflict context and key modifier to be active.
   */
  public boolean isDown() { return isDown; }

  public void setDown(boolean down) {
    this.isDown = down;
    // The game only stores the flag; this also marks the key or button as held for polling code.
    if (key.getType() == InputConstants.Type.KEYSYM) InputConstants.setHeld(key.getValue(), down);
    if (key.getType() == InputConstants.Type.MOUSE) org.lwjgl.glfw.GLFW.setMouseHeld(key.getValue(), down);
  }

  private void release() {
    f_90818_ = 0;
    setDown(false);
  }

  public String getName() { return name; }
  public String getCategory() { return category; }
  public InputConstants.Key getDefaultKey() { return defaultKey; }
  public InputConstants.Key getKey() { return key; }
  public void setKey(InputConstants.Key key) { this.key = key; }
  public boolean isUnbound() { return key.equals(InputConstants.UNKNOWN); }
  public boolean isDefault() { return key.equals(defaultKey); }
  public boolean same(KeyMapping other) { return key.equals(other.key); }
  public boolean matches(int keysym, int scancode) {
    return keysym == InputConstants.UNKNOWN.getValue()
        ? key.getType() == InputConstants.Type.SCANCODE && key.getValue() == scancode
        : key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keysym;
  }
  public boolean matchesMouse(int button) { return key.getType() == InputConstants.Type.MOUSE && key.getValue() == button; }
  public Component getTranslatedKeyMessage() { return key.getDisplayName(); }
  public String saveString() { return key.getName(); }
  /**
   * Orders by name alone; the game sorts by category first, then by translated name.
   */
  public int compareTo(KeyMapping o) { return name.compareTo(o.name); }

  // Forge additions
  public IKeyConflictContext getKeyConflictContext() { return conflictContext; }
  /**
   * Ignores the conflict context and key modifier, both of which Forge also checks here.
   */
  public boolean isActiveAndMatches(InputConstants.Key k) { return k != InputConstants.UNKNOWN && k.equals(key); }
  public void setToDefault() { setKey(defaultKey); }

  // SRG names (1.20.1)
  public boolean m_90859_() { return consumeClick(); }
  public boolean m_90857_() { return isDown(); }
  public String m_90860_() { return getName(); }
  public void m_90848_(InputConstants.Key key) { setKey(key); }
  public boolean m_90862_() { return isUnbound(); }
  public boolean m_90832_(int keysym, int scancode) { return matches(keysym, scancode); }
  public Component m_90863_() { return getTranslatedKeyMessage(); }
  public static void m_90854_() { resetMapping(); }
}
