// Stand-in for playerAnimator's PlayerAnimationFactory (dev.kosmx.playerAnim.minecraftApi): layers made for every new client player.
package dev.kosmx.playerAnim.minecraftApi;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

public interface PlayerAnimationFactory {
  FactoryHolder ANIMATION_DATA_FACTORY = new FactoryHolder();

  IAnimation invoke(AbstractClientPlayer player);

  final class FactoryHolder {
    private record Entry(ResourceLocation id, int priority, Function<AbstractClientPlayer, IAnimation> factory) {}

    private final List<Entry> factories = new ArrayList<>();

    public void registerFactory(ResourceLocation id, int priority, PlayerAnimationFactory factory) {
      factories.add(new Entry(id, priority, factory::invoke));
    }

    /** Called from AbstractClientPlayer's constructor, as the library's mixin does. */
    public void prepareAnimations(AbstractClientPlayer player, dev.kosmx.playerAnim.api.layered.AnimationStack stack) {
      for (Entry e : factories) {
        IAnimation a = e.factory.apply(player);
        if (a == null) continue;
        stack.addAnimLayer(e.priority, a);
        if (e.id != null) player.playerAnimator_setData(e.id, a);
      }
    }
  }
}
