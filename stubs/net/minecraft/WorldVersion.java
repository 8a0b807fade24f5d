// Stand-in for Minecraft's WorldVersion (net.minecraft): a game version's pack formats.
package net.minecraft;

import net.minecraft.server.packs.PackType;

public interface WorldVersion {
  int getPackVersion(PackType type);
}
