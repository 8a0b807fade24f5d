// Stand-in for Minecraft's Block (net.minecraft.world.level.block): properties, default state, shared state instances, state ids.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.core.registries.BuiltInRegistries;

public class Block implements ItemLike {
  /** Every state of every block, indexed by its id (Block.getId/stateById). */
  private static final List<BlockState> BLOCK_STATE_REGISTRY = new ArrayList<>();

  public static final int UPDATE_NEIGHBORS = 1, UPDATE_CLIENTS = 2, UPDATE_INVISIBLE = 4, UPDATE_IMMEDIATE = 8,
      UPDATE_KNOWN_SHAPE = 16, UPDATE_SUPPRESS_DROPS = 32, UPDATE_MOVE_BY_PISTON = 64, UPDATE_ALL = 3;

  private final Properties properties;
  private final List<Property<?>> stateProperties;
  private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
  private final BlockState defaultState;

  public Block(Properties properties) { this(properties, new Property<?>[0]); }
  protected Block(Properties properties, Property<?>... props) {
    this.properties = properties;
    this.stateProperties = List.of(props);
    enumerate(0, new LinkedHashMap<>());
    Map<Property<?>, Comparable<?>> first = new LinkedHashMap<>();
    // The default takes each property's first possible value; Minecraft blocks set their own
    // default in their constructors, so it can differ.
    for (Property<?> p : props) first.put(p, p.getPossibleValues().iterator().next());
    this.defaultState = stateFor(first);
  }

  private void enumerate(int i, LinkedHashMap<Property<?>, Comparable<?>> acc) {
    if (i == stateProperties.size()) { stateFor(acc); return; }
    Property<?> p = stateProperties.get(i);
    for (Comparable<?> v : p.getPossibleValues()) {
      acc.put(p, v);
      enumerate(i + 1, acc);
    }
    acc.remove(p);
  }

  /** The shared state instance with exactly these values. */
  public synchronized BlockState stateFor(Map<Property<?>, Comparable<?>> values) {
    return states.computeIfAbsent(new LinkedHashMap<>(values), v -> {
      BlockState s = new BlockState(this, v);
      synchronized (BLOCK_STATE_REGISTRY) { BLOCK_STATE_REGISTRY.add(s); }
      return s;
    });
  }

  public Properties properties() { return properties; }
  public BlockState defaultBlockState() { return defaultState; }
  public static int getId(BlockState s) { synchronized (BLOCK_STATE_REGISTRY) { int i = BLOCK_STATE_REGISTRY.indexOf(s); return Math.max(i, 0); } }
  public static BlockState stateById(int id) {
    synchronized (BLOCK_STATE_REGISTRY) { return id >= 0 && id < BLOCK_STATE_REGISTRY.size() ? BLOCK_STATE_REGISTRY.get(id) : Blocks.AIR.defaultBlockState(); }
  }

  /** "namespace:path" of this block in the block registry. */
  public String id() {
    var key = BuiltInRegistries.BLOCK.getKey(this);
    return key == null ? "unregistered" : key.toString();
  }
  /** minecraft:blocks/<path>, or BuiltInLootTables.EMPTY for air. */
  public net.minecraft.resources.ResourceLocation getLootTable() {
    if (properties.isAir()) return net.minecraft.world.level.storage.loot.BuiltInLootTables.EMPTY;
    var key = BuiltInRegistries.BLOCK.getKey(this);
    return key == null ? net.minecraft.world.level.storage.loot.BuiltInLootTables.EMPTY : new net.minecraft.resources.ResourceLocation(key.getNamespace(), "blocks/" + key.getPath());
  }
  public String getDescriptionId() { return "block." + id().replace(':', '.'); }
  /**
   * Always Items.AIR here, unlike Minecraft, where a block that has an item form, such as stone,
   * gives that item.
   */
  @Override public Item asItem() { return net.minecraft.world.item.Items.AIR; }
  @Override public String toString() { return "Block{" + id() + "}"; }

  public static class Properties {
    private boolean hasCollision = true;
    private boolean isAir;
    private float destroyTime;
    private float explosionResistance;

    public boolean hasCollision() { return hasCollision; }
    public boolean isAir() { return isAir; }
    public float destroyTime() { return destroyTime; }

    public static Properties of() { return new Properties(); }
    public Properties noCollission() { hasCollision = false; return this; }
    public Properties air() { isAir = true; return this; }
    public Properties strength(float destroy, float resist) { destroyTime = destroy; explosionResistance = resist; return this; }
    public Properties strength(float both) { return strength(both, both); }
  }
}
