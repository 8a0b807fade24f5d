// Stand-in for Minecraft's GameRules (net.minecraft.world.level): registered rule keys with typed values, saved as NBT.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

public class GameRules {
  private static final Map<Key<?>, Type<?>> GAME_RULE_TYPES = new LinkedHashMap<>();

  public static final Key<BooleanValue> RULE_MOBGRIEFING = register("mobGriefing", Category.MOBS, BooleanValue.create(true));
  public static final Key<BooleanValue> RULE_KEEPINVENTORY = register("keepInventory", Category.PLAYER, BooleanValue.create(false));

  public enum Category { PLAYER, MOBS, SPAWNING, DROPS, UPDATES, CHAT, MISC }

  public static <T extends Value<T>> Key<T> register(String name, Category category, Type<T> type) {
    Key<T> key = new Key<>(name, category);
    if (GAME_RULE_TYPES.put(key, type) != null) throw new IllegalStateException("Duplicate game rule registration for " + name);
    return key;
  }
  public static <T extends Value<T>> Key<T> m_46189_(String name, Category category, Type<T> type) { return register(name, category, type); }

  private final Map<Key<?>, Value<?>> rules = new LinkedHashMap<>();

  public GameRules() {
    GAME_RULE_TYPES.forEach((k, t) -> rules.put(k, t.createRule()));
  }

  @SuppressWarnings("unchecked")
  public <T extends Value<T>> T getRule(Key<T> key) {
    Value<?> v = rules.get(key);
    if (v == null) {  // registered after this GameRules was made
      Type<?> t = GAME_RULE_TYPES.get(key);
      if (t == null) throw new IllegalArgumentException("Unknown game rule " + key);
      v = t.createRule();
      rules.put(key, v);
    }
    return (T) v;
  }
  public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }
  public boolean m_46207_(Key<BooleanValue> key) { return getBoolean(key); }
  public int getInt(Key<IntegerValue> key) { return getRule(key).get(); }

  /** Looks a rule up by its name (for a /gamerule-style console). */
  public Value<?> byName(String name) {
    for (Key<?> k : GAME_RULE_TYPES.keySet()) if (k.getId().equals(name)) return getRule((Key) k);
    return null;
  }

  public CompoundTag createTag() {
    CompoundTag tag = new CompoundTag();
    rules.forEach((k, v) -> tag.putString(k.getId(), v.serialize()));
    return tag;
  }
  public void loadFromTag(CompoundTag tag) {
    for (Key<?> k : GAME_RULE_TYPES.keySet()) {
      if (tag.contains(k.getId())) getRule((Key) k).deserialize(tag.getString(k.getId()));
    }
  }

  public static final class Key<T extends Value<T>> {
    final String id;
    private final Category category;
    public Key(String id, Category category) { this.id = id; this.category = category; }
    public String getId() { return id; }
    public Category getCategory() { return category; }
    @Override public String toString() { return id; }
  }

  public static class Type<T extends Value<T>> {
    private final Function<Type<T>, T> constructor;
    Type(Function<Type<T>, T> constructor) { this.constructor = constructor; }
    public T createRule() { return constructor.apply(this); }
  }

  public abstract static class Value<T extends Value<T>> {
    protected final Type<T> type;
    protected Value(Type<T> type) { this.type = type; }
    public abstract String serialize();
    protected abstract void deserialize(String s);
    @Override public String toString() { return serialize(); }
  }

  public static class BooleanValue extends Value<BooleanValue> {
    private boolean value;
    public BooleanValue(Type<BooleanValue> type, boolean value) { super(type); this.value = value; }
    public static Type<BooleanValue> create(boolean def) { return new Type<>(t -> new BooleanValue(t, def)); }
    public static Type<BooleanValue> m_46250_(boolean def) { return create(def); }
    public boolean get() { return value; }
    /**
     * The server argument is ignored and no change callback runs, unlike Minecraft, where setting
     * a rule notifies its change listener.
     */
    public void set(boolean v, MinecraftServer server) { value = v; }
    @Override public String serialize() { return Boolean.toString(value); }
    @Override protected void deserialize(String s) { value = Boolean.parseBoolean(s); }
  }

  public static class IntegerValue extends Value<IntegerValue> {
    private int value;
    public IntegerValue(Type<IntegerValue> type, int value) { super(type); this.value = value; }
    public static Type<IntegerValue> create(int def) { return new Type<>(t -> new IntegerValue(t, def)); }
    public int get() { return value; }
    /**
     * The server argument is ignored and no change callback runs, unlike Minecraft, where setting
     * a rule notifies its change listener.
     */
    public void set(int v, MinecraftServer server) { value = v; }
    @Override public String serialize() { return Integer.toString(value); }
    @Override protected void deserialize(String s) {
      // Unparsable text keeps the old value here, while Minecraft sets the rule to 0.
      try { value = Integer.parseInt(s); } catch (NumberFormatException ignored) { }
    }
  }
}
