// Stand-in for Minecraft's Holder (net.minecraft.core): a reference to a (possibly registered) value.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.HashSet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
  T value();
  Optional<ResourceKey<T>> unwrapKey();
  default boolean isBound() { return true; }
  default boolean is(ResourceLocation id) { return unwrapKey().map(k -> k.location().equals(id)).orElse(false); }
  default boolean is(ResourceKey<T> key) { return unwrapKey().map(k -> k == key).orElse(false); }
  default boolean is(TagKey<T> tag) { return false; }
  default T m_203334_() { return value(); }

  static <T> Holder<T> direct(T value) { return new Direct<>(value); }

  record Direct<T>(T value) implements Holder<T> {
    @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
  }

  class Reference<T> implements Holder<T> {
    private final ResourceKey<T> key;
    private T value;
    private final Set<TagKey<T>> tags = new HashSet<>();

    public Reference(ResourceKey<T> key, T value) { this.key = key; this.value = value; }

    public ResourceKey<T> key() { return key; }
    @Override public T value() {
      if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "'");
      return value;
    }
    public void bindValue(T v) { value = v; }
    @Override public boolean isBound() { return value != null; }
    @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }
    /**
     * Tags only accumulate through bindTag and are never cleared, so membership is whatever the
     * host has added; the game's Reference instead replaces its whole tag set whenever tags are
     * bound.
     */
    @Override public boolean is(TagKey<T> tag) { return tags.contains(tag); }
    /** Stand-in: tag membership given by the host (no datapacks are loaded). */
    public void bindTag(TagKey<T> tag) { tags.add(tag); }
    @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
  }
}
