// Stand-in for Minecraft's BlockState (net.minecraft.world.level.block.state): a block with property values; shared instances.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.TagFiles;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
  private final Block owner;
  private final Map<Property<?>, Comparable<?>> values;

  public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
    this.owner = owner;
    this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
  }

  public Block getBlock() { return owner; }
  public boolean is(Block b) { return owner == b; }
  /** Block tags: vanilla rows below + data/<ns>/tags/blocks/<path>.json on the classpath. */
  public boolean is(TagKey<Block> tag) {
    // Only dampens_vibrations is built in here, so other vanilla tags match a block only if a
    // classpath JSON lists it, unlike Minecraft's full vanilla tag set.
    return TagFiles.members("blocks", tag.location().toString(), VANILLA_TAGS).contains(owner.id());
  }
  private static final String[][] VANILLA_TAGS = {
      {"minecraft:dampens_vibrations", "white_wool", "orange_wool", "magenta_wool", "light_blue_wool", "yellow_wool", "lime_wool",
          "pink_wool", "gray_wool", "light_gray_wool", "cyan_wool", "purple_wool", "blue_wool", "brown_wool", "green_wool", "red_wool",
          "black_wool", "white_carpet", "orange_carpet", "magenta_carpet", "light_blue_carpet", "yellow_carpet", "lime_carpet", "pink_carpet",
          "gray_carpet", "light_gray_carpet", "cyan_carpet", "purple_carpet", "blue_carpet", "brown_carpet", "green_carpet", "red_carpet", "black_carpet"},
  };
  public boolean isAir() { return owner.properties().isAir(); }
  public boolean m_60795_() { return isAir(); }
  public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return owner.properties().hasCollision() ? Shapes.block() : Shapes.empty(); }
  public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos); }
  public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return getCollisionShape(level, pos); }
  public VoxelShape m_60742_(BlockGetter level, BlockPos pos, CollisionContext ctx) { return getCollisionShape(level, pos, ctx); }
  /**
   * Any non-air state is a full cube here, even portals, which have thin shapes in Minecraft.
   */
  public VoxelShape getShape(BlockGetter level, BlockPos pos) { return isAir() ? Shapes.empty() : Shapes.block(); }
  /** Full opaque cube (the stand-in's blocks are full cubes unless they have no collision). */
  public boolean isSolidRender(BlockGetter level, BlockPos pos) { return !isAir() && owner.properties().hasCollision(); }
  public boolean m_60804_(BlockGetter level, BlockPos pos) { return isSolidRender(level, pos); }
  public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return !isAir() && owner.properties().hasCollision(); }
  /**
   * Only air counts here; Minecraft also replaces plants, fluids and other replaceable blocks.
   */
  public boolean canBeReplaced() { return isAir(); }
  /**
   * Always false, even for blocks that have block entities in Minecraft.
   */
  public boolean hasBlockEntity() { return false; }
  /** No stand-in block takes its shape from its neighbours, so there is none to update. */
  public void updateNeighbourShapes(net.minecraft.world.level.Level level, BlockPos pos, int flags) { }
  public net.minecraft.world.phys.Vec3 getOffset(BlockGetter level, BlockPos pos) { return net.minecraft.world.phys.Vec3.ZERO; }
  public FluidState getFluidState() { return FluidState.EMPTY; }
  public FluidState m_60819_() { return getFluidState(); }
  public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.properties().destroyTime(); }

  public Collection<Property<?>> getProperties() { return values.keySet(); }
  public Map<Property<?>, Comparable<?>> getValues() { return values; }
  public boolean hasProperty(Property<?> p) { return values.containsKey(p); }
  @SuppressWarnings("unchecked")
  public <T extends Comparable<T>> T getValue(Property<T> p) {
    Comparable<?> v = values.get(p);
    if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + owner);
    return (T) v;
  }
  /**
   * Does not check that the value is one the property allows, which Minecraft rejects with
   * IllegalArgumentException.
   */
  public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> p, V v) {
    if (!values.containsKey(p)) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + owner);
    Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(values);
    m.put(p, v);
    return owner.stateFor(m);
  }

  @Override public String toString() {
    StringBuilder sb = new StringBuilder("Block{" + owner.id() + "}");
    if (!values.isEmpty()) {
      sb.append('[');
      boolean first = true;
      for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
        if (!first) sb.append(',');
        sb.append(e.getKey().getName()).append('=').append(e.getValue());
        first = false;
      }
      sb.append(']');
    }
    return sb.toString();
  }
}
