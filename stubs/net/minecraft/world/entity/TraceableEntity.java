// Stand-in for Minecraft's TraceableEntity (net.minecraft.world.entity): an entity that knows who caused it.
package net.minecraft.world.entity;

public interface TraceableEntity {
  Entity getOwner();
}
