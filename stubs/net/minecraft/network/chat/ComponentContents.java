// Stand-in for Minecraft's ComponentContents (net.minecraft.network.chat): the own text of one component (literal or translatable).
package net.minecraft.network.chat;

public interface ComponentContents {
  ComponentContents EMPTY = new ComponentContents() {
    @Override public String text() { return ""; }
    @Override public String toString() { return "empty"; }
  };
  /** Stand-in: this part's resolved plain text (children not included). */
  String text();
}
