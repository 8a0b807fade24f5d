// Stand-in for Forge's FMLLoader (net.minecraftforge.fml.loading): production flag and dist, read from FMLEnvironment.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLLoader {
    private FMLLoader() {
    }

    public static boolean isProduction() {
        return FMLEnvironment.production;
    }

    public static Dist getDist() {
        return FMLEnvironment.dist;
    }
}
