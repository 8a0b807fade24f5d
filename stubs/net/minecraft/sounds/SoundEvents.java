// Stand-in for Minecraft's SoundEvents (net.minecraft.sounds): the vanilla sound ids the mod names, registered in BuiltInRegistries.SOUND_EVENT.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Only the sounds listed here are registered; vanilla SoundEvents declares several hundred, so any
 * other vanilla sound field does not exist in this stub.
 */
public final class SoundEvents {
  private SoundEvents() {}

  public static final SoundEvent AMETHYST_BLOCK_BREAK = register("block.amethyst_block.break");
  public static final SoundEvent AMETHYST_BLOCK_CHIME = register("block.amethyst_block.chime");
  public static final SoundEvent BONE_BLOCK_BREAK = register("block.bone_block.break");
  public static final SoundEvent BREEZE_HURT = register("entity.breeze.hurt");
  public static final SoundEvent CHAIN_HIT = register("block.chain.hit");
  public static final SoundEvent CHAIN_PLACE = register("block.chain.place");
  public static final SoundEvent DECORATED_POT_SHATTER = register("block.decorated_pot.shatter");
  public static final SoundEvent ENDERMAN_TELEPORT = register("entity.enderman.teleport");
  public static final SoundEvent FIRE_EXTINGUISH = register("block.fire.extinguish");
  public static final SoundEvent GENERIC_EAT = register("entity.generic.eat");
  public static final SoundEvent GLASS_BREAK = register("block.glass.break");
  public static final SoundEvent GLOW_SQUID_SQUIRT = register("entity.glow_squid.squirt");
  public static final SoundEvent GRASS_BREAK = register("block.grass.break");
  public static final SoundEvent HONEY_BLOCK_SLIDE = register("block.honey_block.slide");
  public static final SoundEvent IRON_DOOR_CLOSE = register("block.iron_door.close");
  public static final SoundEvent IRON_GOLEM_DAMAGE = register("entity.iron_golem.damage");
  public static final SoundEvent LAVA_EXTINGUISH = register("block.lava.extinguish");
  public static final Holder.Reference<SoundEvent> NOTE_BLOCK_HARP = registerForHolder("block.note_block.harp");
  public static final SoundEvent PLAYER_BURP = register("entity.player.burp");
  public static final SoundEvent SCULK_BLOCK_BREAK = register("block.sculk.break");
  public static final SoundEvent SLIME_SQUISH = register("entity.slime.squish");
  public static final SoundEvent SLIME_SQUISH_SMALL = register("entity.slime.squish_small");
  public static final SoundEvent SNOW_BREAK = register("block.snow.break");
  public static final Holder.Reference<SoundEvent> SOUL_ESCAPE = registerForHolder("particle.soul_escape");
  public static final SoundEvent SQUID_SQUIRT = register("entity.squid.squirt");
  public static final SoundEvent WARDEN_HEARTBEAT = register("entity.warden.heartbeat");
  public static final SoundEvent WARDEN_SONIC_BOOM = register("entity.warden.sonic_boom");
  public static final SoundEvent WITCH_AMBIENT = register("entity.witch.ambient");
  public static final SoundEvent WOOD_BREAK = register("block.wood.break");
  public static final SoundEvent WOOL_BREAK = register("block.wool.break");
  public static final SoundEvent ZOMBIE_ATTACK_WOODEN_DOOR = register("entity.zombie.attack_wooden_door");
  public static final SoundEvent BEACON_ACTIVATE = register("block.beacon.activate");
  public static final SoundEvent BEACON_POWER_SELECT = register("block.beacon.power_select");
  public static final SoundEvent SHIELD_BLOCK = register("item.shield.block");
  public static final SoundEvent SCULK_SHRIEKER_SHRIEK = register("block.sculk_shrieker.shriek");
  public static final Holder.Reference<SoundEvent> UI_BUTTON_CLICK = registerForHolder("ui.button.click");

  // SRG names (1.20.1) used by the mod (which vanilla sound each is only affects what would be heard).
  public static final SoundEvent f_11736_ = BEACON_ACTIVATE;
  public static final SoundEvent f_11739_ = BEACON_POWER_SELECT;
  public static final SoundEvent f_12346_ = SHIELD_BLOCK;
  public static final SoundEvent f_215762_ = SCULK_SHRIEKER_SHRIEK;

  private static SoundEvent register(String id) {
    ResourceLocation rl = new ResourceLocation(id);
    return Registry.register(BuiltInRegistries.SOUND_EVENT, rl, SoundEvent.createVariableRangeEvent(rl));
  }
  private static Holder.Reference<SoundEvent> registerForHolder(String id) {
    ResourceLocation rl = new ResourceLocation(id);
    return Registry.registerForHolder(BuiltInRegistries.SOUND_EVENT, net.minecraft.resources.ResourceKey.create(BuiltInRegistries.SOUND_EVENT.key(), rl), SoundEvent.createVariableRangeEvent(rl));
  }
}
