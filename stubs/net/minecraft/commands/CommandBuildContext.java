// Stand-in for Minecraft's CommandBuildContext (net.minecraft.commands): registry access handed to command registration (nothing is read from it here).
package net.minecraft.commands;

public class CommandBuildContext {
    public CommandBuildContext() {
    }
}
