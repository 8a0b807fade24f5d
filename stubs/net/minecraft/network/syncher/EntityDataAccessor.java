// Stand-in for Minecraft's EntityDataAccessor (net.minecraft.network.syncher): the (id, serializer) key of one synched entity value.
package net.minecraft.network.syncher;

public class EntityDataAccessor<T> {
  private final int id;
  private final EntityDataSerializer<T> serializer;

  public EntityDataAccessor(int id, EntityDataSerializer<T> serializer) { this.id = id; this.serializer = serializer; }

  public int getId() { return id; }
  public EntityDataSerializer<T> getSerializer() { return serializer; }
  /** 1.20.5+ record accessor name (version-B files). */
  public EntityDataSerializer<T> serializer() { return serializer; }
  public int m_135015_() { return getId(); }

  @Override public boolean equals(Object o) { return o instanceof EntityDataAccessor<?> a && a.id == id; }
  @Override public int hashCode() { return id; }
  @Override public String toString() { return "<entity data: " + id + ">"; }
}
