// Stand-in for Forge's IModFile (net.minecraftforge.forgespi.locating): a mod's file, resolving resources in it.
package net.minecraftforge.forgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    Path findResource(String... pathName);
}
