// Stand-in for Minecraft's BooleanProperty (net.minecraft.world.level.block.state.properties).
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public class BooleanProperty extends Property<Boolean> {
  protected BooleanProperty(String name) { super(name, Boolean.class); }
  public static BooleanProperty create(String name) { return new BooleanProperty(name); }
  @Override public Collection<Boolean> getPossibleValues() { return List.of(true, false); }
  @Override public String getName(Boolean v) { return v.toString(); }
  @Override public Optional<Boolean> getValue(String n) {
    return "true".equals(n) ? Optional.of(true) : "false".equals(n) ? Optional.of(false) : Optional.empty();
  }
}
