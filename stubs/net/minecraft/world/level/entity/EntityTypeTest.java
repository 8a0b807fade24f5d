// Stand-in for Minecraft's EntityTypeTest (net.minecraft.world.level.entity): narrows an entity to a type.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
  static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> cls) {
    return new EntityTypeTest<>() {
      @Override public T tryCast(B b) { return cls.isInstance(b) ? cls.cast(b) : null; }
      @Override public Class<? extends B> getBaseClass() { return cls; }
    };
  }
  T tryCast(B b);
  Class<? extends B> getBaseClass();
}
