// Stand-in for Minecraft's GiveCommand (net.minecraft.server.commands): /give <player> <item> [count] puts items in the inventory, dropping what doesn't fit.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class GiveCommand {
  public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
    // Only one player and a bare item id are taken here; Minecraft's /give accepts several players
    // and item data.
    dispatcher.register(Commands.literal("give").requires(s -> s.hasPermission(2))
        .then(Commands.argument("targets", EntityArgument.player())
            .then(Commands.argument("item", ResourceLocationArgument.id())
                .executes(c -> give(c.getSource(), EntityArgument.getPlayer(c, "targets"), ResourceLocationArgument.m_107011_(c, "item"), 1))
                .then(Commands.argument("count", IntegerArgumentType.integer(1))
                    .executes(c -> give(c.getSource(), EntityArgument.getPlayer(c, "targets"), ResourceLocationArgument.m_107011_(c, "item"),
                        IntegerArgumentType.getInteger(c, "count")))))));
  }

  private static int give(CommandSourceStack source, ServerPlayer player, ResourceLocation id, int count) {
    if (!BuiltInRegistries.ITEM.containsKey(id)) {
      source.sendFailure(Component.literal("Unknown item '" + id + "'"));
      return 0;
    }
    Item item = BuiltInRegistries.ITEM.get(id);
    // The whole count goes into one stack, even past the item's stack limit, where Minecraft
    // splits it into stacks of that size.
    ItemStack stack = new ItemStack(item, count);
    Component name = stack.getHoverName();
    if (!player.getInventory().add(stack)) player.drop(stack, false);
    source.sendSuccess(() -> Component.literal("Gave " + count + " [" + name.getString() + "] to " + player.getDisplayName().getString()), true);
    return count;
  }
}
