// Stand-in for Forge's IModFileInfo (net.minecraftforge.forgespi.language): info about a mod's file.
package net.minecraftforge.forgespi.language;

import net.minecraftforge.forgespi.locating.IModFile;

public interface IModFileInfo {
    IModFile getFile();
}
