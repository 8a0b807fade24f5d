/*
 * Declares the mod's item and creative-tab registers and fills them through static register calls
 * when the class initialises. Each supplier defers building its object until the registry asks for
 * it. register(bus) attaches both registers to the mod event bus, which has to happen during mod
 * construction so the entries exist when registration runs.
 */
package com.alvevo.authcore;

import com.alvevo.authcore.item.AuthorityBoxItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * The core's own items and creative tab.
 */
public final class ModItems {

  private ModItems() {
  }

  public static final DeferredRegister<Item> ITEMS =
      DeferredRegister.create(Registries.f_256913_, ReAuthCore.MOD_ID);

  public static final DeferredRegister<CreativeModeTab> TABS =
      DeferredRegister.create(Registries.f_279569_, ReAuthCore.MOD_ID);

  public static final RegistryObject<Item> AUTHORITY_BOX = ITEMS.register("authority_box",
      () -> new AuthorityBoxItem(new Item.Properties()));

  public static final RegistryObject<Item> BLACK_KNIFE = ITEMS.register("black_knife",
      () -> new com.alvevo.authcore.devspec.knight.BlackKnifeItem(new Item.Properties()));

  public static final RegistryObject<Item> CHOPSTICKS = ITEMS.register("chopsticks",
      () -> new com.alvevo.authcore.devspec.ChopsticksItem(new Item.Properties()));

  /**
   * The tab is titled by a translation key and uses the authority box's default stack as its icon.
   */
  public static final RegistryObject<CreativeModeTab> TAB = TABS.register("main",
      () -> CreativeModeTab.builder()
          .m_257941_(Component.m_237115_("itemGroup.reauthcore"))
          .m_257737_(() -> AUTHORITY_BOX.get().m_7968_())
          .m_257501_((params, output) -> {
      // Only the authority box is listed in the tab, so the knife and chopsticks appear in no tab
      // here.
      output.m_246326_(AUTHORITY_BOX.get());
          })
          .m_257652_());

  /** Called from the mod constructor. */
  public static void register(IEventBus bus) {
    ITEMS.register(bus);
    TABS.register(bus);
  }
}
