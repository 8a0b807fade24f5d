// Stand-in for Minecraft's Style (net.minecraft.network.chat): immutable text style (colour, formats, click/hover events).
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;

public final class Style {
  public static final Style EMPTY = new Style(null, null, null, null, null, null, null, null);
  public static final Style f_131099_ = EMPTY;

  /**
   * Has no insertion or font field, although Minecraft's Style carries both alongside these, so
   * applyTo and equals ignore them.
   */
  private final TextColor color;
  private final Boolean bold, italic, underlined, strikethrough, obfuscated;
  private final ClickEvent clickEvent;
  private final HoverEvent hoverEvent;

  private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated,
      ClickEvent click, HoverEvent hover) {
    this.color = color; this.bold = bold; this.italic = italic; this.underlined = underlined;
    this.strikethrough = strikethrough; this.obfuscated = obfuscated; this.clickEvent = click; this.hoverEvent = hover;
  }

  public TextColor getColor() { return color; }
  public boolean isBold() { return bold == Boolean.TRUE; }
  public boolean isItalic() { return italic == Boolean.TRUE; }
  public boolean isUnderlined() { return underlined == Boolean.TRUE; }
  public boolean isStrikethrough() { return strikethrough == Boolean.TRUE; }
  public boolean isObfuscated() { return obfuscated == Boolean.TRUE; }
  public boolean isEmpty() { return this.equals(EMPTY); }
  public ClickEvent getClickEvent() { return clickEvent; }
  public HoverEvent getHoverEvent() { return hoverEvent; }

  public Style withColor(TextColor c) { return new Style(c, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent); }
  public Style withColor(ChatFormatting f) { return withColor(f == null ? null : TextColor.fromLegacyFormat(f)); }
  public Style withColor(int rgb) { return withColor(TextColor.fromRgb(rgb)); }
  public Style withBold(Boolean b) { return new Style(color, b, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent); }
  public Style withItalic(Boolean b) { return new Style(color, bold, b, underlined, strikethrough, obfuscated, clickEvent, hoverEvent); }
  public Style withUnderlined(Boolean b) { return new Style(color, bold, italic, b, strikethrough, obfuscated, clickEvent, hoverEvent); }
  public Style withStrikethrough(Boolean b) { return new Style(color, bold, italic, underlined, b, obfuscated, clickEvent, hoverEvent); }
  public Style withObfuscated(Boolean b) { return new Style(color, bold, italic, underlined, strikethrough, b, clickEvent, hoverEvent); }
  public Style withClickEvent(ClickEvent e) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, e, hoverEvent); }
  public Style withHoverEvent(HoverEvent e) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, e); }

  public Style applyFormat(ChatFormatting f) {
    switch (f) {
      case OBFUSCATED: return withObfuscated(true);
      case BOLD: return withBold(true);
      case STRIKETHROUGH: return withStrikethrough(true);
      case UNDERLINE: return withUnderlined(true);
      case ITALIC: return withItalic(true);
      case RESET: return EMPTY;
      default: return withColor(f);
    }
  }
  public Style applyFormats(ChatFormatting... fs) {
    Style s = this;
    for (ChatFormatting f : fs) s = s.applyFormat(f);
    return s;
  }
  /** Fields set on this style win; unset ones come from the parent. */
  public Style applyTo(Style p) {
    if (this == EMPTY) return p;
    if (p == EMPTY) return this;
    return new Style(color != null ? color : p.color, bold != null ? bold : p.bold, italic != null ? italic : p.italic,
        underlined != null ? underlined : p.underlined, strikethrough != null ? strikethrough : p.strikethrough,
        obfuscated != null ? obfuscated : p.obfuscated, clickEvent != null ? clickEvent : p.clickEvent,
        hoverEvent != null ? hoverEvent : p.hoverEvent);
  }

  // SRG names (1.20.1) used by the mod.
  public Style m_131140_(ChatFormatting f) { return withColor(f); }
  public Style m_178520_(int rgb) { return withColor(rgb); }
  public Style m_131142_(ClickEvent e) { return withClickEvent(e); }
  public Style m_131144_(HoverEvent e) { return withHoverEvent(e); }

  @Override public boolean equals(Object o) {
    return o instanceof Style s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold) && Objects.equals(italic, s.italic)
        && Objects.equals(underlined, s.underlined) && Objects.equals(strikethrough, s.strikethrough)
        && Objects.equals(obfuscated, s.obfuscated) && Objects.equals(clickEvent, s.clickEvent) && Objects.equals(hoverEvent, s.hoverEvent);
  }
  @Override public int hashCode() { return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent); }
  /**
   * Lists only colour, bold and italic; Minecraft's toString also prints the other formats, the
   * events, insertion and font.
   */
  @Override public String toString() { return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + "}"; }
}
