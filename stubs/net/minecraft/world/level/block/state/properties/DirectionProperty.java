// Stand-in for Minecraft's DirectionProperty (net.minecraft.world.level.block.state.properties): a property over directions.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.Direction;

/**
 * Not an EnumProperty here, unlike Minecraft, so instanceof EnumProperty checks fail.
 */
public class DirectionProperty extends Property<Direction> {
  private final List<Direction> values;

  protected DirectionProperty(String name, Collection<Direction> values) {
    super(name, Direction.class);
    this.values = List.copyOf(values);
  }
  public static DirectionProperty create(String name, Direction... values) { return new DirectionProperty(name, Arrays.asList(values)); }
  @Override public Collection<Direction> getPossibleValues() { return values; }
  @Override public String getName(Direction d) { return d.getName(); }
  @Override public Optional<Direction> getValue(String n) { return values.stream().filter(d -> d.getName().equals(n)).findFirst(); }
}
