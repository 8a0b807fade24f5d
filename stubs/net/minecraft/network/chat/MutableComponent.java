// Stand-in for Minecraft's MutableComponent (net.minecraft.network.chat): a Component you can append to and restyle.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
  private final ComponentContents contents;
  private final List<Component> siblings = new ArrayList<>();
  private Style style = Style.EMPTY;

  MutableComponent(ComponentContents contents) { this.contents = contents; }
  public static MutableComponent create(ComponentContents contents) { return new MutableComponent(contents); }

  @Override public ComponentContents getContents() { return contents; }
  @Override public List<Component> getSiblings() { return siblings; }
  @Override public Style getStyle() { return style; }

  public MutableComponent setStyle(Style s) { style = s; return this; }
  public MutableComponent append(String s) { return append(Component.literal(s)); }
  public MutableComponent append(Component c) { siblings.add(c); return this; }
  MutableComponent appendAll(List<Component> cs) { siblings.addAll(cs); return this; }
  public MutableComponent withStyle(UnaryOperator<Style> op) { return setStyle(op.apply(style)); }
  public MutableComponent withStyle(Style s) { return setStyle(s.applyTo(style)); }
  public MutableComponent withStyle(ChatFormatting... fs) { return setStyle(style.applyFormats(fs)); }
  public MutableComponent withStyle(ChatFormatting f) { return setStyle(style.applyFormat(f)); }

  public MutableComponent m_7220_(Component c) { return append(c); }
  public MutableComponent m_130946_(String s) { return append(s); }
  public MutableComponent m_130940_(ChatFormatting f) { return withStyle(f); }
  public MutableComponent m_130944_(ChatFormatting... fs) { return withStyle(fs); }
  public MutableComponent m_130938_(UnaryOperator<Style> op) { return withStyle(op); }
  public MutableComponent m_130948_(Style s) { return withStyle(s); }
  public MutableComponent m_6270_(Style s) { return setStyle(s); }

  @Override public String toString() { return "Component{" + contents + ", style=" + style + ", siblings=" + siblings + "}"; }
  @Override public boolean equals(Object o) {
    return o instanceof MutableComponent m && m.contents.equals(contents) && m.style.equals(style) && m.siblings.equals(siblings);
  }
  @Override public int hashCode() { return java.util.Objects.hash(contents, style, siblings); }
}
