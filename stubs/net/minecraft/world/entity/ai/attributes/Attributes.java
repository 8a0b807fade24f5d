// Stand-in for Minecraft's Attributes (net.minecraft.world.entity.ai.attributes): the vanilla attributes the mod reads.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class Attributes {
  public static final Attribute MAX_HEALTH = new RangedAttribute("attribute.name.generic.max_health", 20.0, 1.0, 1024.0);
  public static final Attribute f_22276_ = MAX_HEALTH;
  public static final Attribute KNOCKBACK_RESISTANCE = new RangedAttribute("attribute.name.generic.knockback_resistance", 0.0, 0.0, 1.0);
  public static final Attribute f_22278_ = KNOCKBACK_RESISTANCE;
  public static final Attribute MOVEMENT_SPEED = new RangedAttribute("attribute.name.generic.movement_speed", 0.7, 0.0, 1024.0);
  public static final Attribute f_22279_ = MOVEMENT_SPEED;
  public static final Attribute ATTACK_DAMAGE = new RangedAttribute("attribute.name.generic.attack_damage", 2.0, 0.0, 2048.0);
  public static final Attribute f_22281_ = ATTACK_DAMAGE;
  public static final Attribute ATTACK_SPEED = new RangedAttribute("attribute.name.generic.attack_speed", 4.0, 0.0, 1024.0);
  public static final Attribute f_22283_ = ATTACK_SPEED;
  public static final Attribute ARMOR = new RangedAttribute("attribute.name.generic.armor", 0.0, 0.0, 30.0);
  public static final Attribute f_22284_ = ARMOR;

  /** The attributes every living entity starts with; players get vanilla's player speed and attack values. */
  public static void defaultsFor(LivingEntity e, AttributeMap map) {
    // Every non-player gets the same values here; vanilla gives each entity type its own set, such
    // as a zombie's 0.23 speed and 3 damage.
    boolean player = e instanceof Player;
    map.add(MAX_HEALTH, 20.0);
    map.add(KNOCKBACK_RESISTANCE, 0.0);
    map.add(MOVEMENT_SPEED, player ? 0.1 : 0.25);
    map.add(ATTACK_DAMAGE, player ? 1.0 : 2.0);
    map.add(ATTACK_SPEED, 4.0);
    map.add(ARMOR, 0.0);
  }
}
