package com.alvevo.authcore;

import com.alvevo.authcore.api.Authority;
import com.alvevo.authcore.api.AuthorityRegistry;
import com.alvevo.authcore.api.CooldownsResetEvent;
import com.alvevo.authcore.api.FreeUse;
import com.alvevo.authcore.api.WornSkins;
import com.alvevo.authcore.divine.DivineCommand;
import com.alvevo.authcore.divine.DivineData;
import com.alvevo.authcore.divine.DivineRegistry;
import com.alvevo.authcore.divine.DivineRoll;
import com.alvevo.authcore.voxel.Regeneration;
import com.alvevo.authcore.voxel.VoxelCommand;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Hub glue: everything that has to happen at a lifecycle boundary or on the
 * server tick. Free of per-ability logic.
 *
 * The madness and divine sweep runs once every five seconds.
 */
@Mod.EventBusSubscriber(modid = ReAuthCore.MOD_ID)
public final class CoreEvents {
  private CoreEvents() {
  }

  /**
   * Satella's Amore, right-clicked by a blessed player (when configured) or by
   * a sinner while multiple Authorities are not allowed: the use is refused.
   */
  @SubscribeEvent
  public static void onAmoreDiSatella(PlayerInteractEvent.RightClickItem event) {
    // Items with no registry key are ignored, as is every item but the one matched on the next
    // line.
    ResourceLocation id = ForgeRegistries.ITEMS.getKey(event.getItemStack().m_41720_());
    if (id == null || !id.m_135827_().equals("returnbydeath") || !id.m_135815_().equals("satellas_love")) {
      return;
    }
    var player = event.getEntity();
    // The blessed refusal applies only while its config switch is on; otherwise a blessed player
    // is judged like anyone else.
    boolean blessed = CoreConfig.DIVINE_BLESSED_REFUSES_WITCH.get()
        && DivineData.isBlessed(player);
    // A sinner may still use it when multiple Authorities are allowed; only the blessed or the
    // disallowed sinner gets past this.
    if (!blessed && !(AuthData.hasSin(player) && !CoreConfig.MULTIPLE_AUTHORITY.get())) {
      return; // the ordinary case: nothing to refuse
    }
    // Cancelled with FAIL so the item's own use does not go ahead after the refusal.
    event.setCanceled(true);
    event.setCancellationResult(InteractionResult.FAIL);
    if (!player.m_9236_().f_46443_) {
      player.m_213846_(Component
          .m_237115_(blessed ? "reauthcore.rbd.blessed" : "reauthcore.rbd.sinful")
          .m_130940_(ChatFormatting.DARK_PURPLE));
    }
  }

  @SubscribeEvent
  public static void onServerStarted(ServerStartedEvent event) {
    // Anything that registers Authorities or divine powers has to do so before the server has
    // started.
    AuthorityRegistry.freeze();
    DivineRegistry.freeze();
  }

  // ── Gamerules ────────────────────────────────────────────────────────────
  // Per-world switches.

  public static final GameRules.Key<GameRules.BooleanValue> KEEP_AUTHORITY =
      GameRules.m_46189_("keepAuthority", GameRules.Category.PLAYER,
          GameRules.BooleanValue.m_46250_(false));

  /**
   * On by default, unlike the other two switches.
   */
  public static final GameRules.Key<GameRules.BooleanValue> MADNESS_RULE =
      GameRules.m_46189_("reauthMadness", GameRules.Category.PLAYER,
          GameRules.BooleanValue.m_46250_(true));

  public static final GameRules.Key<GameRules.BooleanValue> BOX_GIVES_VIRTUE =
      GameRules.m_46189_("boxGivesVirtue", GameRules.Category.PLAYER,
          GameRules.BooleanValue.m_46250_(false));

  // ── Succession ───────────────────────────────────────────────────────────

  @SubscribeEvent
  public static void onDeath(LivingDeathEvent event) {
    // Only player deaths reach succession.
    if (!(event.getEntity() instanceof Player victim) || victim.m_9236_().f_46443_) {
      return;
    }
    // With keepAuthority on, nothing is stripped or handed on; this wins over the succession
    // config.
    if (victim.m_9236_().m_46469_().m_46207_(KEEP_AUTHORITY)) return;
    var killerEntity = event.getSource().m_7639_();
    // A self-inflicted death or a non-player source counts as having no killer.
    var killer = killerEntity instanceof Player k && k != victim ? k : null;
    var outcome = Succession.onDeath(victim, killer);
    // Null means the victim carried neither sins nor virtues, so there is nothing to sync.
    if (outcome == null) return;
    // An heir or a Return by Death bearer among the other players may have gained something, so
    // everyone in the level is resynced, not just the victim.
    AuthNetwork.sync(victim);
    for (var near : victim.m_9236_().m_6907_()) {
      if (near != victim) AuthNetwork.sync(near);
    }
  }

  // ── Lifecycle ────────────────────────────────────────────────────────────

  @SubscribeEvent
  public static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
    // Slots are ensured first so the slot sync below has something to send.
    Abilities.ensureSlots(event.getEntity());
    AuthNetwork.sync(event.getEntity());
    AuthNetwork.syncSlots(event.getEntity());
    // Send the joining player the skins everyone is currently wearing.
    if (event.getEntity() instanceof ServerPlayer sp) {
      WornSkins.sendAll(sp);
    }
  }

  /**
   * Commands register on the server dispatcher.
   */
  @SubscribeEvent
  public static void onRegisterCommands(RegisterCommandsEvent event) {
    AuthCommand.register(event.getDispatcher());
    VoxelCommand.register(event.getDispatcher());
    DivineCommand.register(event.getDispatcher());
    Unstuck.register(event.getDispatcher());
  }

  @SubscribeEvent
  public static void onClone(PlayerEvent.Clone event) {
    // Authority data is copied before compatibility. Both go from the original body to the new
    // entity.
    AuthData.copyOnRespawn(event.getOriginal(), event.getEntity());
    // Abilities and cooldowns are not copied across death.
    Compatibility.copyOnRespawn(event.getOriginal(), event.getEntity());
    Witches.copyOnRespawn(event.getOriginal(), event.getEntity(), event.isWasDeath());
  }

  @SubscribeEvent
  public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
    // The respawned player is a new entity, so its client state is pushed again.
    AuthNetwork.sync(event.getEntity());
    AuthNetwork.syncSlots(event.getEntity());
  }

  @SubscribeEvent
  public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
    if (event.getEntity() instanceof ServerPlayer sp) {
      // Per-player state held outside the player is dropped here; otherwise it would outlive the
      // session.
      Abilities.forget(sp);
      FreeUse.forget(sp);
      Regeneration.cancel(sp.m_20148_());
    }
  }

  // ── Server tick ──────────────────────────────────────────────────────────

  private static final int SLOW_TICK = 100;
  private static int counter = 0;

  @SubscribeEvent
  public static void onServerTick(TickEvent.ServerTickEvent event) {
    // The tick event fires in two phases; handling only END keeps everything below to once per
    // server tick.
    if (event.phase != TickEvent.Phase.END) {
      return;
    }
    // Held abilities tick every server tick.
    for (var sp : event.getServer().m_6846_().m_11314_()) {
      Abilities.tickHeld(sp);
      // A free-use bearer gets a cooldown reset once a second.
      if (FreeUse.moves(sp) && sp.f_19797_ % 20 == 0) {
        MinecraftForge.EVENT_BUS.post(new CooldownsResetEvent(sp));
      }
    }
    Regeneration.tickAll(event.getServer());
    // The counter is shared by all players. The sweep runs on every 100th tick, which at 20 ticks
    // a second is every five seconds.
    if (++counter < SLOW_TICK) {
      return;
    }
    counter = 0;
    for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
      // When divine powers are configured to yield to Authority, anyone holding
      // Return by Death, a sin or a virtue loses every divine power they own.
      if (CoreConfig.DIVINE_AUTHORITY_OVERRIDES.get()
          && (AuthData.isRbdHolder(player) || AuthData.hasSin(player) || !AuthData.getVirtues(player).isEmpty())) {
        // Rechecked on every sweep, so a divine power gained later is also stripped within five
        // seconds.
        for (var id : DivineData.ownedIds(player)) {
          DivineRoll.revoke(player, id);
        }
      }

      Authority sin = AuthData.getSin(player);
      // Divine revocation above applies to everyone; madness only to players with a sin.
      if (sin == null) {
        continue; // no sin, no madness to tick
      }

      int madness = AuthData.getMadness(player);
      Madness.tickSymptoms(player, madness);
      Madness.rollLapse(player, madness, sin);
      // Synced on every sweep whether or not madness changed.
      AuthNetwork.sync(player);
      AuthNetwork.syncSlots(player);
    }
  }
}
