// Stand-in for Minecraft's Camera (net.minecraft.client): position and rotation set from the entity, with the look/up/left vectors; nothing is rendered.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
  private boolean initialized;
  private BlockGetter level;
  private Entity entity;
  private Vec3 position = Vec3.ZERO;
  private float xRot, yRot;
  private final Quaternionf rotation = new Quaternionf();
  private final Vector3f forwards = new Vector3f(0f, 0f, 1f);
  private final Vector3f up = new Vector3f(0f, 1f, 0f);
  private final Vector3f left = new Vector3f(1f, 0f, 0f);
  // detached (third person); SRG name only, as the mod's mixin shadows it
  private boolean f_90560_;
  private boolean mirrored;

  public void setup(BlockGetter level, Entity entity, boolean detached, boolean mirrored, float partial) {
    this.initialized = true;
    this.level = level;
    this.entity = entity;
    this.f_90560_ = detached;
    this.mirrored = mirrored;
    setRotation(entity.getViewYRot(partial), entity.getViewXRot(partial));
    setPosition(entity.getEyePosition(partial));
    if (detached) {
      if (mirrored) setRotation(yRot + 180f, -xRot);
      // Always backs off the full four blocks, while the game shortens this with getMaxZoom when
      // blocks are behind the eye; the game's branch for a sleeping entity is also absent here.
      move(-4.0, 0.0, 0.0);
    }
  }

  /** Forge's: the angles ViewportEvent.ComputeCameraAngles settled on. */
  public void setAnglesInternal(float yaw, float pitch) { setRotation(yaw, pitch); }

  protected void setRotation(float yRot, float xRot) {
    this.xRot = xRot;
    this.yRot = yRot;
    rotation.rotationYXZ(-yRot * ((float) Math.PI / 180f), xRot * ((float) Math.PI / 180f), 0f);
    forwards.set(0f, 0f, 1f).rotate(rotation);
    up.set(0f, 1f, 0f).rotate(rotation);
    left.set(1f, 0f, 0f).rotate(rotation);
  }

  protected void setPosition(double x, double y, double z) { setPosition(new Vec3(x, y, z)); }

  protected void setPosition(Vec3 pos) { this.position = pos; }

  protected void move(double distance, double vertical, double horizontal) {
    double dx = forwards.x() * distance + up.x() * vertical + left.x() * horizontal;
    double dy = forwards.y() * distance + up.y() * vertical + left.y() * horizontal;
    double dz = forwards.z() * distance + up.z() * vertical + left.z() * horizontal;
    setPosition(new Vec3(position.x + dx, position.y + dy, position.z + dz));
  }

  public Vec3 getPosition() { return position; }
  public BlockPos getBlockPosition() { return BlockPos.containing(position.x, position.y, position.z); }
  public float getXRot() { return xRot; }
  public float getYRot() { return yRot; }
  public Quaternionf rotation() { return rotation; }
  public Entity getEntity() { return entity; }
  public boolean isInitialized() { return initialized; }
  public boolean isDetached() { return f_90560_; }
  public Vector3f getLookVector() { return forwards; }
  public Vector3f getUpVector() { return up; }
  public Vector3f getLeftVector() { return left; }
  public void reset() { level = null; entity = null; initialized = false; }

  // SRG names (1.20.1)
  public void m_90575_(BlockGetter level, Entity entity, boolean detached, boolean mirrored, float partial) {
    setup(level, entity, detached, mirrored, partial);
  }
  protected void m_90572_(float yRot, float xRot) { setRotation(yRot, xRot); }
  protected void m_90581_(Vec3 pos) { setPosition(pos); }
  protected void m_90568_(double distance, double vertical, double horizontal) { move(distance, vertical, horizontal); }
  public Vec3 m_90583_() { return getPosition(); }
  public float m_90589_() { return getXRot(); }
  public float m_90590_() { return getYRot(); }
  public boolean m_90594_() { return isDetached(); }
  public Vector3f m_253028_() { return getLookVector(); }
  public Vector3f m_253058_() { return getUpVector(); }
  public Vector3f m_252775_() { return getLeftVector(); }
}
