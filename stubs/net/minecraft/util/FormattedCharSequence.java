// Stand-in for Minecraft's FormattedCharSequence (net.minecraft.util): a laid-out line of styled text, visited code point by code point.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
  FormattedCharSequence EMPTY = sink -> true;

  boolean accept(FormattedCharSink sink);

  static FormattedCharSequence forward(String s, Style style) {
    return sink -> {
      for (int i = 0; i < s.length(); ) {
        int cp = s.codePointAt(i);
        if (!sink.accept(i, style, cp)) return false;
        i += Character.charCount(cp);
      }
      return true;
    };
  }
}
