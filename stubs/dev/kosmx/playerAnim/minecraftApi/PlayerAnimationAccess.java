// Stand-in for playerAnimator's PlayerAnimationAccess (dev.kosmx.playerAnim.minecraftApi): a client player's animation stack and per-id data.
package dev.kosmx.playerAnim.minecraftApi;

import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

public final class PlayerAnimationAccess {
  private PlayerAnimationAccess() {}

  /**
   * The library throws IllegalArgumentException when the player is not an IAnimatedPlayer; this
   * stub skips that check.
   */
  public static AnimationStack getPlayerAnimLayer(AbstractClientPlayer player) {
    return player.getAnimationStack();
  }

  public static PlayerAssociatedAnimationData getPlayerAssociatedData(AbstractClientPlayer player) {
    return new PlayerAssociatedAnimationData(player);
  }

  public static final class PlayerAssociatedAnimationData {
    private final AbstractClientPlayer player;

    PlayerAssociatedAnimationData(AbstractClientPlayer player) { this.player = player; }

    public IAnimation get(ResourceLocation id) {
      return player.playerAnimator_getData(id) instanceof IAnimation a ? a : null;
    }

    public void set(ResourceLocation id, IAnimation animation) { player.playerAnimator_setData(id, animation); }
  }
}
