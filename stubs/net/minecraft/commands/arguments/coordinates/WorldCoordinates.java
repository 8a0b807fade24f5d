// Stand-in for Minecraft's WorldCoordinates (net.minecraft.commands.arguments.coordinates): three typed coordinates, each absolute or ~relative to the source's position.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class WorldCoordinates {
  public static final SimpleCommandExceptionType ERROR_NOT_COMPLETE = new SimpleCommandExceptionType(new LiteralMessage("Incomplete (expected 3 coordinates)"));
  public static final SimpleCommandExceptionType ERROR_EXPECTED_DOUBLE = new SimpleCommandExceptionType(new LiteralMessage("Expected double"));
  public static final SimpleCommandExceptionType ERROR_EXPECTED_INT = new SimpleCommandExceptionType(new LiteralMessage("Expected integer"));

  private final double[] value;
  private final boolean[] relative;

  private WorldCoordinates(double[] value, boolean[] relative) { this.value = value; this.relative = relative; }

  /** "x y z", each a number or ~[offset]; block positions take whole numbers, and a whole x or z of a position is a block's centre. */
  public static WorldCoordinates parse(StringReader reader, boolean blocks) throws CommandSyntaxException {
    double[] value = new double[3];
    boolean[] relative = new boolean[3];
    int start = reader.getCursor();
    for (int i = 0; i < 3; i++) {
      if (i > 0) {
        if (!reader.canRead() || reader.peek() != ' ') {
          reader.setCursor(start);
          throw ERROR_NOT_COMPLETE.createWithContext(reader);
        }
        reader.skip();
      }
      relative[i] = reader.canRead() && reader.peek() == '~';
      if (relative[i]) reader.skip();
      if (relative[i] && (!reader.canRead() || reader.peek() == ' ')) continue;
      int at = reader.getCursor();
      while (reader.canRead() && StringReader.isAllowedNumber(reader.peek())) reader.skip();
      String text = reader.getString().substring(at, reader.getCursor());
      try {
        if (blocks && !relative[i]) value[i] = Integer.parseInt(text);
        else value[i] = Double.parseDouble(text) + (!blocks && !relative[i] && i != 1 && !text.contains(".") ? 0.5 : 0.0);
      } catch (NumberFormatException e) {
        reader.setCursor(at);
        // Empty and malformed numbers both give this stub's own error, while Minecraft's reader
        // tells an empty number apart from an invalid one and names the text.
        throw (blocks && !relative[i] ? ERROR_EXPECTED_INT : ERROR_EXPECTED_DOUBLE).createWithContext(reader);
      }
    }
    return new WorldCoordinates(value, relative);
  }

  public Vec3 getPosition(CommandSourceStack source) {
    Vec3 at = source.getPosition();
    return new Vec3(relative[0] ? at.x + value[0] : value[0], relative[1] ? at.y + value[1] : value[1], relative[2] ? at.z + value[2] : value[2]);
  }
  public BlockPos getBlockPos(CommandSourceStack source) { return BlockPos.containing(getPosition(source)); }
}
