// Stand-in for Minecraft's TranslatableContents (net.minecraft.network.chat.contents): a language key with %s / %1$s arguments, resolved via Language.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public class TranslatableContents implements ComponentContents {
  public static final Object[] NO_ARGS = new Object[0];
  private final String key, fallback;
  private final Object[] args;

  public TranslatableContents(String key, String fallback, Object[] args) {
    this.key = key; this.fallback = fallback; this.args = args == null ? NO_ARGS : args;
  }

  public String getKey() { return key; }
  public String getFallback() { return fallback; }
  public Object[] getArgs() { return args; }
  public String m_237508_() { return getKey(); }
  public Object[] m_237523_() { return getArgs(); }

  @Override public String text() {
    String fmt = fallback != null ? Language.getInstance().getOrDefault(key, fallback) : Language.getInstance().getOrDefault(key);
    return format(fmt);
  }

  private String format(String fmt) {
    StringBuilder out = new StringBuilder();
    int next = 0, i = 0;
    while (i < fmt.length()) {
      char c = fmt.charAt(i);
      if (c != '%' || i + 1 >= fmt.length()) { out.append(c); i++; continue; }
      char d = fmt.charAt(i + 1);
      if (d == '%') { out.append('%'); i += 2; continue; }
      if (d == 's') { out.append(arg(next++)); i += 2; continue; }
      int j = i + 1;
      while (j < fmt.length() && Character.isDigit(fmt.charAt(j))) j++;
      if (j > i + 1 && j + 1 < fmt.length() && fmt.charAt(j) == '$' && fmt.charAt(j + 1) == 's') {
        out.append(arg(Integer.parseInt(fmt.substring(i + 1, j)) - 1));
        i = j + 2;
        continue;
      }
      out.append(c); i++;
    }
    return out.toString();
  }
  private String arg(int idx) {
    // An out-of-range index gives an empty string here; Minecraft treats it as a format error and
    // shows the raw text.
    if (idx < 0 || idx >= args.length) return "";
    Object a = args[idx];
    // Component arguments are flattened to plain text, whereas Minecraft keeps their styling.
    return a instanceof Component comp ? comp.getString() : String.valueOf(a);
  }

  @Override public boolean equals(Object o) {
    return o instanceof TranslatableContents t && t.key.equals(key) && java.util.Objects.equals(t.fallback, fallback) && Arrays.equals(t.args, args);
  }
  @Override public int hashCode() { return key.hashCode() * 31 + Arrays.hashCode(args); }
  @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
