// Stand-in for Minecraft's TeleportCommand (net.minecraft.server.commands): /tp <location>, /tp <destination>, /tp <targets> <location>, /tp <targets> <destination>.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class TeleportCommand {
  public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
    // Minecraft's /tp also takes facing and rotation arguments; none are registered here.
    dispatcher.register(Commands.literal("tp").requires(s -> s.hasPermission(2))
        .then(Commands.argument("location", Vec3Argument.vec3())
            .executes(c -> teleport(c.getSource(), List.of(c.getSource().getEntityOrException()), c.getSource().getLevel(), Vec3Argument.getVec3(c, "location").x,
                Vec3Argument.getVec3(c, "location").y, Vec3Argument.getVec3(c, "location").z, null)))
        .then(Commands.argument("destination", EntityArgument.entity())
            .executes(c -> toEntity(c.getSource(), List.of(c.getSource().getEntityOrException()), EntityArgument.m_91452_(c, "destination"))))
        .then(Commands.argument("targets", EntityArgument.entities())
            .then(Commands.argument("location", Vec3Argument.vec3())
                .executes(c -> teleport(c.getSource(), EntityArgument.getEntities(c, "targets"), c.getSource().getLevel(), Vec3Argument.getVec3(c, "location").x,
                    Vec3Argument.getVec3(c, "location").y, Vec3Argument.getVec3(c, "location").z, null)))
            .then(Commands.argument("destination", EntityArgument.entity())
                .executes(c -> toEntity(c.getSource(), EntityArgument.getEntities(c, "targets"), EntityArgument.m_91452_(c, "destination"))))));
  }

  private static int toEntity(CommandSourceStack source, Collection<? extends Entity> targets, Entity destination) {
    return teleport(source, targets, (ServerLevel) destination.level(), destination.getX(), destination.getY(), destination.getZ(), destination);
  }

  /** Moves each target (a player across levels too; another entity within its own level); keeps its rotation. */
  private static int teleport(CommandSourceStack source, Collection<? extends Entity> targets, ServerLevel level, double x, double y, double z, Entity destination) {
    // A non-player target in a level other than the destination's is left where it is, yet still
    // counted in the returned number and the message; Minecraft moves it across levels.
    for (Entity e : targets) {
      if (e instanceof ServerPlayer p) p.teleportTo(level, x, y, z, p.getYRot(), p.getXRot());
      else if (e.level() == level) e.teleportTo(x, y, z);
    }
    String who = targets.size() == 1 ? targets.iterator().next().getDisplayName().getString() : targets.size() + " entities";
    String where = destination != null ? destination.getDisplayName().getString()
        : String.format(Locale.ROOT, "%f, %f, %f", x, y, z);
    source.sendSuccess(() -> Component.literal("Teleported " + who + " to " + where), true);
    return targets.size();
  }
}
