// Stand-in for Forge's LogicalSide (net.minecraftforge.fml): logical client or server.
package net.minecraftforge.fml;

public enum LogicalSide {
    CLIENT, SERVER
}
