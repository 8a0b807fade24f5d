// Stand-in for Minecraft's Level (net.minecraft.world.level): keeps entities and blocks, time, random, dimension.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.level.ExplosionEvent;

public abstract class Level implements BlockAndTintGetter, LevelHeightAccessor {
  public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, new ResourceLocation("minecraft", "overworld"));
  public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, new ResourceLocation("minecraft", "the_nether"));
  public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, new ResourceLocation("minecraft", "the_end"));

  public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT }

  public final boolean isClientSide;
  public final boolean f_46443_;
  public final RandomSource random = RandomSource.create();
  public final RandomSource f_46441_ = random;
  private final ResourceKey<Level> dimension;
  private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
  private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
  private final Map<BlockPos, BlockState> blocks = new HashMap<>();
  private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
  private ChunkSource chunkSource;
  private final DamageSources damageSources = new DamageSources();
  protected long gameTime;
  protected long dayTime;

  protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
    this.dimension = dimension;
    this.isClientSide = isClientSide;
    this.f_46443_ = isClientSide;
  }

  public boolean isClientSide() { return isClientSide; }
  public boolean m_5776_() { return isClientSide(); }
  public ResourceKey<Level> dimension() { return dimension; }
  public ResourceKey<Level> m_46472_() { return dimension(); }
  public RandomSource getRandom() { return random; }
  public long getGameTime() { return gameTime; }
  public long m_46467_() { return getGameTime(); }
  public void setGameTime(long t) { gameTime = t; }
  public long getDayTime() { return dayTime; }
  public void setDayTime(long t) { dayTime = t; }
  private final LevelData levelData = new LevelData() {
    @Override public long getGameTime() { return gameTime; }
    @Override public long getDayTime() { return dayTime; }
  };
  public LevelData getLevelData() { return levelData; }
  public DamageSources damageSources() { return damageSources; }
  /** The server this level belongs to; null on the client. */
  public abstract MinecraftServer getServer();
  public abstract GameRules getGameRules();
  public GameRules m_46469_() { return getGameRules(); }
  public abstract List<? extends Player> players();
  public List<? extends Player> m_6907_() { return players(); }

  private static RegistryAccess registryAccess;
  /** Built-in registries plus the vanilla damage types. */
  public RegistryAccess registryAccess() {
    if (registryAccess == null) registryAccess = RegistryAccess.of(DamageTypes.Table.REGISTRY);
    return registryAccess;
  }
  public <T> HolderLookup<T> holderLookup(ResourceKey<? extends Registry<? extends T>> key) { return registryAccess().lookupOrThrow(key); }

  // ---- blocks ----
  @Override public BlockState getBlockState(BlockPos pos) {
    // Placed blocks and the ground apply at any height, unlike Minecraft, which gives void air
    // outside the build height.
    BlockState placed = blocks.get(pos);
    return placed != null ? placed : ground(pos.getY());
  }
  /** What stands at height y where nothing was placed: air here; the server's overworld has a flat ground. */
  public BlockState ground(int y) { return Blocks.AIR.defaultBlockState(); }
  /**
   * The flags are ignored and no neighbour or shape updates run, and any height is stored with
   * true returned, while Minecraft returns false outside the build height.
   */
  public boolean setBlock(BlockPos pos, BlockState state, int flags) {
    BlockPos key = pos.immutable();
    if (state == ground(key.getY())) blocks.remove(key); else blocks.put(key, state);
    return true;
  }
  public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }
  public boolean removeBlock(BlockPos pos, boolean moving) { return setBlock(pos, Blocks.AIR.defaultBlockState(), 3); }
  /**
   * The drop argument is ignored and nothing drops, unlike Minecraft, which also spawns the
   * block's drops when it is true.
   */
  public boolean destroyBlock(BlockPos pos, boolean drop) {
    if (getBlockState(pos).isAir()) return false;
    return removeBlock(pos, false);
  }
  public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
  public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }
  public void setBlockEntity(BlockEntity be) { blockEntities.put(be.getBlockPos(), be); }
  public void removeBlockEntity(BlockPos pos) { BlockEntity be = blockEntities.remove(pos); if (be != null) be.setRemoved(); }
  /** Sound/particle events (e.g. 2001 block break) are drawing: nothing happens. */
  public void levelEvent(int type, BlockPos pos, int data) { }
  /**
   * Does nothing, unlike Minecraft, which passes the change on to neighbouring blocks.
   */
  public void blockUpdated(BlockPos pos, net.minecraft.world.level.block.Block block) { }
  public ChunkSource getChunkSource() {
    if (chunkSource == null) chunkSource = createChunkSource();
    return chunkSource;
  }
  protected ChunkSource createChunkSource() { return new ChunkSource(this); }
  /** Every chunk counts as loaded in the stand-in. */
  public boolean hasChunk(int x, int z) { return true; }
  public boolean hasChunkAt(BlockPos pos) { return !isOutsideBuildHeight(pos.getY()); }
  public boolean isLoaded(BlockPos pos) { return hasChunkAt(pos); }
  /** First block along the segment that the context's predicate picks (whole-block boxes). */
  public BlockHitResult isBlockInLine(ClipBlockStateContext ctx) {
    Vec3 from = ctx.getFrom(), to = ctx.getTo(), d = to.subtract(from);
    // The segment is sampled at 8 points per block of length (a 2-block segment gives 17 steps),
    // so a block touched only near a corner can be passed over, unlike Minecraft's exact
    // block-by-block walk.
    int steps = (int) Math.ceil(d.length() * 8) + 1;
    for (int i = 0; i <= steps; i++) {
      Vec3 p = from.add(d.scale((double) i / steps));
      BlockPos bp = BlockPos.containing(p.x, p.y, p.z);
      if (ctx.isTargetBlock().test(getBlockState(bp))) return new BlockHitResult(p, Direction.getNearest(-d.x, -d.y, -d.z), bp, false);
    }
    return BlockHitResult.miss(to, Direction.getNearest(-d.x, -d.y, -d.z), BlockPos.containing(to.x, to.y, to.z));
  }
  /** Every block that differs from the ground (air where a ground block was removed). */
  public Map<BlockPos, BlockState> blocks() { return blocks; }

  /** True when no block collision box intersects the box. */
  public boolean noCollision(Entity entity, AABB box) {
    // Only block shapes are checked; Minecraft's check also counts collidable entities such as
    // boats and the world border.
    int x0 = (int) Math.floor(box.minX), x1 = (int) Math.floor(box.maxX), y0 = (int) Math.floor(box.minY), y1 = (int) Math.floor(box.maxY);
    int z0 = (int) Math.floor(box.minZ), z1 = (int) Math.floor(box.maxZ);
    for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) {
      BlockPos p = new BlockPos(x, y, z);
      for (AABB b : getBlockState(p).getCollisionShape(this, p).toAabbs()) if (b.move(x, y, z).intersects(box)) return false;
    }
    return true;
  }
  public boolean m_45756_(Entity entity, AABB box) { return noCollision(entity, box); }
  public boolean noCollision(AABB box) { return noCollision(null, box); }
  /** Block collision boxes (in world space) touching the box. */
  public List<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
    List<VoxelShape> out = new ArrayList<>();
    int x0 = (int) Math.floor(box.minX) - 1, x1 = (int) Math.floor(box.maxX) + 1, y0 = (int) Math.floor(box.minY) - 1;
    int y1 = (int) Math.floor(box.maxY) + 1, z0 = (int) Math.floor(box.minZ) - 1, z1 = (int) Math.floor(box.maxZ) + 1;
    for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) {
      BlockPos p = new BlockPos(x, y, z);
      VoxelShape s = getBlockState(p).getCollisionShape(this, p);
      if (!s.isEmpty()) out.add(s.move(x, y, z));
    }
    return out;
  }

  // ---- entities ----
  public boolean addFreshEntity(Entity e) {
    if (e.isRemoved()) return false;
    if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(e, this))) return false;
    e.setLevel(this);
    entitiesById.put(e.getId(), e);
    entitiesByUuid.put(e.getUUID(), e);
    return true;
  }
  public boolean m_7967_(Entity e) { return addFreshEntity(e); }
  /** Called by Entity when it is removed. */
  public void removeEntity(Entity e) {
    if (entitiesById.get(e.getId()) == e) entitiesById.remove(e.getId());
    if (entitiesByUuid.get(e.getUUID()) == e) entitiesByUuid.remove(e.getUUID());
  }
  public Entity getEntity(int id) { return entitiesById.get(id); }
  public Entity m_6815_(int id) { return getEntity(id); }
  public Entity getEntity(UUID uuid) { return entitiesByUuid.get(uuid); }
  public Collection<Entity> entities() { return entitiesById.values(); }
  public LevelEntityGetter<Entity> getEntities() {
    return new LevelEntityGetter<>() {
      @Override public Entity get(int id) { return getEntity(id); }
      @Override public Entity get(UUID uuid) { return getEntity(uuid); }
      @Override public Iterable<Entity> getAll() { return new ArrayList<>(entitiesById.values()); }
    };
  }
  public LevelEntityGetter<Entity> m_142646_() { return getEntities(); }

  public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
    List<Entity> out = new ArrayList<>();
    for (Entity e : new ArrayList<>(entitiesById.values())) {
      if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
    }
    return out;
  }
  public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }
  public List<Entity> m_45933_(Entity except, AABB box) { return getEntities(except, box); }
  public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
    List<T> out = new ArrayList<>();
    for (Entity e : new ArrayList<>(entitiesById.values())) {
      T t = test.tryCast(e);
      if (t != null && e.getBoundingBox().intersects(box) && filter.test(t)) out.add(t);
    }
    return out;
  }
  public <T extends Entity> List<T> m_142425_(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) { return getEntities(test, box, filter); }
  public <T extends Entity> List<T> getEntitiesOfClass(Class<T> cls, AABB box, Predicate<? super T> filter) {
    return getEntities(EntityTypeTest.forClass(cls), box, filter);
  }
  public <T extends Entity> List<T> m_6443_(Class<T> cls, AABB box, Predicate<? super T> filter) { return getEntitiesOfClass(cls, box, filter); }
  public <T extends Entity> List<T> getEntitiesOfClass(Class<T> cls, AABB box) { return getEntitiesOfClass(cls, box, e -> true); }
  public <T extends Entity> List<T> m_45976_(Class<T> cls, AABB box) { return getEntitiesOfClass(cls, box); }

  public Player getPlayerByUUID(UUID uuid) {
    for (Player p : players()) if (p.getUUID().equals(uuid)) return p;
    return null;
  }
  public Player m_46003_(UUID uuid) { return getPlayerByUUID(uuid); }

  /** Ticks every entity once (snapshot, so entities may add/remove others while ticking). */
  public void tickEntities() {
    for (Entity e : new ArrayList<>(entitiesById.values())) {
      if (!e.isRemoved()) e.tick();
    }
  }

  // ---- explosions ----
  public Explosion explode(Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
    Explosion.BlockInteraction bi = switch (interaction) {
      case NONE -> Explosion.BlockInteraction.KEEP;
      case MOB -> getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING) ? Explosion.BlockInteraction.DESTROY : Explosion.BlockInteraction.KEEP;
      // Every destroying case gives DESTROY; Minecraft chooses DESTROY_WITH_DECAY or DESTROY by a
      // drop-decay game rule for each kind.
      default -> Explosion.BlockInteraction.DESTROY;
    };
    // No Forge ExplosionEvent.Start is posted, so nothing can cancel the blast before it runs, and
    // the fire flag is ignored by Explosion.
    Explosion ex = new Explosion(this, source, x, y, z, radius, fire, bi);
    List<Entity> hit = ex.explodeBlocksAndCollect();
    if (!isClientSide) MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(this, ex, hit));
    if (!isClientSide) ex.finalizeExplosion(hit);
    return ex;
  }
  public Explosion explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
    return explode(source, x, y, z, radius, false, interaction);
  }
  public Explosion m_254849_(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
    return explode(source, x, y, z, radius, interaction);
  }

  // ---- neutral (sound/particles are drawing) ----
  public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) { }
  public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    playSound(except, x, y, z, sound, source, volume, pitch);
  }
  public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) { }
  public void addParticle(ParticleOptions p, double x, double y, double z, double dx, double dy, double dz) { }
  public void m_7106_(ParticleOptions p, double x, double y, double z, double dx, double dy, double dz) { addParticle(p, x, y, z, dx, dy, dz); }
}
