// Stand-in for playerAnimator's IAnimatedPlayer (dev.kosmx.playerAnim.impl): what AbstractClientPlayer carries (stack, applier, per-id data).
package dev.kosmx.playerAnim.impl;

import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;
import net.minecraft.resources.ResourceLocation;

public interface IAnimatedPlayer {
  AnimationStack getAnimationStack();
  AnimationApplier playerAnimator_getAnimation();
  Object playerAnimator_getData(ResourceLocation id);
  void playerAnimator_setData(ResourceLocation id, Object data);
}
