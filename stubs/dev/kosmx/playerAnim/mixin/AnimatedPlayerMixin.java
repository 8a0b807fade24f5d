// Stand-in for playerAnimator's own mixin (dev.kosmx.playerAnim.mixin): the library makes every client player an
// IAnimatedPlayer; the stand-in's AbstractClientPlayer already holds the stack and applier the interface names.
package dev.kosmx.playerAnim.mixin;

import dev.kosmx.playerAnim.impl.IAnimatedPlayer;
import net.minecraft.client.player.AbstractClientPlayer;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(AbstractClientPlayer.class)
public abstract class AnimatedPlayerMixin implements IAnimatedPlayer {
}
