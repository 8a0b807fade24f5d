// Stand-in for Forge's Dist (net.minecraftforge.api.distmarker): physical client or dedicated server.
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }
}
