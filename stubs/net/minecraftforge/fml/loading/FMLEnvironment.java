// Stand-in for Forge's FMLEnvironment (net.minecraftforge.fml.loading): the running dist and production flag (set by the launcher).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** The stand-in game is a physical client with an integrated server. */
    public static Dist dist = Dist.CLIENT;
    /** True like an installed mod; false like a development run (config reads before load then throw). */
    public static boolean production = true;

    private FMLEnvironment() {
    }
}
