package com.alvevo.authexample;

import com.alvevo.authcore.api.Ability;
import com.alvevo.authcore.api.Authority;
import com.alvevo.authcore.api.AuthorityRegistry;
import com.alvevo.authcore.api.Variant;
import com.alvevo.authcore.divine.DivineProtection;
import com.alvevo.authcore.divine.DivineRarity;
import com.alvevo.authcore.divine.DivineRegistry;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * The smallest addon: a sin with one shape of two moves, its virtue, and two divine protections,
 * all registered through the core's API during common setup.
 */
@Mod("reauthexample")
@Mod.EventBusSubscriber(modid = "reauthexample", bus = Mod.EventBusSubscriber.Bus.MOD)
public class ReAuthExample {

  @SubscribeEvent
  public static void setup(FMLCommonSetupEvent event) {
    AuthorityRegistry.register(Authority.builder(id("greed"), "reauthexample.greed")
        .virtue(id("charity"))
        .variants(Variant.of(id("hoard"), "reauthexample.hoard", 1, List.of(
            // an instant move: 2 s cooldown, 5 madness
            Ability.of(id("coin"), "reauthexample.coin", 40, 5,
                (player, variant) -> player.m_213846_(Component.m_237115_("reauthexample.coin.used"))),
            // a held move: says so on every tick it is held
            Ability.held(id("grasp"), "reauthexample.grasp", 0, 0, (player, variant) -> { },
                (player, variant) -> player.m_5661_(Component.m_237115_("reauthexample.grasp.held"), true)))))
        .build());
    AuthorityRegistry.register(Authority.builder(id("charity"), "reauthexample.charity").asVirtue().build());
    DivineRegistry.register(new DivineProtection(id("wind_reading"), DivineRarity.COMMON, false));
    DivineRegistry.register(new DivineProtection(id("cold_hands"), DivineRarity.RARE, false));
  }

  private static ResourceLocation id(String path) {
    return new ResourceLocation("reauthexample", path);
  }
}
