// Stand-in for Minecraft's ChatVisiblity (net.minecraft.world.entity.player).
package net.minecraft.world.entity.player;

public enum ChatVisiblity { FULL, SYSTEM, HIDDEN }
