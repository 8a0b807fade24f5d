// Stand-in for Minecraft's Font (net.minecraft.client.gui): no glyphs; width is a plain per-character estimate (6 px), line height 9;
// drawing rasterises nothing but keeps a record of the texts given, in draw order, for the host's frame.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class Font {
  public static final int CHAR_WIDTH = 6;
  public final int lineHeight = 9, f_92710_ = 9;
  /** The texts drawn since the host's frame began ("x,y text", at screen position), in draw order. */
  private static final List<String> DRAWN = new ArrayList<>();

  public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }

  /** Draws a line of text: nothing is rasterised; the text and where the pose puts it join the frame's record. */
  public int drawInBatch(String s, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffers,
                         DisplayMode mode, int background, int light) {
    Vector3f at = pose.transformPosition(x, y, 0f, new Vector3f());
    DRAWN.add(Math.round(at.x) + "," + Math.round(at.y) + " " + s);
    return (int) x + width(s);
  }

  public int drawInBatch(FormattedCharSequence s, float x, float y, int color, boolean shadow, Matrix4f pose,
                         MultiBufferSource buffers, DisplayMode mode, int background, int light) {
    StringBuilder text = new StringBuilder();
    s.accept((i, style, cp) -> { text.appendCodePoint(cp); return true; });
    return drawInBatch(text.toString(), x, y, color, shadow, pose, buffers, mode, background, light);
  }

  /** Host hook: the record so far, and clears it for the next frame. */
  public static List<String> takeDrawn() {
    List<String> out = List.copyOf(DRAWN);
    DRAWN.clear();
    return out;
  }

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
