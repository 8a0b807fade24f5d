// Stand-in for Minecraft's Font (net.minecraft.client.gui): no glyphs; width is a plain per-character estimate (6 px), line height 9.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
  public static final int CHAR_WIDTH = 6;
  public final int lineHeight = 9, f_92710_ = 9;

  public int width(String s) { return s == null ? 0 : s.length() * CHAR_WIDTH; }
  public int width(FormattedText t) { return t == null ? 0 : width(t.getString()); }
  public int width(FormattedCharSequence s) {
    if (s == null) return 0;
    int[] n = {0};
    s.accept((i, style, cp) -> { n[0]++; return true; });
    return n[0] * CHAR_WIDTH;
  }

  public String plainSubstrByWidth(String s, int w) {
    int n = Math.max(0, Math.min(s.length(), w / CHAR_WIDTH));
    return s.substring(0, n);
  }

  public List<FormattedCharSequence> split(FormattedText text, int w) {
    List<FormattedCharSequence> out = new ArrayList<>();
    int per = Math.max(1, w / CHAR_WIDTH);
    for (String para : text.getString().split("\n", -1)) {
      StringBuilder line = new StringBuilder();
      for (String word : para.split(" ")) {
        if (line.length() > 0 && line.length() + 1 + word.length() > per) {
          out.add(FormattedCharSequence.forward(line.toString(), net.minecraft.network.chat.Style.EMPTY));
          line.setLength(0);
        }
        if (line.length() > 0) line.append(' ');
        line.append(word);
      }
      out.add(FormattedCharSequence.forward(line.toString(), net.minecraft.network.chat.Style.EMPTY));
    }
    return out;
  }

  public int wordWrapHeight(String s, int w) { return lineHeight * split(Component.literal(s), w).size(); }

  // SRG names (1.20.1)
  public int m_92895_(String s) { return width(s); }
  public int m_92852_(FormattedText t) { return width(t); }
  public String m_92834_(String s, int w) { return plainSubstrByWidth(s, w); }
  public List<FormattedCharSequence> m_92923_(FormattedText t, int w) { return split(t, w); }
}
