// Stand-in for Minecraft's NbtUtils (net.minecraft.nbt): UUID, GameProfile and BlockState to/from NBT.
package net.minecraft.nbt;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class NbtUtils {
  private NbtUtils() {}

  public static IntArrayTag createUUID(UUID id) {
    long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
    return new IntArrayTag(new int[] {(int) (m >> 32), (int) m, (int) (l >> 32), (int) l});
  }
  public static UUID loadUUID(Tag tag) {
    if (!(tag instanceof IntArrayTag t) || t.size() != 4)
      throw new IllegalArgumentException("Expected UUID-Tag to be of type IntArrayTag with length 4, but found " + tag);
    int[] a = t.getAsArray();
    return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
  }

  public static GameProfile readGameProfile(CompoundTag tag) {
    String name = tag.contains("Name", Tag.TAG_STRING) ? tag.getString("Name") : null;
    UUID id = tag.hasUUID("Id") ? tag.getUUID("Id") : null;
    try {
      GameProfile p = new GameProfile(id, name);
      if (tag.contains("Properties", Tag.TAG_COMPOUND)) {
        CompoundTag props = tag.getCompound("Properties");
        for (String key : props.getAllKeys()) {
          ListTag list = props.getList(key, Tag.TAG_COMPOUND);
          for (int i = 0; i < list.size(); i++) {
            CompoundTag v = list.getCompound(i);
            String value = v.getString("Value");
            p.getProperties().put(key, v.contains("Signature", Tag.TAG_STRING) ? new Property(key, value, v.getString("Signature")) : new Property(key, value));
          }
        }
      }
      return p;
    } catch (Throwable t) {
      return null;
    }
  }
  public static CompoundTag writeGameProfile(CompoundTag tag, GameProfile p) {
    if (p.getName() != null && !p.getName().isEmpty()) tag.putString("Name", p.getName());
    if (p.getId() != null) tag.putUUID("Id", p.getId());
    if (!p.getProperties().isEmpty()) {
      CompoundTag props = new CompoundTag();
      for (String key : p.getProperties().keySet()) {
        ListTag list = new ListTag();
        for (Property prop : p.getProperties().get(key)) {
          CompoundTag v = new CompoundTag();
          v.putString("Value", prop.getValue());
          if (prop.hasSignature()) v.putString("Signature", prop.getSignature());
          list.add(v);
        }
        props.put(key, list);
      }
      tag.put("Properties", props);
    }
    return tag;
  }
  public static GameProfile m_129228_(CompoundTag tag) { return readGameProfile(tag); }
  public static CompoundTag m_129230_(CompoundTag tag, GameProfile p) { return writeGameProfile(tag, p); }

  /** {Name: block id, Properties: {name: value}}. */
  public static CompoundTag writeBlockState(BlockState state) {
    CompoundTag tag = new CompoundTag();
    ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
    tag.putString("Name", id == null ? "minecraft:air" : id.toString());
    Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> values = state.getValues();
    if (!values.isEmpty()) {
      CompoundTag props = new CompoundTag();
      values.forEach((p, v) -> props.putString(p.getName(), valueName(p, v)));
      tag.put("Properties", props);
    }
    return tag;
  }
  @SuppressWarnings("unchecked")
  private static <T extends Comparable<T>> String valueName(net.minecraft.world.level.block.state.properties.Property<T> p, Comparable<?> v) {
    return p.getName((T) v);
  }

  public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) {
    if (!tag.contains("Name", Tag.TAG_STRING)) return Blocks.AIR.defaultBlockState();
    ResourceLocation id = new ResourceLocation(tag.getString("Name"));
    Optional<Holder.Reference<Block>> block = blocks.get(ResourceKey.create(Registries.BLOCK, id));
    if (block.isEmpty()) return Blocks.AIR.defaultBlockState();
    BlockState state = block.get().value().defaultBlockState();
    if (tag.contains("Properties", Tag.TAG_COMPOUND)) {
      CompoundTag props = tag.getCompound("Properties");
      for (net.minecraft.world.level.block.state.properties.Property<?> p : state.getProperties()) {
        if (props.contains(p.getName(), Tag.TAG_STRING)) state = setValue(state, p, props.getString(p.getName()));
      }
    }
    return state;
  }
  private static <T extends Comparable<T>> BlockState setValue(BlockState s, net.minecraft.world.level.block.state.properties.Property<T> p, String value) {
    Optional<T> v = p.getValue(value);
    // A value the property cannot parse leaves the state unchanged with no message. Minecraft also
    // keeps the state but logs a warning naming the property, the value and the block state.
    return v.isPresent() ? s.setValue(p, v.get()) : s;
  }
}
