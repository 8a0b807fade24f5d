// Stand-in for Minecraft's CollisionContext (net.minecraft.world.phys.shapes): who is colliding (unused by the plain shapes).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
  CollisionContext EMPTY = new CollisionContext() { };
  static CollisionContext empty() { return EMPTY; }
  static CollisionContext m_82749_() { return empty(); }
  static CollisionContext of(Entity e) { return EMPTY; }
}
