// Stand-in for Minecraft's Options (net.minecraft.client): the vanilla key mappings, camera type, hide-gui and a few option values; save() writes the key bindings to options.txt and load() reads them back.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.io.File;
import net.minecraft.world.entity.player.ChatVisiblity;

/**
 * Holds only the key bindings, camera type, HUD hiding and a few option values; unlike Minecraft's
 * Options, whose constructor itself reads options.txt, this one reads the file only when load() is
 * called, and save() writes just the key bindings, dropping every other line the file held.
 */
public class Options {
  public final KeyMapping keyUp = new KeyMapping("key.forward", 87, "key.categories.movement");
  public final KeyMapping keyLeft = new KeyMapping("key.left", 65, "key.categories.movement");
  public final KeyMapping keyDown = new KeyMapping("key.back", 83, "key.categories.movement");
  public final KeyMapping keyRight = new KeyMapping("key.right", 68, "key.categories.movement");
  public final KeyMapping keyJump = new KeyMapping("key.jump", 32, "key.categories.movement");
  public final KeyMapping keyShift = new KeyMapping("key.sneak", 340, "key.categories.movement");
  public final KeyMapping keySprint = new KeyMapping("key.sprint", 341, "key.categories.movement");
  public final KeyMapping keyInventory = new KeyMapping("key.inventory", 69, "key.categories.inventory");
  public final KeyMapping keyDrop = new KeyMapping("key.drop", 81, "key.categories.inventory");
  public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
  public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, "key.categories.gameplay");
  public final KeyMapping keyChat = new KeyMapping("key.chat", 84, "key.categories.multiplayer");
  public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];
  public KeyMapping[] keyMappings;

  // SRG twins of the key fields (same objects)
  public final KeyMapping f_92085_ = keyUp, f_92086_ = keyLeft, f_92087_ = keyDown, f_92088_ = keyRight,
      f_92089_ = keyJump, f_92090_ = keyShift, f_92091_ = keySprint, f_92092_ = keyInventory, f_92094_ = keyDrop,
      f_92095_ = keyUse, f_92096_ = keyAttack, f_92098_ = keyChat;
  public final KeyMapping[] f_92056_ = keyHotbarSlots;
  public KeyMapping[] f_92059_;

  public boolean hideGui, f_92062_;
  public boolean pauseOnLostFocus = true, f_92126_ = true;
  public int renderDistance = 12;

  private CameraType cameraType = CameraType.FIRST_PERSON;
  private final OptionInstance<ChatVisiblity> chatVisibility = new OptionInstance<>(ChatVisiblity.FULL);
  private final OptionInstance<Integer> fov = new OptionInstance<>(70);
  private final OptionInstance<Double> gamma = new OptionInstance<>(0.5);
  private final File optionsFile;

  public Options(Minecraft mc, File gameDirectory) {
    for (int i = 0; i < 9; i++) {
      keyHotbarSlots[i] = new KeyMapping("key.hotbar." + (i + 1), 49 + i, "key.categories.inventory");
    }
    keyMappings = f_92059_ = new KeyMapping[] {keyAttack, keyUse, keyUp, keyLeft, keyDown, keyRight, keyJump,
        keyShift, keySprint, keyDrop, keyInventory, keyChat, keyHotbarSlots[0], keyHotbarSlots[1],
        keyHotbarSlots[2], keyHotbarSlots[3], keyHotbarSlots[4], keyHotbarSlots[5], keyHotbarSlots[6],
        keyHotbarSlots[7], keyHotbarSlots[8]};
    this.optionsFile = new File(gameDirectory, "options.txt");
  }

  /** Sets the key-mapping list under both names (Forge's RegisterKeyMappingsEvent appends to it). */
  public void setKeyMappings(KeyMapping[] all) { keyMappings = f_92059_ = all; }

  public void setHideGui(boolean hide) { hideGui = f_92062_ = hide; }

  public CameraType getCameraType() { return cameraType; }
  public void setCameraType(CameraType t) { cameraType = t; }
  public void setKey(KeyMapping k, InputConstants.Key key) { k.setKey(key); }
  /** Writes every binding to options.txt as {@code key_NAME:KEY}, as the game keeps them. */
  public void save() {
    StringBuilder out = new StringBuilder();
    for (KeyMapping k : keyMappings) out.append("key_").append(k.getName()).append(':').append(k.saveString()).append('\n');
    try {
      java.nio.file.Files.writeString(optionsFile.toPath(), out);
    } catch (java.io.IOException e) {
      throw new java.io.UncheckedIOException(e);
    }
  }

  /** Reads the bindings options.txt keeps (once the mods' keys are registered). */
  public void load() {
    if (!optionsFile.exists()) return;
    try {
      for (String line : java.nio.file.Files.readAllLines(optionsFile.toPath())) {
        int cut = line.indexOf(':');
        if (!line.startsWith("key_") || cut < 0) continue;
        KeyMapping k = KeyMapping.byName(line.substring(4, cut));
        if (k != null) k.setKey(InputConstants.getKey(line.substring(cut + 1)));
      }
    } catch (java.io.IOException e) {
      throw new java.io.UncheckedIOException(e);
    }
    KeyMapping.resetMapping();
  }
  /**
   * Returns the plain setting, whereas Minecraft's also caps it at the server's view distance when
   * one has been sent.
   */
  public int getEffectiveRenderDistance() { return renderDistance; }
  public OptionInstance<ChatVisiblity> chatVisibility() { return chatVisibility; }
  public OptionInstance<Integer> fov() { return fov; }
  public OptionInstance<Double> gamma() { return gamma; }

  // SRG names (1.20.1)
  public CameraType m_92176_() { return getCameraType(); }
  public void m_92157_(CameraType t) { setCameraType(t); }
  public void m_92159_(KeyMapping k, InputConstants.Key key) { setKey(k, key); }
  public void m_92169_() { save(); }
  public OptionInstance<ChatVisiblity> m_232090_() { return chatVisibility(); }
}
