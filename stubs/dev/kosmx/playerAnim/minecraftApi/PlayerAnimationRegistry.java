// Stand-in for playerAnimator's PlayerAnimationRegistry (dev.kosmx.playerAnim.minecraftApi): animations by id (none are loaded from assets here).
package dev.kosmx.playerAnim.minecraftApi;

import dev.kosmx.playerAnim.api.IPlayable;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public final class PlayerAnimationRegistry {
  private static final Map<ResourceLocation, IPlayable> ANIMATIONS = new HashMap<>();

  private PlayerAnimationRegistry() {}

  public static IPlayable getAnimation(ResourceLocation id) { return ANIMATIONS.get(id); }
}
