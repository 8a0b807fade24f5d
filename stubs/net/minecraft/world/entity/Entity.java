// Stand-in for Minecraft's Entity (net.minecraft.world.entity): id, UUID, position, motion, rotation, box, tags, persistent data, level.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Keeps position, rotation, motion, box, flags, riding links, tags and persistent data as plain
 * fields. Much that vanilla derives from the world is absent or simplified here, including
 * collision during move, fluids, fire damage, freezing and sounds.
 */
public abstract class Entity {
  private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

  public enum RemovalReason {
    KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);
    private final boolean destroy, save;
    RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }
  }

  private final EntityType<?> type;
  private Level level;
  private int id = ENTITY_COUNTER.incrementAndGet();
  protected UUID uuid = UUID.randomUUID();
  private Vec3 position = Vec3.ZERO;
  private Vec3 deltaMovement = Vec3.ZERO;
  private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
  private EntityDimensions dimensions;
  private float eyeHeight;
  private float yRot, xRot;
  public float yRotO, xRotO, f_19859_, f_19860_;
  public double xo, yo, zo, f_19854_, f_19855_, f_19856_;
  public double xOld, yOld, zOld, f_19790_, f_19791_, f_19792_;
  public int tickCount, f_19797_;
  public boolean noPhysics, f_19794_;
  public boolean noCulling, f_19811_;
  public boolean hurtMarked, f_19864_;
  public float fallDistance, f_19789_;
  public int invulnerableTime, f_19802_;
  protected boolean onGround;
  protected final RandomSource random = RandomSource.create();
  protected final RandomSource f_19796_ = random;
  protected final SynchedEntityData entityData;
  protected final SynchedEntityData f_19804_;
  private final Set<String> tags = new HashSet<>();
  private CompoundTag persistentData;
  private RemovalReason removalReason;
  private boolean invulnerable, invisible, noGravity, shiftKeyDown, sprinting, glowing;
  private int remainingFireTicks;
  private Pose pose = Pose.STANDING;
  private Component customName;
  private Entity vehicle;
  private final List<Entity> passengers = new ArrayList<>();

  public Entity(EntityType<?> type, Level level) {
    this.type = type;
    this.level = level;
    this.dimensions = type.getDimensions();
    this.eyeHeight = dimensions.height * 0.85F;
    this.entityData = new SynchedEntityData(this);
    this.f_19804_ = entityData;
    m_8097_();
    refreshDimensions();
    setPos(0, 0, 0);
  }

  // ---- identity ----
  public EntityType<?> getType() { return type; }
  public EntityType<?> m_6095_() { return getType(); }
  public int getId() { return id; }
  public int m_19879_() { return getId(); }
  public void setId(int id) { this.id = id; }
  public UUID getUUID() { return uuid; }
  public UUID m_20148_() { return getUUID(); }
  public void setUUID(UUID id) { this.uuid = id; }
  public String getStringUUID() { return uuid.toString(); }
  public Level level() { return level; }
  public Level m_9236_() { return level(); }
  public void setLevel(Level l) { this.level = l; }
  public MinecraftServer getServer() { return level == null ? null : level.getServer(); }
  public MinecraftServer m_20194_() { return getServer(); }
  public RandomSource getRandom() { return random; }
  public RandomSource m_217043_() { return getRandom(); }
  public SynchedEntityData getEntityData() { return entityData; }
  public DamageSources damageSources() { return level.damageSources(); }

  public Component getName() { return customName != null ? customName : getTypeName(); }
  public Component m_7755_() { return getName(); }
  protected Component getTypeName() { return type.getDescription(); }
  public Component getDisplayName() { return getName(); }
  public String getScoreboardName() { return getStringUUID(); }
  public String m_6302_() { return getScoreboardName(); }
  public boolean hasCustomName() { return customName != null; }
  public Component getCustomName() { return customName; }
  public Component m_7770_() { return getCustomName(); }
  public void setCustomName(Component c) { customName = c; }
  public void m_6593_(Component c) { setCustomName(c); }

  // ---- position / rotation / motion ----
  public double getX() { return position.x; }
  public double m_20185_() { return getX(); }
  public double getY() { return position.y; }
  public double m_20186_() { return getY(); }
  public double getZ() { return position.z; }
  public double m_20189_() { return getZ(); }
  public Vec3 position() { return position; }
  public Vec3 m_20182_() { return position(); }
  public BlockPos blockPosition() { return BlockPos.containing(position.x, position.y, position.z); }
  public BlockPos m_20183_() { return blockPosition(); }
  public Vec3 getPosition(float partial) {
    return new Vec3(xo + (getX() - xo) * partial, yo + (getY() - yo) * partial, zo + (getZ() - zo) * partial);
  }
  public Vec3 m_20318_(float partial) { return getPosition(partial); }

  public void setPos(double x, double y, double z) {
    setPosRaw(x, y, z);
    setBoundingBox(dimensions.makeBoundingBox(x, y, z));
  }
  public void setPos(Vec3 v) { setPos(v.x, v.y, v.z); }
  public void m_146884_(Vec3 v) { setPos(v); }
  public void setPosRaw(double x, double y, double z) { position = new Vec3(x, y, z); }
  public void setOldPosAndRot() {
    xo = f_19854_ = xOld = f_19790_ = getX();
    yo = f_19855_ = yOld = f_19791_ = getY();
    zo = f_19856_ = zOld = f_19792_ = getZ();
    yRotO = f_19859_ = yRot;
    xRotO = f_19860_ = xRot;
  }
  public void moveTo(double x, double y, double z, float yr, float xr) {
    setPos(x, y, z); setYRot(yr); setXRot(xr); setOldPosAndRot();
  }
  public void moveTo(Vec3 v) { moveTo(v.x, v.y, v.z, yRot, xRot); }
  public void teleportTo(double x, double y, double z) { moveTo(x, y, z, yRot, xRot); }
  public void dismountTo(double x, double y, double z) { teleportTo(x, y, z); }
  public void m_6027_(double x, double y, double z) { dismountTo(x, y, z); }

  public float getYRot() { return yRot; }
  public float m_146908_() { return getYRot(); }
  public void setYRot(float r) { yRot = r; }
  public void m_146922_(float r) { setYRot(r); }
  public float getXRot() { return xRot; }
  public float m_146909_() { return getXRot(); }
  public void setXRot(float r) { xRot = r; }
  public void m_146926_(float r) { setXRot(r); }
  public float getYHeadRot() { return 0; }
  public float m_6080_() { return getYHeadRot(); }
  public void setYHeadRot(float r) { }
  public void setYBodyRot(float r) { }
  public float getViewYRot(float partial) { return partial == 1.0F ? yRot : yRotO + (yRot - yRotO) * partial; }
  public float m_5675_(float partial) { return getViewYRot(partial); }
  public float getViewXRot(float partial) { return partial == 1.0F ? xRot : xRotO + (xRot - xRotO) * partial; }

  public Vec3 getDeltaMovement() { return deltaMovement; }
  public Vec3 m_20184_() { return getDeltaMovement(); }
  public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
  public void m_20256_(Vec3 v) { setDeltaMovement(v); }
  public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }
  public void m_20334_(double x, double y, double z) { setDeltaMovement(x, y, z); }
  public void push(double x, double y, double z) { setDeltaMovement(deltaMovement.add(x, y, z)); hasImpulse = true; }
  public boolean hasImpulse;
  /**
   * Moves by the full vector with no block collision, unlike vanilla, which clips the motion
   * against blocks, updates onGround and fall distance, and plays step sounds.
   */
  public void move(MoverType type, Vec3 v) {
    setPos(getX() + v.x, getY() + v.y, getZ() + v.z);
  }

  /** How far of `wanted` the box can move before block shapes (and the extra shapes) stop it: Y first, then the larger of X/Z. */
  public static Vec3 collideBoundingBox(Entity entity, Vec3 wanted, AABB box, Level level, List<VoxelShape> extra) {
    List<AABB> boxes = new ArrayList<>();
    for (VoxelShape s : level.getBlockCollisions(entity, box.expandTowards(wanted))) boxes.addAll(s.toAabbs());
    for (VoxelShape s : extra) boxes.addAll(s.toAabbs());
    double dx = wanted.x, dy = wanted.y, dz = wanted.z;
    AABB b = box;
    if (dy != 0) { dy = collideAxis(1, b, dy, boxes); b = b.move(0, dy, 0); }
    boolean zFirst = Math.abs(dx) < Math.abs(dz);
    if (zFirst && dz != 0) { dz = collideAxis(2, b, dz, boxes); b = b.move(0, 0, dz); }
    if (dx != 0) { dx = collideAxis(0, b, dx, boxes); b = b.move(dx, 0, 0); }
    if (!zFirst && dz != 0) { dz = collideAxis(2, b, dz, boxes); }
    return new Vec3(dx, dy, dz);
  }
  private static double collideAxis(int axis, AABB b, double d, List<AABB> boxes) {
    for (AABB o : boxes) {
      boolean overlapOthers = switch (axis) {
        case 0 -> b.maxY > o.minY && b.minY < o.maxY && b.maxZ > o.minZ && b.minZ < o.maxZ;
        case 1 -> b.maxX > o.minX && b.minX < o.maxX && b.maxZ > o.minZ && b.minZ < o.maxZ;
        default -> b.maxX > o.minX && b.minX < o.maxX && b.maxY > o.minY && b.minY < o.maxY;
      };
      if (!overlapOthers) continue;
      double bMin = axis == 0 ? b.minX : axis == 1 ? b.minY : b.minZ, bMax = axis == 0 ? b.maxX : axis == 1 ? b.maxY : b.maxZ;
      double oMin = axis == 0 ? o.minX : axis == 1 ? o.minY : o.minZ, oMax = axis == 0 ? o.maxX : axis == 1 ? o.maxY : o.maxZ;
      if (d > 0 && oMin >= bMax - 1.0E-7) d = Math.min(d, oMin - bMax);
      else if (d < 0 && oMax <= bMin + 1.0E-7) d = Math.max(d, oMax - bMin);
    }
    return d;
  }

  public Vec3 getLookAngle() { return getViewVector(1.0F); }
  public Vec3 m_20154_() { return getLookAngle(); }
  public Vec3 getViewVector(float partial) { return calculateViewVector(getViewXRot(partial), getViewYRot(partial)); }
  public Vec3 m_20252_(float partial) { return getViewVector(partial); }
  protected final Vec3 calculateViewVector(float xr, float yr) {
    float f = xr * ((float) Math.PI / 180F), f1 = -yr * ((float) Math.PI / 180F);
    float f2 = (float) Math.cos(f1), f3 = (float) Math.sin(f1), f4 = (float) Math.cos(f), f5 = (float) Math.sin(f);
    return new Vec3(f3 * f4, -f5, f2 * f4);
  }
  public double distanceToSqr(double x, double y, double z) { double a = getX() - x, b = getY() - y, c = getZ() - z; return a * a + b * b + c * c; }
  public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }
  public double m_20238_(Vec3 v) { return distanceToSqr(v); }
  public double distanceToSqr(Entity e) { return distanceToSqr(e.position()); }
  public double m_20280_(Entity e) { return distanceToSqr(e); }
  public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }

  // ---- size / box ----
  public AABB getBoundingBox() { return bb; }
  public AABB m_20191_() { return getBoundingBox(); }
  public void setBoundingBox(AABB b) { bb = b; }
  public void m_20011_(AABB b) { setBoundingBox(b); }
  public EntityDimensions getDimensions(Pose p) { return type.getDimensions(); }
  public EntityDimensions m_6972_(Pose p) { return getDimensions(p); }
  public void refreshDimensions() {
    dimensions = getDimensions(pose);
    eyeHeight = getEyeHeight(pose);
    setBoundingBox(dimensions.makeBoundingBox(getX(), getY(), getZ()));
  }
  public float getBbWidth() { return dimensions.width; }
  public float m_20205_() { return getBbWidth(); }
  public float getBbHeight() { return dimensions.height; }
  public float m_20206_() { return getBbHeight(); }
  public float getEyeHeight() { return eyeHeight; }
  public float m_20192_() { return getEyeHeight(); }
  public float getEyeHeight(Pose p) { return getDimensions(p).height * 0.85F; }
  public float m_20236_(Pose p) { return getEyeHeight(p); }
  public double getEyeY() { return getY() + eyeHeight; }
  public double m_20188_() { return getEyeY(); }
  public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }
  public Vec3 m_146892_() { return getEyePosition(); }
  public Vec3 getEyePosition(float partial) {
    double x = xo + (getX() - xo) * partial, y = yo + (getY() - yo) * partial + eyeHeight, z = zo + (getZ() - zo) * partial;
    return new Vec3(x, y, z);
  }
  public Vec3 m_20299_(float partial) { return getEyePosition(partial); }
  public Pose getPose() { return pose; }
  public void setPose(Pose p) { pose = p; }
  public boolean hasPose(Pose p) { return pose == p; }
  public boolean m_217003_(Pose p) { return hasPose(p); }
  public boolean isVisuallySwimming() { return pose == Pose.SWIMMING; }
  public boolean m_6067_() { return isVisuallySwimming(); }
  /**
   * Always false here, whereas vanilla reports true once the frozen ticks reach the required
   * amount.
   */
  public boolean isFullyFrozen() { return false; }
  public boolean m_146890_() { return isFullyFrozen(); }

  // ---- state flags ----
  public boolean onGround() { return onGround; }
  public boolean isInvulnerable() { return invulnerable; }
  public boolean m_20147_() { return isInvulnerable(); }
  public void setInvulnerable(boolean b) { invulnerable = b; }
  public void m_20331_(boolean b) { setInvulnerable(b); }
  public boolean isInvisible() { return invisible; }
  public boolean m_20145_() { return isInvisible(); }
  public void setInvisible(boolean b) { invisible = b; }
  public void m_6842_(boolean b) { setInvisible(b); }
  public void setNoGravity(boolean b) { noGravity = b; }
  public void m_20242_(boolean b) { setNoGravity(b); }
  public boolean isShiftKeyDown() { return shiftKeyDown; }
  public boolean m_6144_() { return isShiftKeyDown(); }
  public void setShiftKeyDown(boolean b) { shiftKeyDown = b; }
  public boolean isCrouching() { return pose == Pose.CROUCHING; }
  public boolean m_6047_() { return isCrouching(); }
  public boolean isSprinting() { return sprinting; }
  public void setSprinting(boolean b) { sprinting = b; }
  public boolean isSpectator() { return false; }
  public boolean m_5833_() { return isSpectator(); }
  /**
   * Ignores fire immunity, which vanilla checks.
   */
  public boolean isOnFire() { return remainingFireTicks > 0; }
  public void setSecondsOnFire(int s) { remainingFireTicks = Math.max(remainingFireTicks, s * 20); }
  /** 1.21 name of setSecondsOnFire (B files). */
  public void igniteForSeconds(float s) { remainingFireTicks = Math.max(remainingFireTicks, (int) (s * 20)); }
  /**
   * Always false, whereas vanilla returns whether the entity touched water on its last fluid
   * update.
   */
  public boolean isInWater() { return false; }
  public boolean m_20069_() { return isInWater(); }
  /** Whether the eyes are inside a solid block (vanilla tests the eye box against suffocating shapes). */
  public boolean isInWall() {
    BlockPos eyes = BlockPos.containing(getX(), getEyeY(), getZ());
    // Only the single block at the eye position is tested, using isSolidRender.
    return !noPhysics && level().getBlockState(eyes).isSolidRender(level(), eyes);
  }
  public float getPickRadius() { return 0.0F; }
  public float m_6143_() { return getPickRadius(); }
  public boolean m_6087_() { return false; }
  public boolean m_142391_() { return true; }
  public boolean m_271807_() { return false; }
  public boolean m_20177_(net.minecraft.world.entity.player.Player p) { return isInvisibleTo(p); }
  /**
   * Only the invisible flag counts here, whereas vanilla also lets spectators see the entity, and
   * teammates too when their team can see friendly invisibles.
   */
  public boolean isInvisibleTo(net.minecraft.world.entity.player.Player p) { return isInvisible(); }

  // ---- riding ----
  public boolean isPassenger() { return vehicle != null; }
  public boolean m_20159_() { return isPassenger(); }
  public Entity getVehicle() { return vehicle; }
  public Entity m_20202_() { return getVehicle(); }
  public boolean startRiding(Entity v) {
    // Refuses while already riding, whereas vanilla dismounts first. Vanilla also refuses a
    // vehicle that is itself riding this entity, which this stub does not check.
    if (v == this || vehicle != null) return false;
    vehicle = v; v.passengers.add(this); return true;
  }
  public void stopRiding() { if (vehicle != null) { vehicle.passengers.remove(this); vehicle = null; } }
  public Entity getRootVehicle() { Entity e = this; while (e.vehicle != null) e = e.vehicle; return e; }
  public boolean hasPassenger(Entity e) { return passengers.contains(e); }
  public void ejectPassengers() { for (Entity p : new ArrayList<>(passengers)) p.stopRiding(); }

  // ---- tags / data ----
  public Set<String> getTags() { return tags; }
  public boolean addTag(String t) { return tags.size() < 1024 && tags.add(t); }
  /** Forge's per-entity persistent data (the "ForgeData" compound). */
  public CompoundTag getPersistentData() {
    if (persistentData == null) persistentData = new CompoundTag();
    return persistentData;
  }

  // ---- life cycle ----
  public boolean isAlive() { return !isRemoved(); }
  public boolean m_6084_() { return isAlive(); }
  public boolean isRemoved() { return removalReason != null; }
  public boolean m_213877_() { return isRemoved(); }
  public void m_142687_(RemovalReason reason) { setRemoved(reason); }
  public void remove(RemovalReason reason) { m_142687_(reason); }
  protected void setRemoved(RemovalReason reason) {
    if (removalReason == null) removalReason = reason;
    stopRiding(); ejectPassengers();
    if (level != null) level.removeEntity(this);
  }
  public void discard() { remove(RemovalReason.DISCARDED); }
  public void m_146870_() { discard(); }
  public void kill() { remove(RemovalReason.KILLED); }
  public void m_6074_() { kill(); }

  /** One game tick; SRG name holds the code so the mod's overrides of m_8119_ run. */
  public void m_8119_() { baseTick(); }
  public void tick() { m_8119_(); }
  /**
   * Vanilla baseTick also applies fire damage, fluid pushing, lava and below-world checks; here
   * burning only counts down.
   */
  public void baseTick() {
    setOldPosAndRot();
    // On ground when standing on a block: a thin slab under the feet meets a collision box (vanilla's move() sets it on landing).
    AABB feet = getBoundingBox();
    onGround = !noPhysics && !level.noCollision(this, new AABB(feet.minX, feet.minY - 1.0E-3, feet.minZ, feet.maxX, feet.minY, feet.maxZ));
    tickCount++; f_19797_ = tickCount;
    if (invulnerableTime > 0) invulnerableTime--;
    f_19802_ = invulnerableTime;
    if (remainingFireTicks > 0) remainingFireTicks--;
  }

  public boolean m_6469_(DamageSource source, float amount) { return false; }
  public boolean hurt(DamageSource source, float amount) { return m_6469_(source, amount); }
  /**
   * Vanilla also lets damage in the bypasses_invulnerability tag through, makes fire-immune
   * entities immune to fire damage, and makes fall-immune types immune to fall damage; none of
   * these is checked here.
   */
  public boolean isInvulnerableTo(DamageSource source) { return isRemoved() || invulnerable && !source.isCreativePlayer(); }

  protected void m_8097_() { }
  protected void m_7378_(CompoundTag tag) { }
  protected void m_7380_(CompoundTag tag) { }
  public Packet<ClientGamePacketListener> m_5654_() { return null; }

  /** Writes the entity in the shape of vanilla's saveWithoutId (subset). */
  public CompoundTag saveWithoutId(CompoundTag tag) {
    net.minecraft.nbt.ListTag pos = new net.minecraft.nbt.ListTag();
    pos.add(net.minecraft.nbt.DoubleTag.valueOf(getX()));
    pos.add(net.minecraft.nbt.DoubleTag.valueOf(getY()));
    pos.add(net.minecraft.nbt.DoubleTag.valueOf(getZ()));
    tag.put("Pos", pos);
    tag.putUUID("UUID", uuid);
    tag.putFloat("YRot", yRot);
    tag.putFloat("XRot", xRot);
    if (!tags.isEmpty()) {
      net.minecraft.nbt.ListTag t = new net.minecraft.nbt.ListTag();
      for (String s : tags) t.add(net.minecraft.nbt.StringTag.valueOf(s));
      tag.put("Tags", t);
    }
    if (persistentData != null) tag.put("ForgeData", persistentData.copy());
    m_7380_(tag);
    return tag;
  }
  /** Saves with the type id (vanilla Entity.save); false for an entity that cannot be saved or is a passenger. */
  public boolean save(CompoundTag tag) {
    // Any removed entity is refused, whereas vanilla still saves one whose removal reason asks for
    // saving, such as UNLOADED_TO_CHUNK.
    if (isRemoved() || isPassenger()) return false;
    var key = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(type);
    if (key == null || !type.canSerialize()) return false;
    tag.putString("id", key.toString());
    saveWithoutId(tag);
    return true;
  }
  public void load(CompoundTag tag) {
    net.minecraft.nbt.ListTag pos = tag.getList("Pos", 6);
    if (pos.size() == 3) setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
    if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
    yRot = tag.getFloat("YRot"); xRot = tag.getFloat("XRot");
    tags.clear();
    net.minecraft.nbt.ListTag t = tag.getList("Tags", 8);
    for (int i = 0; i < t.size(); i++) tags.add(t.getString(i));
    if (tag.contains("ForgeData", 10)) persistentData = tag.getCompound("ForgeData");
    m_7378_(tag);
  }

  /**
   * Does nothing, whereas vanilla plays the sound at the entity for nearby players unless the
   * entity is silent.
   */
  public void playSound(SoundEvent sound, float volume, float pitch) { }

  public CommandSourceStack createCommandSourceStack() {
    return new CommandSourceStack(net.minecraft.commands.CommandSource.NULL, position(), new net.minecraft.world.phys.Vec2(xRot, yRot),
        level instanceof ServerLevel sl ? sl : null, 0, getName().getString(), getDisplayName(), getServer(), this);
  }
  public CommandSourceStack m_20203_() { return createCommandSourceStack(); }

  @Override public String toString() {
    return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + getX() + ", y=" + getY() + ", z=" + getZ() + "]";
  }
}
