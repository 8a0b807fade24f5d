// Stand-in for Minecraft's Vec3Argument (net.minecraft.commands.arguments.coordinates): a position argument "x y z" with ~ relative parts.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

public class Vec3Argument implements ArgumentType<WorldCoordinates> {
  public static Vec3Argument vec3() { return new Vec3Argument(); }

  public static Vec3 getVec3(CommandContext<CommandSourceStack> context, String name) {
    return context.getArgument(name, WorldCoordinates.class).getPosition(context.getSource());
  }

  /**
   * Unlike Minecraft, ^ local coordinates are not read here: a ^ part fails as an expected double.
   */
  @Override public WorldCoordinates parse(StringReader reader) throws CommandSyntaxException { return WorldCoordinates.parse(reader, false); }
}
