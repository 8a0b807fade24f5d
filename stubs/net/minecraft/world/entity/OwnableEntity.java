// Stand-in for Minecraft's OwnableEntity (net.minecraft.world.entity): an entity with an owner (tamed animals).
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
  UUID getOwnerUUID();
  Entity getOwner();
}
