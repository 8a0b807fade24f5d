/*
 * Adds a small mod under the returnbydeath id that registers one plain item, then uses that item
 * in a running game to see how the game answers each player state. Use passes with no sin and is
 * refused once greed is bound. It passes again with MULTIPLE_AUTHORITY on, and is refused for a
 * blessed player.
 */
package com.alvevo.authcore.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import net.minecraft.world.item.Item;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.GameHarness;

/** Satella's Love, the Return by Death mod's item, refused by a sinner and by the Blessed One. */
class SatellasLoveTest {

  /** For this test the Return by Death mod is installed: here only its item, a plain one. */
  @Mod("returnbydeath")
  public static class ReturnByDeath {
    public ReturnByDeath(FMLJavaModLoadingContext context) {
      // The item is registered as satellas_love on the mod event bus, which lets the hold command
      // find returnbydeath:satellas_love.
      DeferredRegister<Item> items = DeferredRegister.create(ForgeRegistries.ITEMS, "returnbydeath");
      items.register("satellas_love", () -> new Item(new Item.Properties()));
      items.register(context.getModEventBus());
    }
  }

  @TempDir
  Path run;

  @Test
  void refusedBySinnerAndBlessed() throws Exception {
    GameHarness game = GameHarness.start("Steve", run);
    try {
      game.run("hold returnbydeath:satellas_love");
      assertTrue(game.run("use").contains("[console] use: PASS"));
      game.run("/auth bind Steve reauthgreed:greed");
      String sinner = game.run("use");
      assertTrue(sinner.contains("A sin already lives in you. The Witch's love is refused.") && sinner.contains("use: FAIL"), sinner);
      // With multiple authorities allowed, the bound sin no longer blocks the use.
      Play.config(game, "MULTIPLE_AUTHORITY", true);
      assertTrue(game.run("use").contains("[console] use: PASS"));
      // Greed is unbound first, so the blessed flag alone causes the next refusal.
      game.run("/auth unbind Steve");
      game.run("/divine blessed Steve true");
      assertTrue(game.run("use").contains("The Witch's love finds no room in one the world has blessed."));
    } finally {
      game.stop();
    }
  }
}
