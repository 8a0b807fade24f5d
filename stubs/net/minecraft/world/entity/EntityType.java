// Stand-in for Minecraft's EntityType (net.minecraft.world.entity): factory, category, size, registry id; Builder.
package net.minecraft.world.entity;

import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.TagFiles;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;

/**
 * Turns a feet position into a box width wide, centred on x and z; lacks vanilla's scale methods.
 */
public class EntityType<T extends Entity> implements EntityTypeTest<Entity, T> {
  /**
   * All vanilla-built constants keep the builder's tracking range 5 and update interval 3. Vanilla
   * gives PLAYER a range of 32 and an interval of 2 and turns saving and summoning off, but here
   * canSerialize is true.
   */
  public static final EntityType<Player> PLAYER = vanilla("player", Builder.<Player>of(null, MobCategory.MISC).sized(0.6F, 1.8F));
  public static final EntityType<ItemEntity> ITEM = vanilla("item", Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
  public static final EntityType<Arrow> ARROW = vanilla("arrow", Builder.<Arrow>of(Arrow::new, MobCategory.MISC).sized(0.5F, 0.5F));

  public static final EntityType<net.minecraft.world.entity.decoration.ArmorStand> ARMOR_STAND = vanilla("armor_stand", Builder.<net.minecraft.world.entity.decoration.ArmorStand>of(net.minecraft.world.entity.decoration.ArmorStand::new, MobCategory.MISC).sized(0.5F, 1.975F));
  public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY = vanilla("block_display", Builder.<Display.BlockDisplay>of(Display.BlockDisplay::new, MobCategory.MISC).sized(0.0F, 0.0F));
  public static final EntityType<net.minecraft.world.entity.monster.Zombie> ZOMBIE = vanilla("zombie", Builder.<net.minecraft.world.entity.monster.Zombie>of(net.minecraft.world.entity.monster.Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
  public static final EntityType<net.minecraft.world.entity.monster.Skeleton> SKELETON = vanilla("skeleton", Builder.<net.minecraft.world.entity.monster.Skeleton>of(net.minecraft.world.entity.monster.Skeleton::new, MobCategory.MONSTER).sized(0.6F, 1.99F));
  // Vanilla types the mod names for identity only (compared, listed, tagged); the stand-in does not create them.
  public static final EntityType<Entity> ALLAY = identity("allay");
  public static final EntityType<Entity> ARMADILLO = identity("armadillo");
  public static final EntityType<Entity> AXOLOTL = identity("axolotl");
  public static final EntityType<Entity> BAT = identity("bat");
  public static final EntityType<Entity> BEE = identity("bee");
  public static final EntityType<Entity> BLAZE = identity("blaze");
  public static final EntityType<Entity> BOGGED = identity("bogged");
  public static final EntityType<Entity> BREEZE = identity("breeze");
  public static final EntityType<Entity> CAMEL = identity("camel");
  public static final EntityType<Entity> CAT = identity("cat");
  public static final EntityType<Entity> CAVE_SPIDER = identity("cave_spider");
  public static final EntityType<Entity> CHICKEN = identity("chicken");
  public static final EntityType<Entity> COD = identity("cod");
  public static final EntityType<Entity> COW = identity("cow");
  public static final EntityType<Entity> CREEPER = identity("creeper");
  public static final EntityType<Entity> DOLPHIN = identity("dolphin");
  public static final EntityType<Entity> DONKEY = identity("donkey");
  public static final EntityType<Entity> DROWNED = identity("drowned");
  public static final EntityType<Entity> ELDER_GUARDIAN = identity("elder_guardian");
  public static final EntityType<Entity> ENDERMAN = identity("enderman");
  public static final EntityType<Entity> ENDERMITE = identity("endermite");
  public static final EntityType<Entity> ENDER_DRAGON = identity("ender_dragon");
  public static final EntityType<Entity> EVOKER = identity("evoker");
  public static final EntityType<Entity> FOX = identity("fox");
  public static final EntityType<Entity> FROG = identity("frog");
  public static final EntityType<Entity> GHAST = identity("ghast");
  public static final EntityType<Entity> GIANT = identity("giant");
  public static final EntityType<Entity> GLOW_SQUID = identity("glow_squid");
  public static final EntityType<Entity> GOAT = identity("goat");
  public static final EntityType<Entity> GUARDIAN = identity("guardian");
  public static final EntityType<Entity> HOGLIN = identity("hoglin");
  public static final EntityType<Entity> HORSE = identity("horse");
  public static final EntityType<Entity> HUSK = identity("husk");
  public static final EntityType<Entity> ILLUSIONER = identity("illusioner");
  public static final EntityType<Entity> IRON_GOLEM = identity("iron_golem");
  public static final EntityType<Entity> LLAMA = identity("llama");
  public static final EntityType<Entity> MAGMA_CUBE = identity("magma_cube");
  public static final EntityType<Entity> MOOSHROOM = identity("mooshroom");
  public static final EntityType<Entity> MULE = identity("mule");
  public static final EntityType<Entity> OCELOT = identity("ocelot");
  public static final EntityType<Entity> PANDA = identity("panda");
  public static final EntityType<Entity> PARROT = identity("parrot");
  public static final EntityType<Entity> PHANTOM = identity("phantom");
  public static final EntityType<Entity> PIG = identity("pig");
  public static final EntityType<Entity> PIGLIN = identity("piglin");
  public static final EntityType<Entity> PIGLIN_BRUTE = identity("piglin_brute");
  public static final EntityType<Entity> PILLAGER = identity("pillager");
  public static final EntityType<Entity> POLAR_BEAR = identity("polar_bear");
  public static final EntityType<Entity> PUFFERFISH = identity("pufferfish");
  public static final EntityType<Entity> RABBIT = identity("rabbit");
  public static final EntityType<Entity> RAVAGER = identity("ravager");
  public static final EntityType<Entity> SALMON = identity("salmon");
  public static final EntityType<Entity> SHEEP = identity("sheep");
  public static final EntityType<Entity> SHULKER = identity("shulker");
  public static final EntityType<Entity> SILVERFISH = identity("silverfish");
  public static final EntityType<Entity> SKELETON_HORSE = identity("skeleton_horse");
  public static final EntityType<Entity> SLIME = identity("slime");
  public static final EntityType<Entity> SNIFFER = identity("sniffer");
  public static final EntityType<Entity> SNOW_GOLEM = identity("snow_golem");
  public static final EntityType<Entity> SPIDER = identity("spider");
  public static final EntityType<Entity> SQUID = identity("squid");
  public static final EntityType<Entity> STRAY = identity("stray");
  public static final EntityType<Entity> STRIDER = identity("strider");
  public static final EntityType<Entity> TADPOLE = identity("tadpole");
  public static final EntityType<Entity> TRADER_LLAMA = identity("trader_llama");
  public static final EntityType<Entity> TROPICAL_FISH = identity("tropical_fish");
  public static final EntityType<Entity> TURTLE = identity("turtle");
  public static final EntityType<Entity> VEX = identity("vex");
  public static final EntityType<Entity> VILLAGER = identity("villager");
  public static final EntityType<Entity> VINDICATOR = identity("vindicator");
  public static final EntityType<Entity> WANDERING_TRADER = identity("wandering_trader");
  public static final EntityType<Entity> WARDEN = identity("warden");
  public static final EntityType<Entity> WITCH = identity("witch");
  public static final EntityType<Entity> WITHER = identity("wither");
  public static final EntityType<Entity> WITHER_SKELETON = identity("wither_skeleton");
  public static final EntityType<Entity> WOLF = identity("wolf");
  public static final EntityType<Entity> ZOGLIN = identity("zoglin");
  public static final EntityType<Entity> ZOMBIE_HORSE = identity("zombie_horse");
  public static final EntityType<Entity> ZOMBIE_VILLAGER = identity("zombie_villager");
  public static final EntityType<Entity> ZOMBIFIED_PIGLIN = identity("zombified_piglin");

  public interface EntityFactory<T extends Entity> {
    T create(EntityType<T> type, Level level);
  }

  private final EntityFactory<T> factory;
  private final MobCategory category;
  private final EntityDimensions dimensions;
  private final boolean summon, save, fireImmune;
  private final int trackingRange, updateInterval;

  public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean summon, boolean save,
                    boolean fireImmune, int trackingRange, int updateInterval) {
    this.factory = factory; this.category = category; this.dimensions = dimensions;
    this.summon = summon; this.save = save; this.fireImmune = fireImmune;
    this.trackingRange = trackingRange; this.updateInterval = updateInterval;
  }

  private static <T extends Entity> EntityType<T> vanilla(String path, Builder<T> b) {
    EntityType<T> t = b.build(path);
    BuiltInRegistries.ENTITY_TYPE.register(ResourceKey.create(Registries.ENTITY_TYPE, new ResourceLocation("minecraft", path)), t);
    return t;
  }

  private static EntityType<Entity> identity(String path) {
    // Every identity type gets category MISC, no factory, the default 0.6 by 1.8 size and no fire
    // immunity. Vanilla gives these types their own values, for example CREEPER is a MONSTER sized
    // 0.6 by 1.7 and BLAZE is fire immune.
    return vanilla(path, Builder.<Entity>of(null, MobCategory.MISC));
  }

  /**
   * Vanilla also returns null when the level lacks the type's required features. This stub checks
   * only for a missing factory, so PLAYER and every identity type give null.
   */
  public T create(Level level) { return factory == null ? null : factory.create(this, level); }
  public T m_20615_(Level level) { return create(level); }
  public MobCategory getCategory() { return category; }
  public EntityDimensions getDimensions() { return dimensions; }
  public float getWidth() { return dimensions.width; }
  public float getHeight() { return dimensions.height; }
  public boolean canSerialize() { return save; }
  public boolean fireImmune() { return fireImmune; }
  public int clientTrackingRange() { return trackingRange; }
  public int updateInterval() { return updateInterval; }
  public String getDescriptionId() {
    ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(this);
    return key == null ? "entity.unregistered_sadface" : "entity." + key.getNamespace() + "." + key.getPath();
  }
  public Component getDescription() { return Component.translatable(getDescriptionId()); }

  /** Entity type tags: data/<ns>/tags/entity_types/<path>.json in the data packs (no vanilla rows needed). */
  public boolean is(TagKey<EntityType<?>> tag) {
    ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(this);
    return key != null && TagFiles.members("entity_types", tag.location().toString(), new String[0][]).contains(key.toString());
  }
  public boolean m_204039_(TagKey<EntityType<?>> tag) { return is(tag); }

  /** Makes an entity from a saved tag ("id" + data), like vanilla EntityType.create(tag, level). */
  public static Optional<Entity> create(net.minecraft.nbt.CompoundTag tag, Level level) {
    return byString(tag.getString("id")).map(t -> t.create(level)).map(e -> { e.load(tag); return e; });
  }

  public static Optional<EntityType<?>> byString(String id) {
    return Optional.ofNullable(BuiltInRegistries.ENTITY_TYPE.get(new ResourceLocation(id)));
  }

  @SuppressWarnings("unchecked")
  @Override public T tryCast(Entity e) { return e.getType() == this ? (T) e : null; }
  @Override public Class<? extends Entity> getBaseClass() { return Entity.class; }
  @Override public String toString() { return getDescriptionId(); }

  public static class Builder<T extends Entity> {
    private final EntityFactory<T> factory;
    private final MobCategory category;
    private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
    private boolean summon = true, save = true, fireImmune;
    private int trackingRange = 5, updateInterval = 3;

    private Builder(EntityFactory<T> factory, MobCategory category) { this.factory = factory; this.category = category; }
    public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
    public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) { return of(factory, category); }
    public Builder<T> sized(float w, float h) { dimensions = EntityDimensions.scalable(w, h); return this; }
    public Builder<T> m_20699_(float w, float h) { return sized(w, h); }
    public Builder<T> noSummon() { summon = false; return this; }
    public Builder<T> m_20716_() { return noSummon(); }
    public Builder<T> noSave() { save = false; return this; }
    public Builder<T> m_20698_() { return noSave(); }
    public Builder<T> clientTrackingRange(int r) { trackingRange = r; return this; }
    public Builder<T> m_20702_(int r) { return clientTrackingRange(r); }
    public Builder<T> updateInterval(int i) { updateInterval = i; return this; }
    public Builder<T> m_20717_(int i) { return updateInterval(i); }
    /** The id is only used by vanilla for data-fixers; the registry name comes from registration. */
    public EntityType<T> build(String id) {
      return new EntityType<>(factory, category, dimensions, summon, save, fireImmune, trackingRange, updateInterval);
    }
    public EntityType<T> m_20712_(String id) { return build(id); }
  }
}
