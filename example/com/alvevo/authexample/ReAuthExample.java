package com.alvevo.authexample;

import com.alvevo.authcore.api.Ability;
import com.alvevo.authcore.api.Authority;
import com.alvevo.authcore.api.AuthorityRegistry;
import com.alvevo.authcore.api.Variant;
import com.alvevo.authcore.divine.DivineProtection;
import com.alvevo.authcore.divine.DivineRarity;
import com.alvevo.authcore.divine.DivineRegistry;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;

/**
 * The smallest addon: a sin with one shape of two moves, its virtue, and two divine protections,
 * all registered through the core's API during common setup. Its mod id is one the core can gate
 * ({@code /greed on|off <player>}), and its one item, the ledger, shows that: used, it says so,
 * unless the mod is refused to the player.
 */
@Mod("reauthgreed")
@Mod.EventBusSubscriber(modid = "reauthgreed", bus = Mod.EventBusSubscriber.Bus.MOD)
public class ReAuthExample {

  private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.f_256913_, "reauthgreed");

  static {
    ITEMS.register("ledger", () -> new Item(new Item.Properties()) {
      @Override
      public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        if (!level.m_5776_()) player.m_213846_(Component.m_237115_("reauthgreed.ledger.used"));
        return InteractionResultHolder.m_19090_(player.m_21120_(hand));
      }
    });
  }

  public ReAuthExample(FMLJavaModLoadingContext context) {
    ITEMS.register(context.getModEventBus());
  }

  @SubscribeEvent
  public static void setup(FMLCommonSetupEvent event) {
    AuthorityRegistry.register(Authority.builder(id("greed"), "reauthgreed.greed")
        .virtue(id("charity"))
        // what its madness says, stage by stage
        .voices(List.of("reauthgreed.voice.1"), List.of("reauthgreed.voice.2"), List.of("reauthgreed.voice.3"))
        .variants(Variant.of(id("hoard"), "reauthgreed.hoard", 1, List.of(
            // an instant move: 2 s cooldown, 5 madness
            Ability.of(id("coin"), "reauthgreed.coin", 40, 5,
                (player, variant) -> player.m_213846_(Component.m_237115_("reauthgreed.coin.used"))),
            // a held move: says so on every tick it is held
            Ability.held(id("grasp"), "reauthgreed.grasp", 0, 0, (player, variant) -> { },
                (player, variant) -> player.m_5661_(Component.m_237115_("reauthgreed.grasp.held"), true)))))
        .build());
    AuthorityRegistry.register(Authority.builder(id("charity"), "reauthgreed.charity").asVirtue().build());
    DivineRegistry.register(new DivineProtection(id("wind_reading"), DivineRarity.COMMON, false));
    DivineRegistry.register(new DivineProtection(id("cold_hands"), DivineRarity.RARE, false));
  }

  private static ResourceLocation id(String path) {
    return new ResourceLocation("reauthgreed", path);
  }
}
