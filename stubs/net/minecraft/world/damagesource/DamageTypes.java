// Stand-in for Minecraft's DamageTypes (net.minecraft.world.damagesource): vanilla damage type keys, their types and tag membership.
package net.minecraft.world.damagesource;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.TagFiles;

/**
 * Creates each vanilla damage-type key together with a DamageType built from its message id, and
 * registers both in a static registry when the interface loads. In the game the key constants are
 * bare keys, and the types come from data-driven registry entries.
 */
public interface DamageTypes {
  ResourceKey<DamageType> IN_FIRE = Table.key("in_fire", "inFire");
  ResourceKey<DamageType> LIGHTNING_BOLT = Table.key("lightning_bolt", "lightningBolt");
  ResourceKey<DamageType> f_268450_ = LIGHTNING_BOLT;
  ResourceKey<DamageType> ON_FIRE = Table.key("on_fire", "onFire");
  ResourceKey<DamageType> LAVA = Table.key("lava", "lava");
  ResourceKey<DamageType> IN_WALL = Table.key("in_wall", "inWall");
  ResourceKey<DamageType> f_268612_ = IN_WALL;
  ResourceKey<DamageType> DROWN = Table.key("drown", "drown");
  ResourceKey<DamageType> f_268722_ = DROWN;
  ResourceKey<DamageType> FALL = Table.key("fall", "fall");
  ResourceKey<DamageType> FLY_INTO_WALL = Table.key("fly_into_wall", "flyIntoWall");
  ResourceKey<DamageType> f_268576_ = FLY_INTO_WALL;
  ResourceKey<DamageType> OUT_OF_WORLD = Table.key("out_of_world", "outOfWorld");
  ResourceKey<DamageType> GENERIC = Table.key("generic", "generic");
  ResourceKey<DamageType> MAGIC = Table.key("magic", "magic");
  ResourceKey<DamageType> f_268515_ = MAGIC;
  ResourceKey<DamageType> WITHER = Table.key("wither", "wither");
  ResourceKey<DamageType> f_268493_ = WITHER;
  ResourceKey<DamageType> DRAGON_BREATH = Table.key("dragon_breath", "dragonBreath");
  ResourceKey<DamageType> f_268641_ = DRAGON_BREATH;
  ResourceKey<DamageType> FREEZE = Table.key("freeze", "freeze");
  ResourceKey<DamageType> STALAGMITE = Table.key("stalagmite", "stalagmite");
  ResourceKey<DamageType> f_268526_ = STALAGMITE;
  ResourceKey<DamageType> FALLING_BLOCK = Table.key("falling_block", "fallingBlock");
  ResourceKey<DamageType> f_268659_ = FALLING_BLOCK;
  ResourceKey<DamageType> FALLING_ANVIL = Table.key("falling_anvil", "anvil");
  ResourceKey<DamageType> f_268513_ = FALLING_ANVIL;
  ResourceKey<DamageType> FALLING_STALACTITE = Table.key("falling_stalactite", "fallingStalactite");
  ResourceKey<DamageType> f_268669_ = FALLING_STALACTITE;
  ResourceKey<DamageType> MOB_ATTACK = Table.key("mob_attack", "mob");
  ResourceKey<DamageType> f_268566_ = MOB_ATTACK;
  ResourceKey<DamageType> MOB_ATTACK_NO_AGGRO = Table.key("mob_attack_no_aggro", "mob");
  ResourceKey<DamageType> f_268511_ = MOB_ATTACK_NO_AGGRO;
  ResourceKey<DamageType> PLAYER_ATTACK = Table.key("player_attack", "player");
  ResourceKey<DamageType> f_268464_ = PLAYER_ATTACK;
  ResourceKey<DamageType> ARROW = Table.key("arrow", "arrow");
  ResourceKey<DamageType> WITHER_SKULL = Table.key("wither_skull", "witherSkull");
  ResourceKey<DamageType> f_268482_ = WITHER_SKULL;
  ResourceKey<DamageType> INDIRECT_MAGIC = Table.key("indirect_magic", "indirectMagic");
  ResourceKey<DamageType> f_268530_ = INDIRECT_MAGIC;
  ResourceKey<DamageType> EXPLOSION = Table.key("explosion", "explosion");
  ResourceKey<DamageType> PLAYER_EXPLOSION = Table.key("player_explosion", "explosion.player");
  ResourceKey<DamageType> SONIC_BOOM = Table.key("sonic_boom", "sonic_boom");
  ResourceKey<DamageType> f_268679_ = SONIC_BOOM;
  ResourceKey<DamageType> GENERIC_KILL = Table.key("generic_kill", "genericKill");

  /** Vanilla damage types by key, and damage type tag membership (vanilla rows below + data/<ns>/tags/damage_type/*.json). */
  final class Table {
    static final Map<ResourceKey<DamageType>, DamageType> TYPES = new LinkedHashMap<>();
    /** The damage type registry a level's registryAccess() offers. */
    public static final MappedRegistry<DamageType> REGISTRY = new MappedRegistry<>(Registries.DAMAGE_TYPE);

    static ResourceKey<DamageType> key(String path, String msgId) {
      ResourceKey<DamageType> k = ResourceKey.create(Registries.DAMAGE_TYPE, new ResourceLocation("minecraft", path));
      DamageType t = new DamageType(msgId);
      TYPES.put(k, t);
      REGISTRY.register(k, t);
      return k;
    }

    /**
     * A key with no constant here still yields a new DamageType named by its path, whereas the
     * game's registry holds every vanilla type with its own message id.
     */
    public static DamageType type(ResourceKey<DamageType> key) {
      DamageType t = TYPES.get(key);
      return t != null ? t : new DamageType(key.location().getPath());
    }

    private static final String[][] VANILLA = {
        {"minecraft:is_fire", "in_fire", "on_fire", "lava", "hot_floor", "unattributed_fireball", "fireball"},
        {"minecraft:is_explosion", "explosion", "player_explosion", "bad_respawn_point", "fireworks"},
        {"minecraft:is_fall", "fall", "stalagmite"},
        {"minecraft:is_drowning", "drown"},
        {"minecraft:is_freezing", "freeze"},
        {"minecraft:is_lightning", "lightning_bolt"},
        {"minecraft:is_projectile", "arrow", "trident", "mob_projectile", "unattributed_fireball", "fireball", "wither_skull", "thrown"},
        {"minecraft:bypasses_invulnerability", "out_of_world", "generic_kill"},
        {"minecraft:bypasses_armor", "on_fire", "in_wall", "cramming", "drown", "fly_into_wall", "generic", "wither", "dragon_breath",
            "starve", "fall", "freeze", "stalagmite", "magic", "indirect_magic", "out_of_world", "generic_kill", "sonic_boom", "outside_border"},
        {"minecraft:no_knockback", "explosion", "player_explosion", "bad_respawn_point", "in_fire", "lightning_bolt", "on_fire", "lava",
            "hot_floor", "in_wall", "cramming", "drown", "starve", "fall", "fly_into_wall", "out_of_world", "generic", "magic", "wither",
            "dragon_breath", "dry_out", "sweet_berry_bush", "freeze", "stalagmite", "outside_border", "generic_kill"},
    };

    public static boolean inTag(ResourceKey<DamageType> type, TagKey<DamageType> tag) {
      return type != null && TagFiles.members("damage_type", tag.location().toString(), VANILLA).contains(type.location().toString());
    }
  }
}
