// Stand-in for Minecraft's DamageCommand (net.minecraft.server.commands): /damage <target> <amount> [type] [by <entity>].
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;

public class DamageCommand {
  public static void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context) {
    // Only the plain, [type] and "by <entity>" forms are registered here; Minecraft's /damage also
    // accepts "at <location>" and "by <entity> from <cause>", and reads the type through a
    // registry-checked argument rather than a bare id.
    dispatcher.register(Commands.literal("damage").requires(s -> s.hasPermission(2))
        .then(Commands.argument("target", EntityArgument.entity())
            .then(Commands.argument("amount", FloatArgumentType.floatArg(0.0F))
                .executes(c -> damage(c.getSource(), EntityArgument.m_91452_(c, "target"),
                    FloatArgumentType.getFloat(c, "amount"), DamageTypes.GENERIC.location(), null))
                .then(Commands.argument("damageType", ResourceLocationArgument.id())
                    .executes(c -> damage(c.getSource(), EntityArgument.m_91452_(c, "target"),
                        FloatArgumentType.getFloat(c, "amount"), ResourceLocationArgument.m_107011_(c, "damageType"), null))
                    .then(Commands.literal("by").then(Commands.argument("entity", EntityArgument.entity())
                        .executes(c -> damage(c.getSource(), EntityArgument.m_91452_(c, "target"),
                            FloatArgumentType.getFloat(c, "amount"), ResourceLocationArgument.m_107011_(c, "damageType"),
                            EntityArgument.m_91452_(c, "entity")))))))));
  }

  private static int damage(CommandSourceStack source, Entity target, float amount, ResourceLocation type, Entity by) {
    ResourceKey<net.minecraft.world.damagesource.DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE, type);
    if (!target.hurt(target.damageSources().source(key, by), amount)) {
      source.sendFailure(Component.literal("Target either cannot take damage or the damage was too little"));
      return 0;
    }
    source.sendSuccess(() -> Component.literal("Applied " + amount + " damage to " + target.getDisplayName().getString()), true);
    return 1;
  }
}
