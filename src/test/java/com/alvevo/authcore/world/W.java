package com.alvevo.authcore.world;

import standin.GameHarness;
import standin.Reflect;

/** Short reflective hands on the running game's world for the world, time, talk and sonar tests. */
final class W {
  private W() {}

  static Object overworld(GameHarness game) throws Exception {
    return Reflect.call(game.get("server"), "overworld");
  }

  static Object pos(GameHarness game, int x, int y, int z) throws Exception {
    return game.type("net.minecraft.core.BlockPos").getConstructor(int.class, int.class, int.class).newInstance(x, y, z);
  }

  static Object vec(GameHarness game, double x, double y, double z) throws Exception {
    return game.type("net.minecraft.world.phys.Vec3").getConstructor(double.class, double.class, double.class)
        .newInstance(x, y, z);
  }

  /** The default state of a block in Blocks, by field name (e.g. "STONE"). */
  static Object state(GameHarness game, String block) throws Exception {
    return Reflect.call(Reflect.field(game.type("net.minecraft.world.level.block.Blocks"), block), "defaultBlockState");
  }

  static void set(GameHarness game, Object level, int x, int y, int z, String block) throws Exception {
    Reflect.call(level, "setBlockAndUpdate", pos(game, x, y, z), state(game, block));
  }

  /** The block id at a place, e.g. "minecraft:stone". */
  static String at(GameHarness game, Object level, int x, int y, int z) throws Exception {
    Object block = Reflect.call(Reflect.call(level, "getBlockState", pos(game, x, y, z)), "getBlock");
    Object registry = Reflect.field(game.type("net.minecraft.core.registries.BuiltInRegistries"), "BLOCK");
    return String.valueOf(Reflect.call(registry, "getKey", block));
  }

  /** Sets a CoreConfig value by field name. */
  static void config(GameHarness game, String key, Object value) throws Exception {
    Reflect.call(Reflect.field(game.type("com.alvevo.authcore.CoreConfig"), key), "set", value);
  }
}
