// Stand-in for Minecraft's InteractionResult (net.minecraft.world).
package net.minecraft.world;

/**
 * Vanilla also has consumesAction and shouldSwing, which this stub lacks.
 */
public enum InteractionResult {
  SUCCESS, CONSUME, CONSUME_PARTIAL, PASS, FAIL;
  public static InteractionResult sidedSuccess(boolean client) { return client ? SUCCESS : CONSUME; }
}
