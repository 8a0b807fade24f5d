// Stand-in for Minecraft's WalkAnimationState (net.minecraft.world.entity): limb-swing floats.
package net.minecraft.world.entity;

public class WalkAnimationState {
  private float speedOld;
  private float speed;
  private float position;

  public void update(float target, float factor) {
    speedOld = speed;
    // Caps the target at 1 in this stub, while vanilla's update takes it as given.
    speed += (Math.min(target, 1.0F) - speed) * factor;
    position += speed;
  }
  public float speed() { return speed; }
  public float speed(float partial) { return speedOld + (speed - speedOld) * partial; }
  public float m_267711_(float partial) { return speed(partial); }
  public float position() { return position; }
  public float position(float partial) { return position - speed * (1.0F - partial); }
  public float m_267590_(float partial) { return position(partial); }
}
