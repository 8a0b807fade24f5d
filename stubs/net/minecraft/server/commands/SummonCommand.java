// Stand-in for Minecraft's SummonCommand (net.minecraft.server.commands): /summon <entity> [pos] adds a new entity of a registered type to the source's level.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public class SummonCommand {
  public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
    dispatcher.register(Commands.literal("summon").requires(s -> s.hasPermission(2))
        .then(Commands.argument("entity", ResourceLocationArgument.id())
            .executes(c -> spawn(c.getSource(), ResourceLocationArgument.m_107011_(c, "entity"), c.getSource().getPosition()))
            .then(Commands.argument("pos", Vec3Argument.vec3())
                .executes(c -> spawn(c.getSource(), ResourceLocationArgument.m_107011_(c, "entity"), Vec3Argument.getVec3(c, "pos"))))));
  }

  private static int spawn(CommandSourceStack source, ResourceLocation id, Vec3 pos) {
    EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);
    if (type == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
      source.sendFailure(Component.literal("Can't find element '" + id + "' of type 'minecraft:entity_type'"));
      return 0;
    }
    ServerLevel level = source.getLevel();
    if (level.isOutsideBuildHeight(BlockPos.containing(pos).getY())) {
      source.sendFailure(Component.literal("Invalid position for summon"));
      return 0;
    }
    // Minecraft's /summon also takes an NBT argument and, when none is given, runs a mob's spawn
    // setup such as equipment and variants; neither happens here.
    Entity e = type == EntityType.PLAYER ? null : type.create(level);
    if (e == null) {
      source.sendFailure(Component.literal("Unable to summon entity"));
      return 0;
    }
    e.moveTo(pos.x, pos.y, pos.z, e.getYRot(), e.getXRot());
    if (!level.addFreshEntity(e)) {
      source.sendFailure(Component.literal("Unable to summon entity due to duplicate UUIDs"));
      return 0;
    }
    source.sendSuccess(() -> Component.literal("Summoned new " + e.getDisplayName().getString()), true);
    return 1;
  }
}
