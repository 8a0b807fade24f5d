// Stand-in for Minecraft's Component (net.minecraft.network.chat): chat text — contents, style, siblings; getString resolves translations.
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component extends com.mojang.brigadier.Message, FormattedText {
  ComponentContents getContents();
  List<Component> getSiblings();
  Style getStyle();

  @Override default String getString() {
    StringBuilder sb = new StringBuilder(getContents().text());
    for (Component c : getSiblings()) sb.append(c.getString());
    return sb.toString();
  }
  default MutableComponent copy() { return MutableComponent.create(getContents()).setStyle(getStyle()).appendAll(getSiblings()); }
  default MutableComponent plainCopy() { return MutableComponent.create(getContents()); }

  static MutableComponent literal(String text) { return MutableComponent.create(new LiteralContents(text)); }
  static MutableComponent translatable(String key) { return MutableComponent.create(new TranslatableContents(key, null, TranslatableContents.NO_ARGS)); }
  static MutableComponent translatable(String key, Object... args) { return MutableComponent.create(new TranslatableContents(key, null, args)); }
  static MutableComponent translatableWithFallback(String key, String fallback) { return MutableComponent.create(new TranslatableContents(key, fallback, TranslatableContents.NO_ARGS)); }
  static MutableComponent translatableWithFallback(String key, String fallback, Object... args) { return MutableComponent.create(new TranslatableContents(key, fallback, args)); }
  static MutableComponent empty() { return MutableComponent.create(ComponentContents.EMPTY); }
  static Component nullToEmpty(String s) { return s != null ? literal(s) : empty(); }

  // SRG names (1.20.1) used by the mod.
  static MutableComponent m_237113_(String text) { return literal(text); }
  static MutableComponent m_237115_(String key) { return translatable(key); }
  static MutableComponent m_237110_(String key, Object... args) { return translatable(key, args); }
  static MutableComponent m_264568_(String key, String fallback) { return translatableWithFallback(key, fallback); }
  static MutableComponent m_237119_() { return empty(); }
  default ComponentContents m_214077_() { return getContents(); }
  default List<Component> m_7360_() { return getSiblings(); }
  default Style m_7383_() { return getStyle(); }
  default MutableComponent m_6881_() { return copy(); }
}
