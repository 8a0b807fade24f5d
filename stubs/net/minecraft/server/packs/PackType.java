// Stand-in for Minecraft's PackType (net.minecraft.server.packs): assets (client) or data (server).
package net.minecraft.server.packs;

public enum PackType {
  CLIENT_RESOURCES("assets"), SERVER_DATA("data");
  private final String directory;
  PackType(String directory) { this.directory = directory; }
  public String getDirectory() { return directory; }
}
