// Stand-in for Minecraft's FormattedText (net.minecraft.network.chat): text that can be laid out (Component is one).
package net.minecraft.network.chat;

public interface FormattedText {
  FormattedText EMPTY = () -> "";
  String getString();
  static FormattedText of(String s) { return () -> s; }
}
