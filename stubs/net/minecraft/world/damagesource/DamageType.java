// Stand-in for Minecraft's DamageType (net.minecraft.world.damagesource): message id and exhaustion.
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
  public DamageType(String msgId) { this(msgId, 0.1F); }
}
